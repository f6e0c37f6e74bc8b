package com.jalroza.hotspotlog;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jalroza.hotspotlog";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 29928073;
    public static final String VERSION_NAME = "1.0 (26/11/2026 16:13)";
}
