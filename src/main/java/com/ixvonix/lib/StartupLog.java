/*
 * Logs startup milestones through Logger under one tag, each with the milliseconds since
 * startTrace.
 */
package com.ixvonix.lib;

import android.os.SystemClock;

/**
 * Startup timing log: trace() tells the ms passed since startTrace().
 */
public class StartupLog {

    private static final String TAG = "StartupLog";
    /**
     * Zero until startTrace runs, so trace before it reports the time since boot, as
     * elapsedRealtime counts from boot.
     */
    private static long traceStart;

    public static void startTrace() {
        traceStart = SystemClock.elapsedRealtime();
    }

    public static void trace(String msg) {
        // Example: startTrace at 10000 and trace at 10250 log "msg +250 ms".
        Logger.log(TAG, msg + " +" + (SystemClock.elapsedRealtime() - traceStart) + " ms");
    }

    public static void log(String msg) {
        Logger.log(TAG, msg);
    }
}
