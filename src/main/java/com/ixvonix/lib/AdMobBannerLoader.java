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
        // Unit id order: per-oid config first, then the request's own id, then a fixed fallback.
        if (AdConfig.adMobUnitIds.containsKey(adRequest.getOid())) {
            bannerKey = AdConfig.adMobUnitIds.get(adRequest.getOid());
        } else if (!TextUtils.isEmpty(adRequest.getAdMobUnitId())) {
            bannerKey = adRequest.getAdMobUnitId();
        } else {
            bannerKey = "ca-app-pub-0000000000000000/0000000000";
        }

        AdView mAdView = new AdView(context);
        // Final copy so the listener can reach the view.
        final AdView finalAdView = mAdView;
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(bannerKey);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                AdCallbacks.notifyBannerClosed(listener);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                // i is the AdMob error code, passed through unchanged.
                AdCallbacks.notifyBannerFailed(listener, i);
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
                if (finalAdView.getParent() != null) {
                    ((ViewGroup) finalAdView.getParent()).removeView(finalAdView);
                }

                // The view is detached from any parent first, so the receiver can add it to its
                // own container without an IllegalStateException for a view that already has a
                // parent.
                AdCallbacks.notifyBannerLoaded(listener, finalAdView);
            }
        });

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Each call creates a new AdView. Nothing here keeps a reference to it, so the listener
        // owns it after onAdLoaded.
        mAdView.loadAd(adRequestBuilder.build());
    }
}
