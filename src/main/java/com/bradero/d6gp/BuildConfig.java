package com.bradero.d6gp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradero.d6gp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplayArm";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "";
  // Fields from product flavor: googleplayArm
  public static final String FLAVOR_storeType = "googleplay";
  public static final String FLAVOR_architecture = "arm";
}
