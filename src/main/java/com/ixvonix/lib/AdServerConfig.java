/*
 * Read-only static settings with fixed starting values: a single facebook and PubNative race slot,
 * and launch mode 0.
 */
package com.ixvonix.lib;

/**
 * Ad settings that a server may change: the interstitial networks tried in order, and the launch
 * report mode (1 reports pending launch events on appLaunch).
 */
public class AdServerConfig {

    private static String[] interstitialSlots = {AdConstants.NETWORK_FACEBOOK_PUBNATIVE};
    private static int launchMode = 0;

    public static String[] getInterstitialSlots() {
        return interstitialSlots;
    }

    public static int getLaunchMode() {
        return launchMode;
    }
}
