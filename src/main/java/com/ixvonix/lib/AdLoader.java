/*
 * Defines the operations AdManager forwards to whichever loader produced an ad, so each network
 * handles loading, view registration, impressions and teardown in its own way.
 */
package com.ixvonix.lib;

import android.view.View;

import java.util.List;

/**
 * One ad network's loader (facebook native, PubNative, and the race between them). Calls on a
 * loaded ad go to the loader that loaded it.
 */
public interface AdLoader {

    void loadAd(AdParams.AdRequestSetting request, AdCallbackTypes.AdLoadListener listener);

    /**
     * AdManager sends list loads to its PubNativeAdAgent only.
     */
    void loadAdList(AdParams.AdRequestSetting request, AdCallbackTypes.AdListCallback listener);

    void onAdCached(AdData ad);

    void registerAdView(AdData ad, View adView, AdCallbackTypes.InteractionListener listener);

    void registerAdView(AdData ad, View adView, AdCallbackTypes.InteractionListener listener, List<View> clickables);

    void showAd(AdData ad);

    void showAdImage(AdData ad);

    void releaseAd(AdData ad);

    void onAdExpanded(AdData ad, AdCallbackTypes.AdOpenListener listener);

    void destroyAd(AdData ad);
}
