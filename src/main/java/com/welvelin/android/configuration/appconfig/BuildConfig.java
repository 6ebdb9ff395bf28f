package com.welvelin.android.configuration.appconfig;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String LIBRARY_PACKAGE_NAME = "com.welvelin.android.configuration.appconfig";
    public static final String BUILD_TYPE = "release";

    public static final String KIT_VERSION_CODE = "69";
    public static final String KIT_VERSION_NAME = "1.2.0";
}
