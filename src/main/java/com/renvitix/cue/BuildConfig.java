package com.renvitix.cue;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvitix.cue";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.7";
  public static final int VERSION_CODE = 10395;
}
