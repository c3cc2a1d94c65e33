package com.misalia.messefrankfurt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.messefrankfurt.navigator.musikmesse";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "musikmesse";
  public static final int VERSION_CODE = 1837;
  public static final String VERSION_NAME = "4.10.2.1837";
  public static final String SERVER_TYPE = "store";
  public static final long TIMESTAMP = 1635163114286L;
}
