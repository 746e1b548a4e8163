/*
 * Compile-time build constants: a debug flag that is false, the application id, build type, flavor
 * and version (code 25, name 1.3.6), plus seven ad unit id strings for the release build. Every
 * field is a static final constant, so Java inlines these values into any class that reads them.
 */
package com.ixvonix.lib;

public final class AppConfig {

    // Fields from default config.
    public static final boolean debug = false;
    public static final String applicationId = "com.example.liveemoji";
    public static final String buildType = "release";
    public static final String flavor = "liveemoji1";
    public static final int versionCode = 25;
    public static final String versionName = "1.3.6";

    // Fields from build type: release
    public static final String adUnitId1 = "YOUR_AD_UNIT_ID_1";
    public static final String adUnitId2 = "YOUR_AD_UNIT_ID_2";
    public static final String adUnitId3 = "YOUR_AD_UNIT_ID_3";
    public static final String adUnitId4 = "YOUR_AD_UNIT_ID_4";
    public static final String adUnitId5 = "YOUR_AD_UNIT_ID_5";
    public static final String adUnitId6 = "YOUR_AD_UNIT_ID_6";
    public static final String adUnitId7 = "YOUR_AD_UNIT_ID_7";
}
