package com.gartetro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gartetro.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.12.1";
  public static final int VERSION_CODE = 18;
}
