package com.ixvonix.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * handle load, cache, use, destroy of facebook native ads
 *
 * used by RacingAdLoader.java
 *
 */
public class FacebookNativeAdManager implements AdLoader {

    /**
     * Set by the load timeout runnable in fetchNewAd and cleared when the next fetch starts. While
     * it is true, onError and onAdLoaded report nothing, so a network result that arrives after the
     * timeout does not reach the listener a second time.
     */
    private boolean timedOut = false;

    private boolean isTimedOut() {
        return timedOut;
    }

    private void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * context to be used across the class
     */
    private Context context;

    /**
     * key is the ad data object, value is the facebook ad data object, this is used
     * to retrieve the FB NativeAd object from the wrapper AdData object.
     *
     * For each ad, there is only one unique FB NativeAd object corresponding to it,
     * you don't have 2 different FB NativeAd objects corresponding to the same AdData
     * object
     */
    private static Map<AdData, NativeAd> nativeAds = null;

    /**
     * cache of ads for caching, ads in this cache may be in used or unused
     *
     * key is the oid, and value is a bucket of ads holding all cached ads
     * belonging to that particular oid
     */
    private static Map<String, List<AdData>> cachedAds = null;

    /**
     * delay before the next ad is loaded into the cache
     */
    private final static int CACHE_DELAY_MS = 30000;  // 30 seconds

    /**
     * time for each ad being put into cache. Key is ad object (reference),
     * and value is timestamp ad put into cache
     */
    private static Map<AdData, Long> cacheTimes = null;

    /**
     * all ads that are currently in use
     *
     * key is the oid, and values is a bucket of used ads corresponding to the
     * oid
     */
    private static Map<String, List<AdData>> usedAds = null;

    /**
     * click listeners, key is the facebook native ad the listener was
     * registered for
     */
    private static Map<NativeAd, AdCallbackTypes.InteractionListener> clickListeners = null;

    /**
     * what is current state for each oid, key is oid, value is the boolean
     * true means oid is caching
     */
    private static Map<String, Boolean> cachingFlags = null;

    public FacebookNativeAdManager(final Context context) {
        this.context = context;
        // The maps are shared by every manager: only the first one makes them.
        if (nativeAds == null) {
            nativeAds = new HashMap<AdData, NativeAd>();
            cachedAds = new HashMap<String, List<AdData>>();
            cacheTimes = new HashMap<AdData, Long>();
            usedAds = new HashMap<String, List<AdData>>();
            clickListeners = new HashMap<NativeAd, AdCallbackTypes.InteractionListener>();
            cachingFlags = new HashMap<String, Boolean>();
        }
    }


    @Override
    public void loadAd(final AdParams.AdRequestSetting request, final AdCallbackTypes.AdLoadListener listener) {
        // An empty or null oid fails with code 1004 before any cache or network work, because the
        // cache buckets and caching flags are all keyed by oid.
        if (TextUtils.isEmpty(request.getOid())) {
            AdCallbacks.notifyFailed(listener, "oid is null, ad load failed", 1004);
        } else {
            loadFromCache(request, listener);
        }
    }

    @Override
    public void loadAdList(AdParams.AdRequestSetting request, AdCallbackTypes.AdListCallback listener) {
        // no implementation
    }

    @Override
    public void onAdCached(AdData ad) {
        // no implementation
    }

    @Override
    public void showAdImage(AdData ad) {
        // no implementation
    }

