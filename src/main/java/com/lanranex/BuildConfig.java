package com.lanranex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.lanranex";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "pro";

  public static final int VERSION_CODE = 70;

  public static final String VERSION_NAME = "1.6.0.2";

  public static final String API_URL = "https://api.service.example/";

  public static final Boolean LOG_EVENTS = true;

  public static final String SERVER_VERSION = "v19/";

  public static final Integer RANGE_LIMIT = 100;

  public static final Boolean SHOW_IDS = false;
}
