/*
 * Hands out Handlers: one for the main looper, and four each on its own daemon HandlerThread named
 * for loading, timers, network work and clicks. Each getter is synchronized, creates its handler
 * on first use and replaces it if that thread has died.
 */
package com.ixvonix.lib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The handlers the ad code posts to: the main thread, and one background thread each for loading,
 * timers, network work and click beacons.
 */
public class MainHandler {

    private static Handler mainHandler;
    private static Handler loaderHandler;
    private static Handler timerHandler;
    private static Handler workHandler;
    private static Handler clickHandler;

    /**
     * Created lazily under the class lock, then reused.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Same handler as getMainHandler.
     */
    public static Handler getUiHandler() {
        return getMainHandler();
    }

    public static synchronized Handler getLoaderHandler() {
        // The field is rewritten with whatever threadHandler returns, reused or new.
        loaderHandler = threadHandler(loaderHandler, "ad-loader");
        return loaderHandler;
    }

    public static synchronized Handler getTimerHandler() {
        timerHandler = threadHandler(timerHandler, "ad-timer");
        return timerHandler;
    }

    public static synchronized Handler getWorkHandler() {
        workHandler = threadHandler(workHandler, "ad-work");
        return workHandler;
    }

    public static synchronized Handler getClickHandler() {
        clickHandler = threadHandler(clickHandler, "ad-click");
        return clickHandler;
    }

    private static Handler threadHandler(Handler handler, String name) {
        // Reused only while its looper thread is still alive.
        if (handler != null && handler.getLooper().getThread().isAlive()) {
            return handler;
        }
        HandlerThread thread = new HandlerThread(name);
        // A daemon thread does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so the Handler is
        // bound to a live looper.
        return new Handler(thread.getLooper());
    }
}
