package com.syrilix.gravitypet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syrilix.gravitypet";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "5.9.44";
  public static final String AUTH_BASE_URL = "https://api.petservice.example";
}
