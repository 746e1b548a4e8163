/*
 * Mutable value object for one loaded ad, filled in by the loader that builds it and read by
 * AdManager's callers. AdManager.loaderByAd uses it as a HashMap key, and it does not override
 * equals or hashCode, so lookups match by identity. The same instance must therefore be passed
 * back to show, open, register or destroy the ad; a copy would be routed to the racing loader.
 */
package com.ixvonix.lib;

import com.facebook.ads.NativeAd;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * One loaded ad as the loaders hand it on, whichever network it came from. Pairs of names that
 * the loaders use for the same thing write one field: setParameters / setExtras, setCreatives /
 * setImages, setProvider / setAdType.
 */
public class AdData {

    private String title;
    private String description;
    private String iconUrl;
    private String callToAction;
    private String oid;
    private String adId;
    private String adUrl;
    private String rating;
    /**
     * Both setAdType and setProvider write this one field, so whichever is called last wins.
     */
    private String adType;
    private String placement;
    private String adChoicesLinkUrl;
    private NativeAd nativeAd;
    private NativeAd.Image adChoicesIcon;
    /**
     * Written by setImages and by setCreatives; a later call to either replaces the map instead of
     * merging with it.
     */
    private Map<String, String> images;
    /**
     * Written by setExtras and by setParameters; getExtra turns it into JSON text.
     */
    private Map<String, String> extras;
    private List<String> impressionUrls;
    private List<String> clickUrls;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getAdId() {
        return adId;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setProvider(String provider) {
        this.adType = provider;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setAdChoicesLinkUrl(String adChoicesLinkUrl) {
        this.adChoicesLinkUrl = adChoicesLinkUrl;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setAdChoicesIcon(NativeAd.Image adChoicesIcon) {
        this.adChoicesIcon = adChoicesIcon;
    }

    public Map<String, String> getImages() {
        return images;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes to that map show through
     * getImages.
     */
    public void setImages(Map<String, String> images) {
        this.images = images;
    }

    public void setCreatives(Map<String, String> creatives) {
        this.images = creatives;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setParameters(Map<String, String> parameters) {
        this.extras = parameters;
    }

    /** The extras as one JSON text, or null when there are none. */
    public String getExtra() {
        // For example, extras {k=v} gives the text {"k":"v"}. A null map and an empty map both
        // give null, so callers cannot tell the two apart.
        return extras == null || extras.isEmpty() ? null : new JSONObject(extras).toString();
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public void setImpressionUrls(List<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public void setClickUrls(List<String> clickUrls) {
        this.clickUrls = clickUrls;
    }
}
