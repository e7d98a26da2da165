package com.velvefen.shopmanager;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velvefen.shopmanager";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "origin";
    public static final int VERSION_CODE = 357;
    public static final String VERSION_NAME = "3.5.7";
}
