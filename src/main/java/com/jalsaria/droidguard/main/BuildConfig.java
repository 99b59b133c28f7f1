package com.jalsaria.droidguard.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.jalsaria.droidguard.main";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.32";
    public static final int VERSION_CODE = 1040;
}
