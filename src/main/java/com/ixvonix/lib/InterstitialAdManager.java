/*
 * A lazily made singleton loads interstitial ads through SolarAdAgent and keeps the latest AdData
 * per unit id. showAd only starts a host screen when that unit has an ad, and the host then claims
 * it once with takeAd. Load results are posted to the main thread before the map or the listener
 * is touched.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads interstitial ads by unit id through SolarAdAgent and keeps the last one loaded for each
 * unit until its ad host screen (a BaseAdActivity) takes it. Listeners hear back on the main thread.
 */
public class InterstitialAdManager {

    public interface LoadListener {
        void onAdLoaded(Object ad);

        void onAdFailed(String error);
    }

    /**
     * Created on first getInstance call; synchronized so two threads cannot make two instances.
     */
    private static InterstitialAdManager instance;

    /**
     * Keyed by unit id; written from posts to the main thread.
     */
    private final Map<String, AdData> loadedAds = new HashMap<String, AdData>();

    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public void loadAd(Context context, final String unitId, final LoadListener listener) {
        // Called on every load, with the application context rather than the caller's.
        SolarAdAgent.init(context.getApplicationContext());
        SolarAdAgent.loadInterstitialAd(new AdParams.AdRequestSetting(unitId, unitId, unitId, null, null, 1),
                new AdCallbackTypes.AdLoadListener() {
                    @Override
                    public void onLoaded(final AdData ad) {
                        // The agent's callback thread is not assumed; the post moves the map write
                        // and the listener call onto the main thread.
                        MainHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // A newer load for the same unit replaces any ad still kept for
                                // it.
                                loadedAds.put(unitId, ad);
                                if (listener != null) {
                                    listener.onAdLoaded(ad);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String error, int code) {
                        // A failure leaves any ad already kept for this unit in place.
                        MainHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdFailed(error);
                                }
                            }
                        });
                    }
                });
    }

    public void preloadAd(Context context, String unitId) {
        // With a null listener the only effect is the ad stored for a later showAd.
        loadAd(context, unitId, null);
    }

    /**
     * Starts the ad host screen when an ad for the unit is loaded; does nothing otherwise.
     */
    public void showAd(Context context, String unitId, Intent hostScreen, boolean unused) {
        // The ad stays in the map here; the host screen is expected to claim it with takeAd.
        if (!loadedAds.containsKey(unitId)) {
            return;
        }
        if (!(context instanceof Activity)) {
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
            // context.
            hostScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(hostScreen);
    }

    /** The ad loaded for the unit, handed over once; null if none. */
    public AdData takeAd(String unitId) {
        // remove hands the ad over and forgets it, so a second call for the unit returns null.
        return loadedAds.remove(unitId);
    }
}