    @Override
    public void registerAdView(final AdData ad, final View adView, final AdCallbackTypes.InteractionListener clickListener) {

        if (ad == null || adView == null) {
            return;
        }
        // Precondition: the ad was loaded by this manager and is still in nativeAds. Registration
        // uses the NativeAd behind the AdData wrapper.
        nativeAds.get(ad).registerViewForInteraction(adView);
        // The listener is keyed by the NativeAd because onAdClicked only sees the NativeAd.
        // Registering the same ad again replaces the earlier listener.
        clickListeners.put(nativeAds.get(ad), clickListener);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("desc", ad.getDescription());
        parameters.put("title", ad.getTitle());
        parameters.put("icon", ad.getIconUrl());
        // cta and ext are logged only when present. desc, title and icon are always put, even when
        // null.
        if (ad.getCallToAction() != null) {
            parameters.put("cta", ad.getCallToAction());
        }
        if (!TextUtils.isEmpty(ad.getExtra())) {
            parameters.put("ext", ad.getExtra());
        }
        parameters.put("network", AdNetworkUtils.getNetworkType(context));
        parameters.put("strategy", AdConstants.NETWORK_FACEBOOK);
        // One ad_show event is logged per registration, so registering the same ad twice logs two
        // shows.
        AdEventLogger.logEvent(context, "ad_show", ad.getOid(), "0", "show", parameters);
    }

    @Override
    public void registerAdView(final AdData ad, final View adView, final AdCallbackTypes.InteractionListener listener, final List<View> clickables) {

        if (ad == null || adView == null) {
            return;
        }
        // Same as the single-view overload, except that only the views in clickables receive
        // clicks.
        nativeAds.get(ad).registerViewForInteraction(adView, clickables);
        clickListeners.put(nativeAds.get(ad), listener);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("desc", ad.getDescription());
        parameters.put("title", ad.getTitle());
        parameters.put("icon", ad.getIconUrl());
        if (ad.getCallToAction() != null) {
            parameters.put("cta", ad.getCallToAction());
        }
        if (!TextUtils.isEmpty(ad.getExtra())) {
            parameters.put("ext", ad.getExtra());
        }
        parameters.put("network", AdNetworkUtils.getNetworkType(context));
        parameters.put("strategy", AdConstants.NETWORK_FACEBOOK);
        AdEventLogger.logEvent(context, "ad_show", ad.getOid(), "0", "show", parameters);
    }

    @Override
    public void releaseAd(AdData ad) {
        // Unknown ads, or ads already dropped from nativeAds, are ignored.
        if (ad == null || !nativeAds.containsKey(ad)) {
            return;
        }

        // The click listener lookup below needs the nativeAds entry, so it must run before that
        // entry can be removed.
        nativeAds.get(ad).unregisterView();
        clickListeners.remove(nativeAds.get(ad));
        final String oid = ad.getOid();

        // evict this ad out of used list, it stays in the cache
        if (AdConfig.cacheExpireHours.containsKey(oid)) {
            // For a cached oid the NativeAd stays in nativeAds, so loadFromCache can hand the ad
            // out again. Taking it out of usedAds makes it count as unused.
            if (usedAds.get(oid) != null) {
                usedAds.get(oid).remove(ad);
            }
        } else {
            // this oid is not cached, drop the native ad reference
            nativeAds.remove(ad);
        }
    }

