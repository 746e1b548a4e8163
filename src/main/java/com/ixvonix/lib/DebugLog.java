/*
 * Writes ad debug messages through Logger under one tag. isEnabled reads the AdDefaults.logEnabled
 * switch, but log and error do not check it themselves.
 */
package com.ixvonix.lib;

/**
 * Debug log of the ad code, on while AdDefaults.logEnabled is set.
 */
public class DebugLog {

    private static final String TAG = "AdDebug";

    public static boolean isEnabled() {
        return AdDefaults.logEnabled;
    }

    public static void log(String msg) {
        Logger.d(TAG, msg);
    }

    public static void error(String msg) {
        Logger.e(TAG, msg);
    }
}
