/*
 * Shared string constants for the ad code: banner and icon size keys, short network codes and
 * lower-case tags, two keyword names, width labels and an empty string. PubNativeAdAgent keys each
 * banner URL under BANNER_SIZE_1200X628 and marks its ads with NETWORK_PUBNATIVE, as both the ad
 * type and the "strategy" extra.
 */
package com.ixvonix.lib;

public class AdConstants {

    public static final String BANNER_SIZE_1200X628 = "1200x628";
    public static final String BANNER_SIZE_320X50 = "320x50";
    public static final String ICON_SIZE_100X100 = "100x100";
    public static final String NETWORK_ADMOB     = "AM";
    public static final String NETWORK_FACEBOOK  = "FB";
    public static final String NETWORK_PUBNATIVE = "PN";
    public static final String NETWORK_FACEBOOK_PUBNATIVE = "FB_PN";
    public static final String NETWORK_XIAOMI = "XM";
    public static final String TAG_ADMOB = "am";
    public static final String TAG_FACEBOOK = "fb";
    public static final String HOME_PAGE_KEY = "lt_kw_home_page";
    public static final String KAPPI_KEY = "kw_kappi";
    public static final String SIZE_W50 = "w50";
    public static final String SIZE_W100 = "w100";
    public static final String SIZE_W200 = "w200";
    public static final String EMPTY = "";

}
