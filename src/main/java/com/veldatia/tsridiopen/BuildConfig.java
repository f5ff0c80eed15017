package com.veldatia.tsridiopen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.veldatia.tsridiopen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apkpublish";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "2.2.1";
}
