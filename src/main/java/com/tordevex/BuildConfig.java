package com.tordevex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lottoplus.pos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lottoplus";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "1.44";
  public static final String API_BASE_URL = "";
  public static final String ROOT_DOMAIN = "pos-platform.example";
  public static final String SIGNALR_HUB_URL = "";
  public static final String TENANT_CODE = "lottoplus";
  public static final String UPDATE_URL = "https://storage.example/app/pos/latest.json";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
