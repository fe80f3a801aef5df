/*
 * A Cordova plugin that answers four JavaScript actions with network facts: the preferred APN
 * name, the mobile byte count, the data roaming setting, and the MCC/MNC of the registered cell.
 * execute matches the action name and hands the first argument and the callback context to one
 * private handler per action. Each handler replies through that same context and never throws. The
 * handlers ignore the argument they receive, and the traffic handler keeps the device-wide byte
 * totals in two fields.
 */
package cordova.plugin.utilPlugin;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilPlugin extends CordovaPlugin {

    /**
     * Overwritten by each getTraffic call with the device-wide totals since boot; they are only
     * compared against UNSUPPORTED and are not summed across calls.
     */
    private long mStartRX = 0;
    private long mStartTX = 0;
    String messageReceived;
    public static final String PER = Manifest.permission.ACCESS_NETWORK_STATE;
    public static final int SEARCH_REQ_CODE = 0;

    String permissions[] = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE
    };


    /**
     * Returning false makes Cordova treat the action as unknown. args.getString(0) throws
     * JSONException when the array is empty, and that exception leaves execute before any handler
     * runs.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getApn")) {
            getApn(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("getTraffic")) {
            getTraffic(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("checkRoaming")) {
            checkRoaming(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("getCellInfo")) {
            getCellInfo(args.getString(0), callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Asks the telephony carriers provider for the "apn" column of the preferred-APN row and
     * replies with the first row's value. A null cursor, an empty result or a null column value
     * all produce the error "Error".
     */
    private void getApn(String name, CallbackContext callbackContext) {
        ContentResolver contentResolver = this.cordova.getActivity().getContentResolver();
        String apn = null;
        Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
        Cursor cursor = contentResolver.query(PREFERRED_APN_URI, new String[]{"apn"}, null, null, "name ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    apn = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (apn != null) {
            callbackContext.success(apn);
        } else {
            callbackContext.error("Error");
        }
    }

    /**
     * Reports the sum of received and sent mobile bytes as a decimal string, for example 1200 +
     * 300 gives "1500". The check against UNSUPPORTED uses the device-wide totals, not the mobile
     * counters that are summed.
     */
    private void getTraffic(String getTraffic, CallbackContext callbackContext) {
        mStartRX = TrafficStats.getTotalRxBytes();
        mStartTX = TrafficStats.getTotalTxBytes();
        if (mStartRX == TrafficStats.UNSUPPORTED || mStartTX == TrafficStats.UNSUPPORTED) {
            callbackContext.error("UNSUPPORTED");
        } else {
            callbackContext.success(String.valueOf(TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()));
        }
    }

    private void checkRoaming(String checkRoaming, CallbackContext callbackContext) {

        try {
            ContentResolver contentResolver = this.cordova.getActivity().getContentResolver();
            // The integer setting is returned as text, so 1 (roaming allowed) becomes "1". A
            // missing setting throws SettingNotFoundException, which the catch below turns into
            // "ERROR".
            int dataRoaming = Settings.Secure.getInt(contentResolver, Settings.Global.DATA_ROAMING);
            callbackContext.success(String.valueOf(dataRoaming));
        } catch (Exception e) {
            callbackContext.error("ERROR");
        }
    }

    /**
     * Cordova delivers the user's answer to this plugin's permission callback, tagged with
     * requestCode.
     */
    protected void getReadPermission(int requestCode) {
        cordova.requestPermission(this, requestCode, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Replies with a JSON string holding mcc and mnc, or holding mcc_mnc, or with the plain text
     * "Error". Every one of these goes through success, so JavaScript must check the text to tell
     * failure from a result.
     */
    private void getCellInfo(String s, CallbackContext callbackContext) {
        JSONObject res = new JSONObject();
        Context cont = this.cordova.getActivity().getApplicationContext();
        TelephonyManager telephonyManager = null;
        // Only logs the check and does not change what happens next.
        if (cordova.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            Log.e("pernisse", "true");
        } else {
            Log.e("pernisse", "else");
        }
        if (ContextCompat.checkSelfPermission(cont,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("ERROR", "PERMISE");
            callbackContext.success("Error");

        } else {
            try {
                telephonyManager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage());
                e.printStackTrace();
            }
            // getAllCellInfo can return null, and the loop is then skipped in favour of the
            // operator fallback below.
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            try {

                if (cellInfos != null) {

                    Log.e("cellInfos", cellInfos.toString());
                    // Each registered WCDMA, GSM or LTE cell overwrites the same keys, so the last
                    // one in the list wins. Other cell types are skipped. Codes are turned into
                    // text by concatenation, so an MCC of 214 becomes "214".
                    for (int i = 0; i < cellInfos.size(); i++) {
                        if (cellInfos.get(i).isRegistered()) {

                            if (cellInfos.get(i) instanceof CellInfoWcdma) {
                                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(i);
                                CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
                                String mcc = "" + identityWcdma.getMcc();
                                String mnc = "" + identityWcdma.getMnc();
                                res.put("mcc", mcc);
                                res.put("mnc", mnc);
                                res.put("cell_info", true);
                            } else if (cellInfos.get(i) instanceof CellInfoGsm) {
                                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfos.get(i);
                                CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
                                String mcc = "" + identityGsm.getMcc();
                                String mnc = "" + identityGsm.getMnc();
                                res.put("mcc", mcc);
                                res.put("mnc", mnc);
                                res.put("cell_info", true);

                            } else if (cellInfos.get(i) instanceof CellInfoLte) {
                                CellInfoLte cellInfoLte = (CellInfoLte) cellInfos.get(i);
                                CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
                                String mcc = "" + identityLte.getMcc();
                                String mnc = "" + identityLte.getMnc();
                                res.put("mcc", mcc);
                                res.put("mnc", mnc);
                                res.put("cell_info", true);
                            }
                        }
                    }
                }
                // No registered cell supplied codes, so the combined operator string is used
                // instead, for example "21407". cell_info is set to false to mark that it came
                // from this fallback.
                if (!res.has("mcc")) {
                    String mcc_mnc = telephonyManager.getNetworkOperator();
                    if (!mcc_mnc.equals("")) {
                        Log.e("JSO",res.toString());
                        res.put("mcc_mnc", mcc_mnc);
                        res.put("cell_info", false);
                        callbackContext.success(res.toString());
                    } else {
                        callbackContext.success("Error");
                    }
                } else {
                    callbackContext.success(res.toString());
                }

            } catch (JSONException e) {
                callbackContext.success("Error");
                e.printStackTrace();
            }
        }
    }
}
