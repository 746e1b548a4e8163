/*
 * Static defaults read by the ad code: AdMob as the single banner slot, and logging switched off.
 */
package com.ixvonix.lib;

/**
 * Defaults of the ad code: the banner networks tried in order, and whether it logs.
 */
public class AdDefaults {

    public static final String[] DEFAULT_BANNER_SLOTS = {AdConstants.NETWORK_ADMOB};
    public static boolean logEnabled = false;
}
