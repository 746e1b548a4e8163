/*
 * Turns each caught exception into its full stack-trace text and writes it as one error log entry
 * under the ErrorReporter tag; prepare does nothing.
 */
package com.ixvonix.lib;

import android.util.Log;

/**
 * Reports errors the app catches and goes on from: each one goes to the log with its stack trace.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    /**
     * Called before each report; the log needs nothing set up first.
     */
    public static void prepare() {
    }

    public static void report(Exception ex) {
        Logger.e(TAG, Log.getStackTraceString(ex));
    }
}
