/*
 * Turns an exception into its printed stack trace through Android's Log.
 */
package com.ixvonix.lib;

import android.util.Log;

public class ExceptionUtils {

    public static String getStackTraceString(Exception e) {
        return Log.getStackTraceString(e);
    }
}
