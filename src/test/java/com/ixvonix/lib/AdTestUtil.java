/*
 * Test helpers for code that uses SolarAdAgent.
 */
package com.ixvonix.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for the ad code's background threads while running the main looper. */
public class AdTestUtil {

    /** Starts the ad code afresh on this test's application. */
    public static void resetAds() {
        // Clearing both static fields lets the next initialisation run again instead of reusing
        // the previous test's context.
        SolarAdAgent.initialized = false;
        SolarAdAgent.appContext = null;
    }

    /**
     * Checks up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each time
     * so posted work runs. It returns without failing if the condition never holds, so the test
     * must assert afterwards.
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
