package com.ixvonix.lib;

/**
 * Debug log of the ad code, on while AdConfig2.logEnabled is set.
 */
public class DebugLog {

    private static final String TAG = "AdDebug";

    public static boolean isEnabled() {
        return AdConfig2.logEnabled;
    }

    public static void log(String msg) {
        Logger.d(TAG, msg);
    }

    public static void error(String msg) {
        Logger.e(TAG, msg);
    }
}
