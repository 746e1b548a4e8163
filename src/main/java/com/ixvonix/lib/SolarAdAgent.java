/*
 * Static entry point to the ad SDK. One of the init methods must run first; it creates the shared
 * AdManager and remembers the context, and later calls are forwarded to that manager. Most load
 * and open methods first reject a call made before init (1019) or null input. They then wrap the
 * forward in a try that turns any exception into a listener error or open notification and logs it
 * through AdEventLogger. The report methods send events to AdEventLogger directly, two of them
 * through the main handler, and a few methods forward with no init check or catch.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolarAdAgent {
    /**
     * Created once by the first init call and shared by every static method; null until then.
     */
    private static AdManager adManager;
    private static final int START_INDEX = 0;
    /**
     * Set before the manager is built, so any later init call of any kind returns without doing
     * anything, and the context and manager from the first call stay in place.
     */
    public static boolean initialized = false;
    public static Context appContext;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * You can call this method to init Koala SDK.
     * @param context
     */
    public static void init(Context context) {
        if (!initialized) {
            initialized = true;
            appContext = context;
            adManager = new AdManager(context, false);
        }
    }
    /**
     * Same as init except that true is passed as AdManager's second argument; whichever init
     * variant runs first decides that argument.
     */
    public static void initWithFlag(Context context) {
        if (!initialized) {
            initialized = true;
            appContext = context;
            adManager = new AdManager(context, true);
        }
    }
    /**
     * Logging is applied only when this is the first init; if the agent is already initialised,
     * enabled is ignored and setLogEnabled must be called directly.
     */
    public static void initWithLogging(Context context, boolean enabled) {
        if (!initialized) {
            initialized = true;
            appContext = context;
            adManager = new AdManager(context, false);
            setLogEnabled(enabled);
        }
    }
    private static void installUncaughtHandler() {
        Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (!isGmsCrash(thread, ex)) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }
    /**
     * Matches only when the top stack frame mentions com.google.android.gms and the message
     * contains "Results have already been set"; a null throwable, an empty stack trace or a thread
     * whose id is 1 never matches.
     */
    private static boolean isGmsCrash(Thread thread, Throwable ex) {
        if (ex == null || thread.getId() == 1 || ex.getStackTrace() == null
                || ex.getStackTrace().length <= 0) {
            return false;
        }
        String topStack = ex.getStackTrace()[0].toString();
        String message = ex.getMessage();
        if (topStack.contains("com.google.android.gms")
                && message.contains("Results have already been set")) {
            return true;
        }
        return false;
    }

    /**
     * Load a banner ad.
     * @param adRequestSetting
     * @param listener
     */
    public static void loadBannerAd(AdParams.AdRequestSetting adRequestSetting, AdCallbackTypes.BannerAdListener listener) {
        // appContext serves as the init marker: each init path sets it, so before init the
        // listener gets 1019 and adManager is never touched.
        if (appContext == null) {
            AdCallbacks.notifyError(listener, "SolarADAgent didn't init yet.", 1019);
            return;
        }
        try {
            if (adRequestSetting == null) {
                AdCallbacks.notifyError(listener, "load banner ad adRequestSetting is null", 1010);
                return;
            }
            String[] slots;
            // The slots come from AdConfig.bannerSlots for this oid when an entry exists, else
            // from the defaults, and START_INDEX 0 is passed as the starting index.
            if (AdConfig.bannerSlots != null && AdConfig.bannerSlots.containsKey(adRequestSetting.getOid())) {
                slots = AdConfig.bannerSlots.get(adRequestSetting.getOid());
            } else {
                slots = AdDefaults.DEFAULT_BANNER_SLOTS;
            }
            adManager.loadBanner(slots, START_INDEX, adRequestSetting, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("loadBannerAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyError(listener, "loadBannerAd crash, " + ExceptionUtils.getStackTraceString(e), 1007);
        }
    }

    /**
     * Load a ad.
     * @param adRequestSetting
     * @param listener
     */
    public static void loadAd(AdParams.AdRequestSetting adRequestSetting, AdCallbackTypes.AdLoadListener listener) {
        if (appContext == null) {
            AdCallbacks.notifyError(listener, "SolarADAgent didn't init yet.", 1019);
            return;
        }
        // Codes: 1019 before init, 1010 for a null request, 1007 when AdManager throws; only the
        // crash is also sent to AdEventLogger.logException.
        try {
            if (adRequestSetting == null) {
                AdCallbacks.notifyError(listener, "load ad adRequestSetting is null", 1010);
                return;
            }
            if (DebugLog.isEnabled()) {
                DebugLog.log("oid is " + adRequestSetting.getOid());
            }
            adManager.loadAd(adRequestSetting, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("loadAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyError(listener, "loadAd crash, " + ExceptionUtils.getStackTraceString(e), 1007);
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Load a ad list.
     * @param adRequestSetting
     * @param listener
     */
    public static void loadAdList(AdParams.AdRequestSetting adRequestSetting, AdCallbackTypes.AdListCallback listener) {
        // Same shape as loadAd but with the list codes: 1011 for a null request and 1008 for a
        // crash.
        if (appContext == null) {
            AdCallbacks.notifyError(listener, "Koala SDK didn't init yet.", 1019);
            return;
        }
        try {
            if (adRequestSetting == null) {
                AdCallbacks.notifyError(listener, "load ad list adRequestSetting is null", 1011);
                return;
            }
            adManager.loadAdList(adRequestSetting, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("loadAdList crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyError(listener, "loadAdList crash, " + ExceptionUtils.getStackTraceString(e), 1008);
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Differs from loadAdList only in calling AdManager.loadAdListCached; the codes and messages
     * are the same, including the "loadAdList crash" text.
     */
    public static void loadAdListCached(AdParams.AdRequestSetting adRequestSetting, AdCallbackTypes.AdListCallback listener) {
        if (appContext == null) {
            AdCallbacks.notifyError(listener, "Koala SDK didn't init yet.", 1019);
            return;
        }
        try {
            if (adRequestSetting == null) {
                AdCallbacks.notifyError(listener, "load ad list adRequestSetting is null", 1011);
                return;
            }
            adManager.loadAdListCached(adRequestSetting, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("loadAdList crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyError(listener, "loadAdList crash, " + ExceptionUtils.getStackTraceString(e), 1008);
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Load a interstitial ad.
     * @param adRequestSetting
     * @param listener
     */
    public static void loadInterstitialAd(AdParams.AdRequestSetting adRequestSetting, AdCallbackTypes.AdLoadListener listener) {
        if (appContext == null) {
            AdCallbacks.notifyError(listener, "Koala SDK didn't init yet.", 1019);
            return;
        }
        try {
            if (adRequestSetting == null) {
                AdCallbacks.notifyError(listener, "load interstitial ad adRequestSetting is null", 1012);
                return;
            }
            // Interstitial slots come from AdServerConfig, with no per-oid choice as banners have;
            // the codes are 1012 for a null request and 1009 for a crash.
            adManager.loadInterstitial(AdServerConfig.getInterstitialSlots(), START_INDEX, adRequestSetting, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("loadInterstitialAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyError(listener, "loadInterstitialAd crash" + ExceptionUtils.getStackTraceString(e), 1009);
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * open a native ad.
     * @param nativeAd
     */
    public static void openNativeAd(AdData nativeAd, AdCallbackTypes.AdOpenListener listener) {
        // Each failure, including a call before init and a null ad, goes to
        // AdCallbacks.notifyOpened with the reason as its text; there is no error code.
        if (appContext == null) {
            AdCallbacks.notifyOpened(listener, "Koala SDK didn't init yet.");
            return;
        }
        try {
            if (nativeAd == null) {
                AdCallbacks.notifyOpened(listener, "nativeAd is null");
                return;
            }
            adManager.openNativeAd(nativeAd, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("openInterstitialAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyOpened(listener, "openInterstitialAd failed");
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Destroy an interstitial ad.
     * @param nativeAd
     */
    public static void destroyInterstitialAd(AdData nativeAd) {
        // There is no init check: before init adManager is null, and the resulting
        // NullPointerException is caught and only logged.
        if (nativeAd == null) {
            return;
        }
        try {
            adManager.destroyInterstitial(nativeAd);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("destroyInterstitialAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * register a view for ad click event.
     * @param nativeAd
     * @param view
     */
    public static void registerNativeAdView(AdData nativeAd, View view, AdCallbackTypes.InteractionListener listener) {
        // With a null ad or view this returns early; a listener is sent the event first.
        try {
            if (nativeAd == null || view == null) {
                if (listener == null) {
                    return;
                }
                AdCallbacks.notifyEvent(listener, "nativeAd or view is null");
                return;
            }
            adManager.registerNativeAdView(nativeAd, view, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("registerNativeAdView crash, " + ExceptionUtils.getStackTraceString(e));
            }
            // A crash is sent to the listener as an event text, not as an error.
            AdCallbacks.notifyEvent(listener, "registerNativeAdView crash");
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Only the ad and the view are checked here; clickables is passed on unchecked.
     */
    public static void registerNativeAdViewWithClickables(AdData nativeAd, View view, AdCallbackTypes.InteractionListener listener, List<View> clickables) {
        try {
            if (nativeAd == null || view == null) {
                if (listener == null) {
                    return;
                }
                AdCallbacks.notifyEvent(listener, "nativeAd or view is null");
                return;
            }
            adManager.registerNativeAdViewWithClickables(nativeAd, view, listener, clickables);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("registerNativeAdView crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyEvent(listener, "registerNativeAdView crash");
            AdEventLogger.logException(appContext, e);
        }
    }


    /**
     * un register a view for ad click event.
     * @param nativeAd
     */
    public static void unregisterNativeAdView(AdData nativeAd) {
        // A null ad returns before adManager is touched; failures after that are only logged, with
        // no listener to tell.
        if (nativeAd == null) {
            return;
        }
        try {
            adManager.unregisterNativeAdView(nativeAd);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("unregisterNativeAdView crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * open a ad.
     * @param ad
     */
    public static void openAd(AdData ad, AdCallbackTypes.AdOpenListener listener) {
        // Same checks as openNativeAd, but a crash passes the full stack trace to the listener as
        // its text.
        if (appContext == null) {
            AdCallbacks.notifyOpened(listener, "Koala SDK didn't init yet.");
            return;
        }
        try {
            if (ad == null) {
                AdCallbacks.notifyOpened(listener, "nativeAd is null");
                return;
            }
            adManager.openAd(ad, listener);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("openAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdCallbacks.notifyOpened(listener, ExceptionUtils.getStackTraceString(e));
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * show a ad.
     * @param ad
     */
    public static void showAd(AdData ad) {
        // A null ad is ignored, and an exception from AdManager is only logged.
        if (ad == null) {
            return;
        }
        try {
            adManager.showAd(ad);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("showAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Show a image.
     * @param ad
     */
    public static void showAdImage(AdData ad) {
        // A null ad is ignored, and an exception from AdManager is only logged.
        if (ad == null) {
            return;
        }
        try {
            adManager.showAdImage(ad);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("showAdImage crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Destroy the specified native ad.
     */
    public static void destroyNativeAd(AdData ad) {
        // Unlike its neighbours, this passes a null ad on to AdManager and has no init check; any
        // exception is only logged.
        try {
            adManager.destroyNativeAd(ad);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("destroyNativeAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * Cancel ad preload.
     */
    public static void cancelAdPreload(AdData ad) {
        // A null ad is ignored, and an exception from AdManager is only logged.
        if (ad == null) {
            return;
        }
        try {
            adManager.cancelAdPreload(ad);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("cancelAdPreload crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    public static void appLaunch(String oid) {
        try {
            // Pending launch events are sent only when getLaunchMode() returns 1 and the oid has
            // queued events. Example: with {"x": ["a", "b"]}, appLaunch("x") reports "a" then "b"
            // and removes "x", so a second appLaunch("x") reports nothing.
            if (AdServerConfig.getLaunchMode() == 1 && AdStats.pendingLaunchEvents.containsKey(oid)) {
                // This blocks the calling thread for 200 ms before any report is sent.
                Thread.sleep(200);
                ArrayList<String> events = AdStats.pendingLaunchEvents.get(oid);
                for (String evt : events) {
                    AdNetworkUtils.reportLaunch(appContext, oid, evt);
                }
                // If a report throws, this removal is skipped and the events stay queued for the
                // next appLaunch with the same oid.
                AdStats.pendingLaunchEvents.remove(oid);
            }
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("appLaunch crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
        // This runs outside the try, so it happens whether or not the pending reports succeeded,
        // and an exception from it reaches the caller.
        adManager.appLaunch(oid);
    }

    public static void getAdByGpKeyword(String keyword, int adCount) {
        // A null or empty keyword returns at once; adCount is forwarded unchecked.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        try {
            adManager.getAdByGpKeyword(keyword, adCount);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("getAdByGpKeyword crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    public static void preloadNativeAd(AdData ad) {
        // There is no init check or catch, so any exception reaches the caller, including the one
        // from calling before init.
        adManager.preloadNativeAd(ad);
    }

    public static void reportKeyword(String keyword) {
        // There is no init check or catch, so any exception reaches the caller.
        adManager.reportKeyword(keyword);
    }

    public static void attachContext(Context context) {
        // There is no init check or catch, so any exception reaches the caller.
        adManager.attachContext(context);
    }

    public static void reportAdClick(String oid) {
        // An empty oid sends nothing; otherwise an "ad_click" event is logged with "0" in the
        // field after the oid and no extras.
        if (TextUtils.isEmpty(oid)) {
            return;
        }
        AdEventLogger.logEvent(appContext, "ad_click", oid, "0", "click", null);
    }

    public static void reportAdShow(String oid) {
        // An empty oid sends nothing; otherwise an "ad_show" event is logged with "0" in the field
        // after the oid and no extras.
        if (TextUtils.isEmpty(oid)) {
            return;
        }
        AdEventLogger.logEvent(appContext, "ad_show", oid, "0", "show", null);
    }

    public static void reportAdClickWithStrategy(String oid, String strategy) {
        // Both values must be non-empty; the strategy travels in the params under "strategy", the
        // same key that parseAd puts in PubNative ad extras.
        if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(strategy)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("strategy", strategy);
        AdEventLogger.logEvent(appContext, "ad_click", oid, "0", "click", params);
    }

    public static void reportAdShowWithStrategy(String oid, String strategy) {
        // Both values must be non-empty; the show event uses the same "strategy" param as the
        // click report.
        if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(strategy)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("strategy", strategy);
        AdEventLogger.logEvent(appContext, "ad_show", oid, "0", "show", params);
    }

    public static void cancelKeywordAd() {
        // There is no init check, but the try means a call before init is only logged.
        try {
            adManager.cancelKeywordAd();
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("cancelKeywordAd crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     *  获取广告 Sdk 版本号.
     */
    public static String getSdkVersion() {
        return AdNetworkUtils.getSdkVersion();
    }

    /**
     * Set logging is enabled.
     * @param enabled
     */
    public static void setLogEnabled(boolean enabled) {
        // Stores the flag in two places, SettingsManager index 0 and AdDefaults.logEnabled;
        // neither needs init, so this can run before init.
        SettingsManager.setFlag(enabled, 0);
        AdDefaults.logEnabled = enabled;
    }

    /**
     * report user info
     * @param info
     */
    public static void reportUserInfo(final Map<String, String> info) {
        // A copy of the caller's map gets "aid" and "gaid" added later on the main handler, so
        // the caller's map, modifiable or not, is left as it is.
        if (info == null) {
            return;
        }
        // The try covers only the posting; an exception thrown later inside run is not caught
        // here.
        try {
            MainHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // aid and gaid are read when the task runs, and they overwrite any entries
                    // with the same keys taken from info.
                    Map<String, String> params = new HashMap<String, String>(info);
                    params.put("aid", AdNetworkUtils.getAid(appContext));
                    params.put("gaid", AdNetworkUtils.getGaid(appContext));
                    AdEventLogger.logEvent(appContext, "ad_userinfo", "", "", "userinfo", params);
                }
            });
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("reportUserInfo crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }

    /**
     * report user location
     * @param longitude
     * @param latitude
     */
    public static void reportLocation(final String longitude, final String latitude) {
        // Null coordinates are stored as null values. As in reportUserInfo, the try covers only
        // the posting and not the work done later in run.
        try {
            MainHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("longitude", longitude);
                    params.put("latitude", latitude);
                    params.put("aid", AdNetworkUtils.getAid(appContext));
                    params.put("gaid", AdNetworkUtils.getGaid(appContext));
                    AdEventLogger.logEvent(appContext, "ad_location", "", "", "user_loc", params);
                }
            });
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("reportUserInfo crash, " + ExceptionUtils.getStackTraceString(e));
            }
            AdEventLogger.logException(appContext, e);
        }
    }
}
