/*
 * Holds shared, mutable per-oid settings in static maps keyed by the request oid, with fallback
 * values for oids that have no entry.
 */
package com.ixvonix.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-oid ad settings. An oid missing from a map falls back to the request's own value (or the
 * default here). An oid with a cache expiry is served from the facebook native ad cache.
 */
public class AdConfig {

    public static Map<String, String> adMobUnitIds = new HashMap<String, String>();
    public static Map<String, String> facebookPlacementIds = new HashMap<String, String>();
    public static Map<String, String> appTokens = new HashMap<String, String>();
    public static Map<String, String> zoneIds = new HashMap<String, String>();
    public static Map<String, String[]> bannerSlots = new HashMap<String, String[]>();
    public static Map<String, Integer> cacheSizes = new HashMap<String, Integer>();
    public static Map<String, Double> cacheExpireHours = new HashMap<String, Double>();
    /**
     * In hours, like the values in cacheExpireHours; it is a double, so fractions such as 0.5 are
     * allowed.
     */
    public static double defaultCacheExpireHours = 1;
    public static String defaultFacebookPlacementId;
}
