package com.altaza.ghostracer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altaza.ghostracer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 107303;
  public static final String VERSION_NAME = "1.0.7.3";
  public static final String FILES_AUTHORITY = "com.altaza.ghostracer.files";
}
