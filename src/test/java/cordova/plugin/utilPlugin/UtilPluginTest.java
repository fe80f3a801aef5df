/*
 * Runs the plugin through a real PluginManager whose entries come from parsing plugin.xml, with a
 * mocked web view that records each reply. Before every test the manager is rebuilt. Each test
 * then shapes device state through Robolectric shadows, a registered content provider or settings.
 * It calls exec with an action name and raw JSON arguments, and checks the status ordinal and
 * string message sent back under CALLBACK_ID.
 */
package cordova.plugin.utilPlugin;

import static org.junit.Assert.assertEquals;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.xmlpull.v1.XmlPullParser;

/** Runs UtilPlugin as Cordova does: registered by plugin.xml, loaded and called by PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class UtilPluginTest {

    /**
     * exec passes this id to PluginManager and verifies the reply under the same id, so a reply
     * sent under any other id fails the test.
     */
    private static final String CALLBACK_ID = "UtilPlugin1";

    /** The phone's telephony provider, serving one preferred APN. */
    public static class TelephonyProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The row added below holds one value, so a query with a projection of any other
            // column count would make addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the preferapn path gets a row; any other path returns an empty cursor with the
            // requested columns.
            if ("/carriers/preferapn".equals(uri.getPath())) {
                cursor.addRow(new Object[]{"internet.example"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The tests only query, so the write methods report that nothing changed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * A mock web view; its sendPluginResult calls are recorded so exec can capture the reply.
     */
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private PluginManager pluginManager;

    @Before
    public void loadPluginFromPluginXml() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        // The relative path resolves against the working directory, so the tests must run from the
        // folder that holds plugin.xml.
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            parser.parse(xml);
        }
        // delegatesTo forwards every call not stubbed to the Robolectric application, so system
        // services, the content resolver and permissions granted on it reach the plugin.
        AppCompatActivity activity = mock(AppCompatActivity.class, delegatesTo(application));
        // The parsed plugin entries map the service name "UtilPlugin" used in exec to the plugin
        // class.
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    }

    private PluginResult exec(String action, String rawArgs) {
        pluginManager.exec("UtilPlugin", action, CALLBACK_ID, rawArgs);
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // verify checks for exactly one call, so a missing or doubled reply for the callback fails
        // here; the captor then holds that single result.
        verify(webView).sendPluginResult(result.capture(), eq(CALLBACK_ID));
        return result.getValue();
    }

    private void assertReply(PluginResult.Status status, String message, String action) {
        // Every reply check passes one argument, an empty string.
        PluginResult result = exec(action, "[\"\"]");
        // getStatus returns an int, so the expected enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void getApnSendsThePreferredApn() {
        // Registers the provider under the "telephony" authority, so queries for that authority
        // reach TelephonyProvider.
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        assertReply(PluginResult.Status.OK, "internet.example", "getApn");
    }

    @Test
    public void getApnWithoutTelephonyProviderSendsError() {
        assertReply(PluginResult.Status.ERROR, "Error", "getApn");
    }

    @Test
    public void getTrafficSendsMobileBytes() {
        ShadowTrafficStats.setTotalRxBytes(4000);
        ShadowTrafficStats.setTotalTxBytes(2000);
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(500);
        // The expected 1500 is mobile receive 1000 plus mobile transmit 500; the 4000 and 2000
        // totals are not part of it.
        assertReply(PluginResult.Status.OK, "1500", "getTraffic");
    }

    @Test
    public void getTrafficWithUnsupportedTotalSendsUnsupported() {
        ShadowTrafficStats.setTotalRxBytes(4000);
        ShadowTrafficStats.setMobileRxBytes(1000);
        // Only the receive counters are set, and the test expects ERROR with "UNSUPPORTED" when
        // the total transmit count is left unset.
        assertReply(PluginResult.Status.ERROR, "UNSUPPORTED", "getTraffic");
    }

    @Test
    public void checkRoamingSendsTheSetting() {
        Settings.Secure.putInt(application.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        assertReply(PluginResult.Status.OK, "1", "checkRoaming");
    }

    @Test
    public void checkRoamingWithoutSettingSendsError() {
        // No roaming value is stored, and the expected message is uppercase "ERROR", unlike
        // getApn's "Error".
        assertReply(PluginResult.Status.ERROR, "ERROR", "checkRoaming");
    }

    @Test
    public void getCellInfoSendsTheRegisteredCell() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The list holds a registered LTE cell (736/02) and an unregistered GSM cell (310/260).
        // The expected JSON uses only the registered one and reports mnc "02" as "2".
        telephony().setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("736").setMnc("02").build()).build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(false)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").build()).build()));
        assertReply(PluginResult.Status.OK, "{\"mcc\":\"736\",\"mnc\":\"2\",\"cell_info\":true}", "getCellInfo");
    }

    @Test
    public void getCellInfoFallsBackToNetworkOperator() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // No cell info is set, so the expected reply carries the whole operator string under
        // mcc_mnc with cell_info false.
        telephony().setNetworkOperator("73601");
        assertReply(PluginResult.Status.OK, "{\"mcc_mnc\":\"73601\",\"cell_info\":false}", "getCellInfo");
    }

    @Test
    public void getCellInfoWithoutCellOrOperatorSendsErrorText() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        telephony().setNetworkOperator("");
        // With no cells and an empty operator the status is still OK; only the message reads
        // "Error".
        assertReply(PluginResult.Status.OK, "Error", "getCellInfo");
    }

    @Test
    public void getCellInfoWithoutLocationPermissionSendsErrorText() {
        // Without the coarse location grant the reply is likewise OK with "Error", not an ERROR
        // status.
        assertReply(PluginResult.Status.OK, "Error", "getCellInfo");
    }

    @Test
    public void unknownActionIsInvalid() {
        // An action name the plugin does not handle is expected to yield INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("getBattery", "[\"\"]").getStatus());
    }

    @Test
    public void emptyArgumentsAreAJsonError() {
        // An empty argument array, unlike the one-element array used in assertReply, is expected
        // to yield JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("getApn", "[]").getStatus());
    }
}
