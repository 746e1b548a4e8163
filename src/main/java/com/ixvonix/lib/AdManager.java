/*
 * Routes ad requests to three loaders that the constructor creates once, and remembers which
 * loader produced each loaded ad. Banner and interstitial loads walk a slot array recursively: a
 * slot name with no matching network is skipped, a failure moves on to the next index, and running
 * past the end gives the caller code 1001. Single native loads go through load(), which records
 * the loader in loaderByAd before notifying the caller. Every later call on that AdData goes to
 * the recorded loader, with the racing loader as the default. destroyNativeAd removes the entry.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaders behind SolarAdAgent. Banners come from AdMob; native and interstitial ads from the
 * facebook / PubNative race ("FB_PN") or PubNative alone ("PN"), trying the slots in order until
 * one loads. Calls on a loaded ad go to the loader that loaded it.
 */
public class AdManager {

    /**
     * Not final: attachContext replaces it, and later keyword events log with the new Context,
     * while the loaders keep the one given to the constructor.
     */
    private Context context;
    private final AdMobBannerLoader bannerLoader;
    private final RacingAdLoader racingLoader;
    private final PubNativeAdAgent pubNativeLoader;
    /**
     * Every access synchronizes on the map itself. An entry stays until destroyNativeAd or
     * destroyInterstitial removes it.
     */
    private final Map<AdData, AdLoader> loaderByAd = new HashMap<AdData, AdLoader>();
    private boolean keywordAdCancelled;

    public AdManager(Context context, boolean flag) {
        this.context = context;
        bannerLoader = new AdMobBannerLoader(context);
        racingLoader = new RacingAdLoader(context);
        pubNativeLoader = new PubNativeAdAgent(context);
    }

    /**
     * Callers start at index 0. For slots {"X", NETWORK_ADMOB}, "X" is skipped and AdMob is tried
     * at index 1; if AdMob fails, index 2 is past the end and the listener gets the 1001 error.
     */
    public void loadBanner(final String[] slots, final int index, final AdParams.AdRequestSetting request,
                           final AdCallbackTypes.BannerAdListener listener) {
        if (index >= slots.length) {
            AdCallbacks.notifyError(listener, "no banner slot loaded an ad", 1001);
        } else if (!AdConstants.NETWORK_ADMOB.equals(slots[index])) {
            loadBanner(slots, index + 1, request, listener);
        } else {
            bannerLoader.loadBanner(request, new AdCallbackTypes.BannerListener() {
                @Override
                public void onLoaded(AdView adView) {
                    AdCallbacks.notifyBannerLoaded(listener, adView);
                }

                @Override
                public void onFailed(String error, int code) {
                    // The banner's own error and code are dropped here, so the caller only ever
                    // sees the final 1001.
                    loadBanner(slots, index + 1, request, listener);
                }

                @Override
                public void onOpened() {
                    AdCallbacks.notifyBannerOpened(listener);
                }

                @Override
                public void onClosed() {
                    AdCallbacks.notifyBannerClosed(listener);
                }

                @Override
                public void onLeftApplication() {
                    AdCallbacks.notifyBannerLeftApplication(listener);
                }
            });
        }
    }

    /**
     * Native loads use the racing loader, so racingLoader is what gets recorded for the ad.
     */
    public void loadAd(AdParams.AdRequestSetting request, AdCallbackTypes.AdLoadListener listener) {
        load(racingLoader, request, listener);
    }

    public void loadInterstitial(final String[] slots, final int index, final AdParams.AdRequestSetting request,
                                 final AdCallbackTypes.AdLoadListener listener) {
        if (index >= slots.length) {
            AdCallbacks.notifyFailed(listener, "no interstitial slot loaded an ad", 1001);
            return;
        }
        // FB_PN selects the racing loader and PN selects PubNative; any other name leaves loader
        // null, and that slot is skipped.
        AdLoader loader = AdConstants.NETWORK_FACEBOOK_PUBNATIVE.equals(slots[index]) ? racingLoader
                : AdConstants.NETWORK_PUBNATIVE.equals(slots[index]) ? pubNativeLoader : null;
        if (loader == null) {
            loadInterstitial(slots, index + 1, request, listener);
            return;
        }
        // Goes through load() so the winning ad is recorded in loaderByAd before the outer
        // listener hears of it.
        load(loader, request, new AdCallbackTypes.AdLoadListener() {
            @Override
            public void onLoaded(AdData ad) {
                AdCallbacks.notifyLoaded(listener, ad);
            }

            @Override
            public void onFailed(String error, int code) {
                // As with banners, the failing slot's error is dropped and the next slot is tried.
                loadInterstitial(slots, index + 1, request, listener);
            }
        });
    }

