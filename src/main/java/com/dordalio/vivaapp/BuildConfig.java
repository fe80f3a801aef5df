package com.dordalio.vivaapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dordalio.vivaapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2596500;
  public static final String VERSION_NAME = "9.6.5";
}
