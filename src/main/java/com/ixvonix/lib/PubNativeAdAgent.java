/*
 * Fetches native ads from the PubNative native API and connects them to views. loadAd and
 * loadAdList resolve an app token and a zone id, preferring per-oid AdConfig entries over the
 * request. They then call requestAds, which builds the query on the work handler, parses the JSON
 * into AdData and reports through a RequestCallback. Registering a view logs a show and sets click
 * listeners on the UI handler; a click opens the ad through its AdHandler and fires its click
 * beacons on the click handler. registeredViews and registeredClickables keep what releaseAd or
 * destroyAd must unset, and adHandlers keeps one AdHandler per ad.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubNativeAdAgent implements AdLoader {
    private static final String NATIVE_API_URL = "https://api.pubnative.net/api/v3/native";
    private static final int DEFAULT_AD_COUNT = 1;
    private static final String PLATFORM_ANDROID = "android";
    private static final String AD_MEDIUM = "m";
    private static final String STATUS_OK = "ok";

    private Context context;
    /**
     * The ad whose handler was created most recently; getHandler cancels that ad's handler
     * whenever a different ad asks for one.
     */
    private AdData currentAd = null;
    /**
     * An entry leaves only through releaseAd or destroyAd, which also clear the view's
     * click listener.
     */
    private final Map<AdData, View> registeredViews = new HashMap<>();
    /**
     * The clickables given with a view; releaseAd and destroyAd clear their click listeners too.
     */
    private final Map<AdData, List<View>> registeredClickables = new HashMap<>();

    /**
     * One AdHandler per ad, created on first use by getHandler; no method in this class removes an
     * entry, so handlers stay after releaseAd or destroyAd.
     */
    Map<AdData, AdHandler> adHandlers = new HashMap<AdData, AdHandler>();

    public PubNativeAdAgent(Context context) {
        this.context = context;
    }

    /**
     * When a different ad asks than currentAd, the current ad's handler is cancelled first, even
     * if the asking ad already has a handler; currentAd moves only when a new handler is made.
     * Example: show A (handler made, current A), show B (A cancelled, B made, current B), click A
     * (B cancelled, A's existing handler returned, current stays B), so every later call for A
     * cancels B's handler again.
     */
    AdHandler getHandler(AdData adData) {
        if (currentAd != null && currentAd != adData) {
            if (adHandlers.get(currentAd) != null) {
                adHandlers.get(currentAd).cancel("cancel last ad in back");
            }
        }
        AdHandler adHandler;
        if (adHandlers.get(adData) != null) {
            adHandler = adHandlers.get(adData);
        } else {
            currentAd = adData;
            adHandler = new AdHandler();
            adHandlers.put(adData, adHandler);
        }
        return adHandler;
    }

    @Override
    public void loadAd(AdParams.AdRequestSetting request, final AdCallbackTypes.AdLoadListener listener) {
        final String oid = request.getOid();

        String appToken;
        if (AdConfig.appTokens != null && AdConfig.appTokens.containsKey(oid)) {
            appToken = AdConfig.appTokens.get(oid);
        } else {
            if (!TextUtils.isEmpty(request.getAppToken())) {
                appToken = request.getAppToken();
            } else {
                AdCallbacks.notifyError(listener, "PubNative native ad load failed without app token.", 1001);
                return;
            }
        }

        String zoneId;
        if (AdConfig.zoneIds != null && AdConfig.zoneIds.containsKey(oid)) {
            zoneId = AdConfig.zoneIds.get(oid);
        } else {
            if (!TextUtils.isEmpty(request.getZoneId())) {
                zoneId = request.getZoneId();
            } else {
                AdCallbacks.notifyError(listener, "PubNative native ad load failed without zone id.", 1001);
                return;
            }
        }

        if (DebugLog.isEnabled()) {
            DebugLog.log("oid is " + oid + ", PubNative app token is " + appToken + ", zone id is " + zoneId);
        }

        // Always asks for one ad. onSuccess takes the first element, and requestAds calls
        // onSuccess only with a non-null, non-empty list; every failure reason and code from
        // requestAds is replaced by a fixed message with 1001.
        requestAds(oid, appToken, zoneId, DEFAULT_AD_COUNT, new AdCallbackTypes.RequestCallback() {
            @Override
            public void onSuccess(String desc, List<AdData> result) {
                AdData ad = result.get(0);
                AdCallbacks.notifyAdLoaded(listener, ad);
            }

            @Override
            public void onFailure(String reason, int errorCode) {
                AdCallbacks.notifyError(listener, "PubNative native ad load failed.", 1001);
            }
        });
    }

    @Override
    public void loadAdList(AdParams.AdRequestSetting request, final AdCallbackTypes.AdListCallback listener) {
        final String oid = request.getOid();

        String appToken;
        if (AdConfig.appTokens != null && AdConfig.appTokens.containsKey(oid)) {
            appToken = AdConfig.appTokens.get(oid);
        } else {
            if (!TextUtils.isEmpty(request.getAppToken())) {
                appToken = request.getAppToken();
            } else {
                ListenerUtils.notifyAdListError(listener, "PubNative native ad list load failed without app token.", 1001);
                return;
            }
        }
        String zoneId;
        if (AdConfig.zoneIds != null && AdConfig.zoneIds.containsKey(oid)) {
            zoneId = AdConfig.zoneIds.get(oid);
        } else {
            if (!TextUtils.isEmpty(request.getZoneId())) {
                zoneId = request.getZoneId();
            } else {
                ListenerUtils.notifyAdListError(listener, "PubNative native ad list load failed without zone id.", 1001);
                return;
            }
        }

        // A non-positive count falls back to one ad: a count of 0 or -2 requests 1, while 3
        // requests 3.
        requestAds(oid, appToken, zoneId, request.getAdCount() > 0 ? request.getAdCount() : DEFAULT_AD_COUNT, new AdCallbackTypes.RequestCallback() {
            @Override
            public void onSuccess(String desc, List<AdData> result) {
                ListenerUtils.notifyAdList(listener, result);
            }

            @Override
            public void onFailure(String reason, int errorCode) {
                ListenerUtils.notifyAdListError(listener, "PubNative native ad list load failed.", 1001);
            }
        });
    }

    /**
     * Does nothing for this network.
     */
    @Override
    public void onAdCached(AdData ad) {

    }

    /**
     * Registering counts as a show: showAd runs at once on the calling thread, logging "ad_show"
     * and creating the ad's handler. The click listener is set later through the UI handler,
     * because Android views must be changed on the UI thread.
     */
    @Override
    public void registerAdView(final AdData ad, final View view, final AdCallbackTypes.InteractionListener listener) {
        if (ad == null || view == null) {
            return;
        }
        showAd(ad);
        registeredViews.put(ad, view);
        MainHandler.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Each click notifies the listener, opens the ad through getHandler (which may
                // cancel another ad's handler) and then calls fireClickUrls once open has
                // returned.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdCallbacks.notifyEvent(listener, "PubNative ad clicked >" + ad.getTitle());
                        getHandler(ad).open(context, ad, new AdCallbackTypes.AdOpenListener() {
                            @Override
                            public void onOpened(String desc) {
                                AdCallbacks.notifyOpened(listener, "PubNative ad opened >" + ad.getTitle());
                            }

                            // Closing is not forwarded to the listener.
                            @Override
                            public void onClosed(String reason) {
                            }
                        });
                        // fire click urls
                        fireClickUrls(ad);
                    }
                });
            }
        });
    }

    /**
     * Works like the three-argument form, but the listener goes on each view in clickables and not
     * on view itself. view is still stored so that releaseAd and destroyAd clear its listener as
     * well.
     */
    @Override
    public void registerAdView(final AdData ad, final View view, final AdCallbackTypes.InteractionListener listener, final List<View> clickables) {
        if (ad == null || view == null) {
            return;
        }
        showAd(ad);
        registeredViews.put(ad, view);
        registeredClickables.put(ad, clickables);
        MainHandler.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // One listener instance is shared by all clickables, so a click on any of them
                // does the same open and beacon work.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdCallbacks.notifyEvent(listener, "PubNative ad clicked >" + ad.getTitle());
                        getHandler(ad).open(context, ad, new AdCallbackTypes.AdOpenListener() {
                            @Override
                            public void onOpened(String desc) {
                                AdCallbacks.notifyOpened(listener, "PubNative ad opened >" + ad.getTitle());
                            }

                            @Override
                            public void onClosed(String reason) {
                            }
                        });
                        // fire click urls
                        fireClickUrls(ad);
                    }
                };
                for (View clickable : clickables) {
                    clickable.setOnClickListener(clickListener);
                }
            }
        });
    }

    /**
     * Each call logs another "ad_show", so registering a view and also calling showAd for the same
     * ad logs two shows. The network type is written into the ad's own extras map and stays there
     * after this call.
     */
    @Override
    public void showAd(final AdData ad) {
        getHandler(ad).show(context, ad);

        Map<String, String> extras = ad.getExtras();
        extras.put("network", AdNetworkUtils.getNetworkType(context));
        AdEventLogger.logEvent(context, "ad_show", ad.getAdId(), ad.getOid(), "show", ad.getExtras());
    }

    /**
     * Does nothing for this network.
     */
    @Override
    public void showAdImage(AdData ad) {

    }

    /**
     * Undoes both kinds of registration: it clears the listener on the stored view and on each
     * stored clickable and drops both entries. An ad that was never registered changes nothing,
     * and its AdHandler stays in adHandlers.
     */
    @Override
    public void releaseAd(AdData ad) {
        if (ad != null && registeredViews != null && registeredViews.get(ad) != null) {
            registeredViews.get(ad).setOnClickListener(null);
            registeredViews.remove(ad);
        }
        if (ad != null && registeredClickables.get(ad) != null) {
            for (View clickable : registeredClickables.remove(ad)) {
                clickable.setOnClickListener(null);
            }
        }
    }

    /**
     * Opens through the same per-ad handler that a click uses, but passes the caller's listener so
     * the caller gets the open callbacks directly.
     */
    @Override
    public void onAdExpanded(AdData ad, AdCallbackTypes.AdOpenListener listener) {
        getHandler(ad).open(context, ad, listener);
    }

    /**
     * synchronized covers only the post. The query, the HTTP call and the parsing run later on the
     * work handler, and the callback methods run on that work thread too.
     */
    public synchronized void requestAds(final String adConfigOid, final String appToken, final String zoneId, final int adCount, final AdCallbackTypes.RequestCallback callback) {
        MainHandler.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                String deviceModel = AdNetworkUtils.getDeviceModel();
                String osver = AdNetworkUtils.getOsVersion(context);
                // dnt is fixed at "1" rather than read from the device.
                String dnt = "1";
                String gaid = AdNetworkUtils.getGaid(context);
                // With adCount 2 the string ends in "&adcount=2"; os is fixed to "android" and al
                // to "m", and the other values are read fresh for each request.
                String params = "apptoken=" + appToken + "&os=" + PLATFORM_ANDROID
                        + "&devicemodel=" + deviceModel
                        + "&osver=" + osver
                        + "&dnt=" + dnt
                        + "&zoneid=" + zoneId
                        + "&al=" + AD_MEDIUM
                        + "&gid=" + gaid
                        + "&adcount=" + adCount;
                String response = AdHttpUtils.request(NATIVE_API_URL, params);
                try {
                    // A response that is not a JSON object throws here and lands in the catch,
                    // which reports the same 1001 failure as the other paths.
                    JSONObject jsonResponse = new JSONObject(response);
                    // getStatus uses optString, so a missing status gives an empty string, which
                    // never equals "ok" and counts as failure.
                    if (STATUS_OK.equals(getStatus(jsonResponse))) {
                        ArrayList<AdData> adList = parseAds(adConfigOid, jsonResponse);
                        // A null list (parse error) and an empty list (no readable ad) both end as
                        // failure.
                        if (adList != null && adList.size() > 0) {
                            // request pubnative native ad succeed
                            callback.onSuccess("request PubNative native ad succeed", adList);
                        } else {
                            // request pubnative native ad failed
                            callback.onFailure("request PubNative native ad failed", 1001);
                        }
                    } else {
                        // request pubnative native ad failed
                        callback.onFailure("request PubNative native ad failed", 1001);
                    }
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.error(ExceptionUtils.getStackTraceString(e));
                    }
                    // request pubnative native ad failed
                    callback.onFailure("request PubNative native ad failed", 1001);
                }
            }
        });
    }

    private String getStatus(JSONObject response) {
        return response.optString("status");
    }

    /**
     * Returns null if "ads" is missing (the null array throws) or an element is not an object.
     * Ads that parseAd could not read are left out. An empty array, or one with no readable ad,
     * gives an empty list, which requestAds reports as failure.
     */
    private ArrayList<AdData> parseAds(String adConfigOid, JSONObject jsonResponse) {
        ArrayList<AdData> list;
        try {
            list = new ArrayList<>();
            JSONArray adArray = jsonResponse.optJSONArray("ads");
            for (int i = 0; i < adArray.length(); i++) {
                JSONObject obj = adArray.getJSONObject(i);
                AdData ad = parseAd(adConfigOid, obj);
                if (ad != null) {
                    list.add(ad);
                }
            }
        } catch (Exception e) {
            list = null;
            if (DebugLog.isEnabled()) {
                DebugLog.error(ExceptionUtils.getStackTraceString(e));
            }
        }
        return list;
    }

    /**
     * Any exception discards the whole ad and returns null. This happens with a missing "assets"
     * or "beacons" array, or with a recognised asset or beacon type that has no "data" object.
     * Unknown types are skipped, and empty strings leave the matching field unset.
     */
    private AdData parseAd(String adConfigOid, JSONObject response) {
        AdData ad;
        try {
            ad = new AdData();
            String link = response.optString("link");
            if (!TextUtils.isEmpty(link)) {
                ad.setAdUrl(link);
            }
            JSONArray assets = response.optJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                JSONObject obj = assets.getJSONObject(i);
                String type = obj.optString("type");
                JSONObject data = obj.optJSONObject("data");
                // A later asset of the same type overwrites an earlier one; each banner replaces
                // the whole images map, so with two banners only the second URL remains under
                // "1200x628".
                if ("icon".equals(type)) {
                    String url = data.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        ad.setIconUrl(url);
                    }
                } else if ("banner".equals(type)) {
                    String url = data.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        Map<String, String> images = new HashMap<String, String>();
                        images.put(AdConstants.BANNER_SIZE_1200X628, url);
                        ad.setImages(images);
                    }
                } else if ("title".equals(type)) {
                    String title = data.optString("text");
                    if (!TextUtils.isEmpty(title)) {
                        ad.setTitle(title);
                    }
                } else if ("description".equals(type)) {
                    String description = data.optString("text");
                    if (!TextUtils.isEmpty(description)) {
                        ad.setDescription(description);
                    }
                } else if ("rating".equals(type)) {
                    // The rating is kept as text; optString turns a JSON number such as 4.5 into
                    // "4.5".
                    String rating = data.optString("number");
                    if (!TextUtils.isEmpty(rating)) {
                        ad.setRating(rating);
                    }
                } else if ("cta".equals(type)) {
                    String cta = data.optString("text");
                    if (!TextUtils.isEmpty(cta)) {
                        ad.setCallToAction(cta);
                    }
                }
            }
            // Impression and click URLs are collected in order, and both lists are set even when
            // empty, so a parsed ad's getClickUrls is never null.
            JSONArray beacons = response.optJSONArray("beacons");
            List<String> impressionUrls = new ArrayList<String>();
            List<String> clickUrls = new ArrayList<String>();
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject obj = beacons.getJSONObject(i);
                String type = obj.optString("type");
                JSONObject data = obj.optJSONObject("data");
                if ("impression".equals(type)) {
                    String url = data.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        impressionUrls.add(url);
                    }
                } else if ("click".equals(type)) {
                    String url = data.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        clickUrls.add(url);
                    }
                }
            }
            ad.setImpressionUrls(impressionUrls);
            ad.setClickUrls(clickUrls);
            ad.setOid(adConfigOid);
            // The "strategy" extra uses the same key that SolarAdAgent's strategy reports send,
            // and the placement is fixed to "DEFAULT" for every PubNative ad.
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("strategy", AdConstants.NETWORK_PUBNATIVE);
            ad.setAdType(AdConstants.NETWORK_PUBNATIVE);
            ad.setExtras(extras);
            ad.setPlacement("DEFAULT");
            if (DebugLog.isEnabled()) {
                String logInfo = "";
                logInfo += "title > " + ad.getTitle();
                logInfo += "\ndescription > " + ad.getDescription();
                logInfo += "\ncallToAction > " + ad.getCallToAction();
                logInfo += "\nrate > " + ad.getRating();
                logInfo += "\nicon > " + ad.getIconUrl();
                logInfo += "\ncreative > " + ad.getImages().get(AdConstants.BANNER_SIZE_1200X628);
                logInfo += "\nimpressionUrls > " + ad.getImpressionUrls().toString();
                logInfo += "\nadUrl > " + ad.getAdUrl();
                DebugLog.log(logInfo);
            }
        } catch (Exception e) {
            ad = null;
            if (DebugLog.isEnabled()) {
                DebugLog.error(ExceptionUtils.getStackTraceString(e));
            }
        }
        return ad;
    }

    /**
     * Each click URL is posted as its own task on the click handler, so one failing request does
     * not stop the others and none of them runs on the UI thread. Each request gets a fresh
     * visited set, the user agent and the current time. A null list returns at once, and an empty
     * list posts nothing.
     */
    private void fireClickUrls(AdData ad) {
        if (ad.getClickUrls() == null) {
            return;
        }
        List<String> clickUrls = ad.getClickUrls();
        for (final String url : clickUrls) {
            MainHandler.getClickHandler().post(new Runnable() {
                @Override
                public void run() {
                    // access click url
                    try {
                        HashSet<String> visitedUrls = new HashSet<>();
                        String userAgent = AdNetworkUtils.getUserAgent(context);
                        AdNetworkUtils.requestUrl(url, false, null, visitedUrls, null, System.currentTimeMillis(), 0, userAgent);
                    } catch (Exception e) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.log("access pubnative click url failed, exception is " + ExceptionUtils.getStackTraceString(e));
                        }
                    }
                }
            });
        }
    }

    /**
     * Does the same as releaseAd: it clears the listeners on the view and the clickables and drops
     * both entries, leaving the AdHandler in place.
     */
    @Override
    public void destroyAd(AdData ad) {
        if (ad != null && registeredViews != null && registeredViews.get(ad) != null) {
            registeredViews.get(ad).setOnClickListener(null);
            registeredViews.remove(ad);
        }
        if (ad != null && registeredClickables.get(ad) != null) {
            for (View clickable : registeredClickables.remove(ad)) {
                clickable.setOnClickListener(null);
            }
        }
    }
}