    private void load(final AdLoader loader, AdParams.AdRequestSetting request,
                      final AdCallbackTypes.AdLoadListener listener) {
        loader.loadAd(request, new AdCallbackTypes.AdLoadListener() {
            @Override
            public void onLoaded(AdData ad) {
                synchronized (loaderByAd) {
                    // The ad is recorded before the listener is told, so a caller that registers
                    // or shows the ad straight away in onLoaded reaches the right loader.
                    loaderByAd.put(ad, loader);
                }
                AdCallbacks.notifyLoaded(listener, ad);
            }

            @Override
            public void onFailed(String error, int code) {
                AdCallbacks.notifyFailed(listener, error, code);
            }
        });
    }

    private AdLoader loaderOf(AdData ad) {
        synchronized (loaderByAd) {
            AdLoader loader = loaderByAd.get(ad);
            // An ad with no entry falls back to the racing loader. That covers ads already
            // destroyed and ads from loadAdList, which bypasses load().
            return loader != null ? loader : racingLoader;
        }
    }

    public void loadAdList(AdParams.AdRequestSetting request, AdCallbackTypes.AdListCallback listener) {
        pubNativeLoader.loadAdList(request, listener);
    }

    public void loadAdListCached(AdParams.AdRequestSetting request, AdCallbackTypes.AdListCallback listener) {
        loadAdList(request, listener);
    }

    public void openNativeAd(AdData ad, AdCallbackTypes.AdOpenListener listener) {
        loaderOf(ad).onAdExpanded(ad, listener);
    }

    public void openAd(AdData ad, AdCallbackTypes.AdOpenListener listener) {
        openNativeAd(ad, listener);
    }

    public void registerNativeAdView(AdData ad, View view, AdCallbackTypes.InteractionListener listener) {
        loaderOf(ad).registerAdView(ad, view, listener);
    }

    public void registerNativeAdViewWithClickables(AdData ad, View view, AdCallbackTypes.InteractionListener listener,
                                                   List<View> clickables) {
        loaderOf(ad).registerAdView(ad, view, listener, clickables);
    }

    public void unregisterNativeAdView(AdData ad) {
        // releaseAd is also what cancelAdPreload calls, so unregistering and cancelling a preload
        // have the same effect on the loader.
        loaderOf(ad).releaseAd(ad);
    }

    public void preloadNativeAd(AdData ad) {
        loaderOf(ad).onAdCached(ad);
    }

    public void cancelAdPreload(AdData ad) {
        loaderOf(ad).releaseAd(ad);
    }

    public void showAd(AdData ad) {
        loaderOf(ad).showAd(ad);
    }

    public void showAdImage(AdData ad) {
        loaderOf(ad).showAdImage(ad);
    }

    public void destroyNativeAd(AdData ad) {
        // The loader is looked up before the entry is removed, so the destroy call reaches the
        // loader that made the ad.
        loaderOf(ad).destroyAd(ad);
        synchronized (loaderByAd) {
            loaderByAd.remove(ad);
        }
    }

    public void destroyInterstitial(AdData ad) {
        destroyNativeAd(ad);
    }

    /**
     * Writes shared static fields in AdStats; sessionCount grows by one on every call, so calling
     * this twice counts two sessions.
     */
    public void appLaunch(String oid) {
        AdStats.currentOid = oid;
        AdStats.appStartTime = System.currentTimeMillis();
        AdStats.sessionCount++;
    }

    /** Loads adCount PubNative ads for a store keyword (the keyword is the oid). */
    public void getAdByGpKeyword(final String keyword, int adCount) {
        // The flag is reset first, so a cancelKeywordAd made before this call has no effect on it;
        // a cancel made after this call suppresses the load event.
        keywordAdCancelled = false;
        // The keyword goes in as the oid with null network ids, so any ids can come only from
        // AdConfig entries keyed by that keyword.
        pubNativeLoader.loadAdList(new AdParams.AdRequestSetting(keyword, null, null, null, null, adCount),
                new AdCallbackTypes.AdListCallback() {
                    @Override
                    public void onLoaded(List<AdData> ads) {
                        if (!keywordAdCancelled) {
                            AdEventLogger.logEvent(context, "ad_keyword", keyword, "0", "load", null);
                        }
                    }

                    @Override
                    public void onFailed(String error, int code) {
                    }
                });
    }

    public void reportKeyword(String keyword) {
        AdEventLogger.logEvent(context, "ad_keyword", keyword, "0", "report", null);
    }

    public void cancelKeywordAd() {
        keywordAdCancelled = true;
    }

    /**
     * The new Context is used only for events this class logs itself.
     */
    public void attachContext(Context context) {
        this.context = context;
    }
}
