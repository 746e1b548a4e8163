/*
 * Holds process-wide mutable state in public static fields: timing and session counters, an oid,
 * and queued events. SolarAdAgent.appLaunch drains pendingLaunchEvents for one oid at a time.
 */
package com.ixvonix.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdStats {

    public static long appStartTime = 0;
    public static long lastEventTime = 0;
    public static long sessionCount = 0;

    public static String currentOid;
    public static Map<String, ArrayList<String>> pendingLaunchEvents = new HashMap<String, ArrayList<String>>();
    public static List<String> pendingEvents = new ArrayList<>();
}