    /**
     * load new facebook native ad or from cache
     *
     * @param request the ad request object
     * @param listener the ad load listener
     *
     */
    private void loadFromCache(final AdParams.AdRequestSetting request, final AdCallbackTypes.AdLoadListener listener) {

        final String oid = request.getOid();

        // Dumps both buckets only when debug logging is on.
        if (DebugLog.isEnabled()) {
            DebugLog.log("facebook native ad cache:");

            for (Map.Entry<String, List<AdData>> entry : cachedAds.entrySet()) {
                DebugLog.log("oid is " + entry.getKey());

                for (AdData ad : entry.getValue()) {
                    DebugLog.log("ad is " + ad.getTitle());
                }
            }

            DebugLog.log("facebook native ad in used :");
            for (Map.Entry<String, List<AdData>> entry : usedAds.entrySet()) {
                DebugLog.log("oid is " + entry.getKey());

                for (AdData ad : entry.getValue()) {
                    DebugLog.log("ad is " + ad.getTitle());
                }
            }
        }

        // if no cache expiry is configured for this oid, the cache
        // is skipped and ads are loaded directly from the network
        if (!AdConfig.cacheExpireHours.containsKey(oid)) {
            // For an uncached oid the ad is passed straight through. It is never recorded in
            // cachedAds, usedAds or cacheTimes.
            fetchNewAd(request, new AdCallbackTypes.AdLoadListener() {
                @Override
                public void onLoaded(AdData ad) {
                    AdCallbacks.notifyLoaded(listener, ad);
                }

                @Override
                public void onFailed(String error, int code) {
                    AdCallbacks.notifyFailed(listener, error, code);
                }
            });
        } else {
            // Buckets are created on the first request for a cached oid. The code below and
            // startCaching call get(oid) without null checks.
            if (!cachedAds.containsKey(oid)) {
                cachedAds.put(oid, new ArrayList<AdData>());
            }

            if (!usedAds.containsKey(oid)) {
                usedAds.put(oid, new ArrayList<AdData>());
            }

            // before fetch ad from cache, evict ads that are too old
            evictExpiredAds(oid);

            // Unused count is cached minus used. Example: 3 cached and 3 in use gives 0, so a
            // fresh ad is fetched. This relies on every used ad also being in cachedAds.
            if (cachedAds.get(oid).size() - usedAds.get(oid).size() <= 0) {
                // we don't have any unused ads in cache, we have to
                // load from facebook network
                fetchNewAd(request, new AdCallbackTypes.AdLoadListener() {
                    @Override
                    public void onLoaded(AdData ad) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.log("notify facebook ad loaded, ad title is " + ad.getTitle());
                        }

                        // The listener runs before the ad is added to either bucket. After that,
                        // the fresh ad counts toward the cache size but is not offered to another
                        // request until releaseAd.
                        AdCallbacks.notifyLoaded(listener, ad);
                        cachedAds.get(oid).add(ad);
                        usedAds.get(oid).add(ad);
                        // Expiry in evictExpiredAds is measured from this time.
                        cacheTimes.put(ad, System.currentTimeMillis());
                    }

                    @Override
                    public void onFailed(String error, int code) {
                        AdCallbacks.notifyFailed(listener, error, code);
                    }
                });
            } else {
                // we have unused ads in cache, return an
                // unused ad from it

                List<AdData> unusedAds = new ArrayList<AdData>();
                List<AdData> usedAdsList = usedAds.get(oid);
                List<AdData> allCachedAds = cachedAds.get(oid);
                // An ad is unused when it is in the cache bucket but not in the used bucket.
                for (AdData ad : allCachedAds) {
                    if (!usedAdsList.contains(ad)) {
                        unusedAds.add(ad);
                    }
                }

                // Reached only when cached ads outnumber used ones.
                AdData randomUnusedAd = pickRandomAd(unusedAds);
                if (randomUnusedAd != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.log("notify facebook ad loaded, ad title is " + randomUnusedAd.getTitle());
                    }
                    // The ad is marked as used before the listener is notified, so a request made
                    // from inside the listener does not get the same ad.
                    usedAds.get(oid).add(randomUnusedAd);
                    AdCallbacks.notifyLoaded(listener, randomUnusedAd);
                }
            }

            // top up the cache for this oid
            startCaching(request);
        }
    }

    /**
     * load new native ads from facebook network
     *
     * @param request ad request object
     * @param listener ad load listener
     */
    private void fetchNewAd(final AdParams.AdRequestSetting request, final AdCallbackTypes.AdLoadListener listener) {

        final String oid = request.getOid();

        final String placementId;
        // Placement id order: per-oid config first, then the request's own id, then the default.
        if (AdConfig.facebookPlacementIds.containsKey(oid)) {
            placementId = AdConfig.facebookPlacementIds.get(oid);
        } else if (!TextUtils.isEmpty(request.getFacebookPlacementId())) {
            placementId = request.getFacebookPlacementId();
        } else {
            placementId = AdConfig.defaultFacebookPlacementId;
        }

        // Each fetch creates its own NativeAd, with its own listener and timeout runnable.
        setTimedOut(false);
        final NativeAd nativeAd = new NativeAd(context, placementId);
        // This runnable is posted with an 8000 ms delay after loadAd starts. onError and
        // onAdLoaded cancel it.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fails only if the ad has not loaded, so a late run after a successful load does
                // nothing. Code 1014 marks a timeout; 1013 marks the other failures.
                if ((nativeAd != null) && (nativeAd.isAdLoaded() == false)) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.log("FacebookAdManager.postDelayed(): ad loaded timeout");
                    }
                    setTimedOut(true);
                    AdCallbacks.notifyFailed(listener, "facebook native ad load timeout", 1014);
                }
            }
        };
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (DebugLog.isEnabled()) {
                    DebugLog.log("load fb ad failed, error message is " + adError.getErrorMessage());
                }

                // After a timeout the failure has already been reported, so this one is dropped.
                if (!isTimedOut()) {
                    // Cancels the pending timeout so the listener is not told twice.
                    MainHandler.getLoaderHandler().removeCallbacks(runnable);
                    AdCallbacks.notifyFailed(listener, "load facebook ad failed, error message is " + adError.getErrorMessage(), 1013);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (!isTimedOut()) {
                    MainHandler.getLoaderHandler().removeCallbacks(runnable);
                    // ads whose title mentions a keyboard are rejected
                    if (!TextUtils.isEmpty(nativeAd.getAdTitle()) && nativeAd.getAdTitle().contains("keyboard")) {
                        // Titles containing the lowercase word keyboard fail with 1013. The match
                        // is case-sensitive.
                        AdCallbacks.notifyFailed(listener, "facebook native ad is a keyboard.", 1013);
                    } else {
                        AdData adData = toAdData(nativeAd, oid);
                        if (adData != null) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.log("facebook ad loaded for " + oid);
                            }
                            // nativeAds gets the entry only after the listener returns.
                            AdCallbacks.notifyLoaded(listener, adData);
                            nativeAds.put(adData, nativeAd);
                        } else {
                            AdCallbacks.notifyFailed(listener, "facebook native ad load failed when populated.", 1013);
                        }
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (DebugLog.isEnabled()) {
                    DebugLog.log("loadNativeAd.onAdClicked() > facebook native ad clicked.");
                }
                // The click is logged even when no listener was registered for this ad.
                if (clickListeners.containsKey(nativeAd)) {
                    AdCallbacks.notifyClicked(clickListeners.get(nativeAd), "facebook ad clicked > " + nativeAd.getAdTitle());
                }
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("desc", nativeAd.getAdBody());
                parameters.put("title", nativeAd.getAdTitle());
                if (nativeAd.getAdIcon() != null) {
                    parameters.put("icon", nativeAd.getAdIcon().getUrl());
                }
                if (nativeAd.getAdSubtitle() != null) {
                    parameters.put("subtitle", nativeAd.getAdSubtitle());
                }
                if (nativeAd.getAdCallToAction() != null) {
                    parameters.put("cta", nativeAd.getAdCallToAction());
                }
                parameters.put("network", AdNetworkUtils.getNetworkType(context));
                if (nativeAd.getAdCoverImage() != null) {
                    parameters.put("creative", nativeAd.getAdCoverImage().getUrl());
                }
                parameters.put("strategy", AdConstants.NETWORK_FACEBOOK);
                // The oid comes from the request captured when the fetch started.
                AdEventLogger.logEvent(context, "ad_click", request.getOid(), "0", "click", parameters);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // start loading ad from the network
        nativeAd.loadAd();

        // set a timer, if 8 seconds elapsed from the timer
        // starts, and still the ad can't be fetched, it is considered
        // 'timeout'
        // if we have got a response from ad server, the
        // handler will be removed by executing removeCallbacks(), so
        // it is safe to make the timer run
        MainHandler.getLoaderHandler().postDelayed(runnable, 8000);
    }

    /**
     * this is called when ad load is succeeded, this function
     * populates AdData object with facebook native ad's data
     *
     * @param nativeAd the native ad object
     * @param oid the ads oid
     * @return the populated ad object
     */
    private AdData toAdData(NativeAd nativeAd, final String oid) {
        // Returns null only for a null nativeAd. Each field is copied only when the SDK returns it
        // non-null; otherwise the AdData keeps its default.
        AdData result = null;
        if (nativeAd != null) {
            final Map<String, String> parameters = new HashMap<String, String>();
            AdData adData = new AdData();
            // The AdData keeps a direct reference to its NativeAd, in addition to the nativeAds
            // map.
            adData.setNativeAd(nativeAd);

            if (nativeAd.getAdChoicesIcon() != null) {
                adData.setAdChoicesIcon(nativeAd.getAdChoicesIcon());
            }

            if (nativeAd.getAdChoicesLinkUrl() != null) {
                adData.setAdChoicesLinkUrl(nativeAd.getAdChoicesLinkUrl());
            }

            if (nativeAd.getAdIcon() != null) {
                adData.setIconUrl(nativeAd.getAdIcon().getUrl());
                parameters.put("icon", nativeAd.getAdIcon().getUrl());
            }

            if (nativeAd.getAdBody() != null) {
                adData.setDescription(nativeAd.getAdBody());
                parameters.put("desc", nativeAd.getAdBody());
            }

            if (nativeAd.getAdTitle() != null) {
                adData.setTitle(nativeAd.getAdTitle());
                parameters.put("title", nativeAd.getAdTitle());
            }

            if (nativeAd.getAdSubtitle() != null) {
                parameters.put("subtitle", nativeAd.getAdSubtitle());
            }

            // Both the provider and the logged strategy are tagged "FB".
            adData.setProvider(AdConstants.NETWORK_FACEBOOK);
            if (nativeAd.getAdCallToAction() != null) {
                adData.setCallToAction(nativeAd.getAdCallToAction());
                parameters.put("cta", nativeAd.getAdCallToAction());
            }
            adData.setOid(oid);

            Map<String, String> creatives = new HashMap<String, String>();
            if (nativeAd.getAdCoverImage() != null) {
                // The cover image is stored under the 1200x628 key. Creatives are set only when a
                // cover image exists.
                creatives.put(AdConstants.BANNER_SIZE_1200X628, nativeAd.getAdCoverImage().getUrl());
                adData.setCreatives(creatives);
                parameters.put("creative", nativeAd.getAdCoverImage().getUrl());
            }
            parameters.put("strategy", AdConstants.NETWORK_FACEBOOK);
            adData.setParameters(parameters);

            result = adData;
        }

        return result;
    }

    /**
     * load one more ad into the cache of the request's oid, up to the
     * configured cache size
     *
     * @param request ad request object
     */
    private void startCaching(final AdParams.AdRequestSetting request) {
        final String oid = request.getOid();

        if (DebugLog.isEnabled()) {
            DebugLog.log(">>> start caching ad for " + oid);
        }

        // Oids with no configured cache size are never prefilled, even when loadFromCache treats
        // them as cached because they have an expiry.
        if (!AdConfig.cacheSizes.containsKey(oid)) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("no need cache ad for " + oid +
                    ", return");
            }

            return;
        } else {
            // The size counts used and unused ads together. Example: with a configured size of 2
            // and 2 ads in the bucket, this returns without fetching.
            int cacheLength = AdConfig.cacheSizes.get(oid);
            // if cached ad list has already reached cache length
            // for that particular oid, then no need to load
            // again from network
            if (cachedAds.get(oid).size() >= cacheLength) {
                if (DebugLog.isEnabled()) {
                    DebugLog.log("already cached  " + cachedAds.get(oid).size() +
                            " for " + oid +
                            ", return");
                }
                return;
            }

            // if one caching attempt for this oid is underway, don't enter
            // this function again
            if (cachingFlags.containsKey(oid)) {
                // True means a delayed fetch is pending or in flight. Either outcome below clears
                // it.
                if (cachingFlags.get(oid) == true) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.log("caching ad for " + oid + ", you don't have to cache again, return");
                    }
                    return;
                }
            }

            // Set before posting, so calls during the 30 s delay return early above.
            cachingFlags.put(oid, true);
            if (DebugLog.isEnabled()) {
                DebugLog.log("cached " + cachedAds.get(oid).size() +
                        " facebook native ads for oid " + oid);
                DebugLog.log("cache next facebook native ad");
            }

            // in order to cache next ad, load from network again
            MainHandler.getLoaderHandler().postDelayed(new Runnable() {
                // Runs 30 s later on the loader handler and adds at most one ad. The cache grows
                // further only on later loadFromCache calls.
                public void run() {
                    fetchNewAd(request, new AdCallbackTypes.AdLoadListener() {
                        @Override
                        public void onLoaded(AdData ad) {
                            // Prefetched ads go into cachedAds only, not usedAds, so they are
                            // offered as unused.
                            cachedAds.get(oid).add(ad);
                            cacheTimes.put(ad, System.currentTimeMillis());

                            // cache next one for this particular oid
                            cachingFlags.put(oid, false);
                        }

                        @Override
                        public void onFailed(String error, int code) {
                            // don't cache this particular ad
                            cachingFlags.put(oid, false);
                        }
                    });
                }
            }, CACHE_DELAY_MS);
        }
    }

    @Override
    public void showAd(AdData ad) {
        // NOP
    }

    @Override
    public void onAdExpanded(final AdData ad, final AdCallbackTypes.AdOpenListener listener) {


    }

    /**
     * when a new ad is being loaded from cache, call this function
     * to scan all cached ads and those that are too old to be still cached,
     * destroy them
     *
     * @param oid decides which oid you want to evict expired ads
     */
    private void evictExpiredAds(final String oid) {
        if (!cachedAds.containsKey(oid) || cachedAds.get(oid) == null) {
            return;
        }

        // Hours to milliseconds. Example: 2 hours gives 2 * 60 * 60 * 1000 = 7,200,000 ms.
        final Long expiredAdDuration = (long) (
                (AdConfig.cacheExpireHours.containsKey(oid) ?
                        AdConfig.cacheExpireHours.get(oid) : AdConfig.defaultCacheExpireHours)
                        * 60 * 60 * 1000);

        List<AdData> toClean = new ArrayList<AdData>();

        for (AdData ad : cachedAds.get(oid)) {
            // Ads with no cache time are never evicted.
            if (cacheTimes.containsKey(ad) == false) {
                continue;
            }

            // ad is expired when system time - cache time
            // is above cache limit or specified limit for
            // a particular oid
            if ((System.currentTimeMillis() - cacheTimes.get(ad)) > expiredAdDuration) {
                // stop evicting once an expired ad is still
                // used by this oid
                if (usedAds.containsKey(oid) && usedAds.get(oid).contains(ad)) {
                    // The scan stops at the first expired ad still in use. Expired ads later in
                    // the bucket survive until a later call.
                    break;
                }

                // The ad is destroyed and unmapped inside the loop, but removed from the bucket
                // only afterwards. Removing from the list being iterated would throw
                // ConcurrentModificationException.
                destroyNativeAd(nativeAds.get(ad));
                cacheTimes.remove(ad);
                nativeAds.remove(ad);
                toClean.add(ad);
            }
        }

        for (AdData ad : toClean) {
            cachedAds.get(oid).remove(ad);
        }
    }

    /**
     * destroy a facebook native ad
     *
     * @param nativeAd facebook ad object
     */
    private synchronized void destroyNativeAd(NativeAd nativeAd) {
        // Null-tolerant, since callers pass nativeAds.get, which may return null.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /**
     * choose next native ad from bucket, bucket will not be empty
     *
     * @param ads ad buckets
     * @return random ad from the bucket
     */
    private AdData pickRandomAd(List<AdData> ads) {
        // Index is abs(random) modulo size. Example: 17 % 3 = 2 for a three-ad list.
        return ads == null ? null : ads.get(Math.abs(new Random().nextInt()) % ads.size());
    }

    @Override
    public void destroyAd(AdData ad) {
        if (ad != null) {
            // The NativeAd is destroyed and the ad leaves the cache buckets, so it is not handed out
            // again. The nativeAds entry stays for releaseAd.
            destroyNativeAd(nativeAds.get(ad));
            if (cachedAds.get(ad.getOid()) != null) {
                cachedAds.get(ad.getOid()).remove(ad);
                usedAds.get(ad.getOid()).remove(ad);
            }
            cacheTimes.remove(ad);
        }
    }
}
