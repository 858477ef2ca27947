package com.veltevia.staffapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.veltevia.staffapp";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2026.07.08";
  public static final String API_BASE_URL = "https://staff-backend.example/portal-api/api/";
}
