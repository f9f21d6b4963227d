package com.weldaza.fma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldaza.yplusyoga";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 310100;
  public static final String VERSION_NAME = "3.1.1";
  public static final String GIT_SHA = "f71b79c";
  public static final String GIT_BRANCH = "v3.1.1";
}
