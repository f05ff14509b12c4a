package com.calvatra;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calvatra";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.1.20";
    public static final int VERSION_CODE = 21;
    public static final String SAFE_BUTTON_LICENSE_BASE_URL = "https://license.example";
}
