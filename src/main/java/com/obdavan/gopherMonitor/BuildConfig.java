package com.obdavan.gopherMonitor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.obdavan.gopherMonitor";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 70;
  public static final String VERSION_NAME = "0.0.70";
}
