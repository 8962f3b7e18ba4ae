package com.bellano.bimx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bellano.bimxlegacy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "allPlatform";
  public static final int VERSION_CODE = 176;
  public static final String VERSION_NAME = "2021.1.3012";
  public static final boolean ENABLE_NETLOGGING = false;
  public static final int WHATSNEWVERSION = 1;
  public static final boolean MANDATORY_NETLOGGING = true;
}
