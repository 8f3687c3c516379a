package com.lanleria.roundead;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.lanleria.roundead";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "26.07.0";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;
}
