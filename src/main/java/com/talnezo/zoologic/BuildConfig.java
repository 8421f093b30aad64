package com.talnezo.zoologic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnezo.zoologic";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.45";
  public static final int VERSION_CODE = 45;
}
