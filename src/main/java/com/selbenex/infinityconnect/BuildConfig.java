package com.selbenex.infinityconnect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selbenex.infinityconnect";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101702;
  public static final String VERSION_NAME = "1.7.0";
}
