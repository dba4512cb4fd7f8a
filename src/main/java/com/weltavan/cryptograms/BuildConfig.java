package com.weltavan.cryptograms;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.weltavan.cryptograms";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.85";
    public static final int VERSION_CODE = 85;
}
