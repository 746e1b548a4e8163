/*
 * Builds a standard-size AdMob banner, picks its ad unit id, and forwards each AdMob lifecycle
 * event to the caller's banner listener through AdCallbacks. The loaded view is handed over only
 * after it has been detached from any parent.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * AdMob Banner Loader
 */
public class AdMobBannerLoader {

    /**
     * context used across the class
     */
    private Context context;

    public AdMobBannerLoader(Context context) {
        this.context = context;
    }

    public void loadBanner(final AdParams.AdRequestSetting adRequest,
                           final AdCallbackTypes.BannerListener listener) {

        // choose the ad unit id
        String bannerKey;
        // The id configured for the request's oid wins over the id carried in the request. If
        // neither is set, the fixed fallback id below is used.
        if (AdConfig.adMobUnitIds.containsKey(adRequest.getOid())) {
            bannerKey = AdConfig.adMobUnitIds.get(adRequest.getOid());
        } else if (!TextUtils.isEmpty(adRequest.getAdMobUnitId())) {
            bannerKey = adRequest.getAdMobUnitId();
        } else {
            bannerKey = "ca-app-pub-0000000000000000/0000000000";
        }

        // A fresh AdView is made on every call and no reference is kept, so the loaded callback is
        // the only hand-off of the view.
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerKey);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                AdCallbacks.notifyBannerClosed(listener);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // errorCode is the AdMob error code, passed through unchanged.
                AdCallbacks.notifyBannerFailed(listener, errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

                AdCallbacks.notifyBannerLeftApplication(listener);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

                AdCallbacks.notifyBannerOpened(listener);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // detach the banner from any previous parent
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                // Detaching first lets the receiver add the view to its own container, since
                // adding a view that still has a parent throws IllegalStateException.
                AdCallbacks.notifyBannerLoaded(listener, adView);
            }
        });

        // No targeting or extras are added, so every banner uses a default request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Loading is asynchronous. Results arrive only through the listener set above, which must
        // be in place before this call.
        adView.loadAd(adRequestBuilder.build());
    }
}
