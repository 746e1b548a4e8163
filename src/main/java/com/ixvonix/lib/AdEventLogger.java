/*
 * Writes ad events as one space-separated log line under the AdEvent tag, and writes exceptions
 * with their full stack trace.
 */
package com.ixvonix.lib;

import android.content.Context;

import java.util.Map;

/**
 * Ad events (ad_show, ad_click, ...) and the ad code's caught exceptions, written to the log.
 */
public class AdEventLogger {

    private static final String TAG = "AdEvent";

    public static void logEvent(Context context, String event, String id1, String id2, String action,
                                Map<String, String> params) {
        // For example, logEvent(c, "ad_click", "o1", "0", "tap", null) logs "ad_click o1 0 tap"; a
        // non-null map adds its toString after one more space.
        Logger.info(TAG, event + " " + id1 + " " + id2 + " " + action + (params == null ? "" : " " + params));
    }

    public static void logException(Context context, Exception e) {
        Logger.error(TAG, ExceptionUtils.getStackTraceString(e));
    }
}
