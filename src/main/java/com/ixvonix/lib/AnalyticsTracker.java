/*
 * Appends each event as a three-element array to a static synchronized list and hands out copies
 * of that list, so a reader can iterate a copy while new events keep arriving.
 */
package com.ixvonix.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the (category, event, label) events sent to it, newest last, and logs each one.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

    public static void sendEvent(String category, String event, String label) {
        events.add(new String[]{category, event, label});
        Logger.info(TAG, category + " " + event + " " + label);
    }

    public static List<String[]> getEvents() {
        return new ArrayList<String[]>(events);
    }
}
