package com.zalnolia.callzen.beta;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalnolia.callzen.main";
  public static final String BUILD_TYPE = "release";
  public static final String DEEPLINK_HOST = "callzen";
  public static final String V3_HOST = "https://" + System.getProperty("callzen.host", "203.0.113.10") + "/app/v3/prod/api/";
  public static final boolean isDevelopment = false;
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "3.1.4";
}
