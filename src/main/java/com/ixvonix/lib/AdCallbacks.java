/*
 * Forwards each ad event to a listener only when that listener is not null, so loaders and
 * AdManager can pass along whatever listener a caller gave, including none. Each alias method
 * delegates to one body, so a change to that body covers both names. The AdListCallback form of
 * notifyError hands off to ListenerUtils instead of checking here.
 */
package com.ixvonix.lib;

import com.google.android.gms.ads.AdView;

/**
 * Null-safe calls into the ad listeners. Pairs of names for the same call: notifyLoaded /
 * notifyAdLoaded, notifyFailed / notifyError, notifyClicked / notifyEvent.
 */
public class AdCallbacks {

    public static void notifyLoaded(AdCallbackTypes.AdLoadListener listener, AdData ad) {
        if (listener != null) {
            listener.onLoaded(ad);
        }
    }

    public static void notifyAdLoaded(AdCallbackTypes.AdLoadListener listener, AdData ad) {
        notifyLoaded(listener, ad);
    }

    public static void notifyFailed(AdCallbackTypes.AdLoadListener listener, String error, int code) {
        if (listener != null) {
            listener.onFailed(error, code);
        }
    }

    public static void notifyError(AdCallbackTypes.AdLoadListener listener, String error, int code) {
        notifyFailed(listener, error, code);
    }

    public static void notifyError(AdCallbackTypes.AdListCallback listener, String error, int code) {
        ListenerUtils.notifyAdListError(listener, error, code);
    }

    /**
     * AdManager.loadBanner reaches this overload with its 1001 error once every banner slot has
     * been tried.
     */
    public static void notifyError(AdCallbackTypes.BannerAdListener listener, String error, int code) {
        if (listener != null) {
            listener.onFailed(error, code);
        }
    }

    public static void notifyClicked(AdCallbackTypes.InteractionListener listener, String desc) {
        if (listener != null) {
            listener.onClicked(desc);
        }
    }

    public static void notifyEvent(AdCallbackTypes.InteractionListener listener, String desc) {
        notifyClicked(listener, desc);
    }

    public static void notifyOpened(AdCallbackTypes.InteractionListener listener, String desc) {
        if (listener != null) {
            listener.onOpened(desc);
        }
    }

    /**
     * Overloads the InteractionListener version, so a bare null argument would be ambiguous
     * between the two; callers pass a typed variable.
     */
    public static void notifyOpened(AdCallbackTypes.AdOpenListener listener, String desc) {
        if (listener != null) {
            listener.onOpened(desc);
        }
    }

    public static void notifyBannerLoaded(AdCallbackTypes.BannerListener listener, AdView adView) {
        if (listener != null) {
            listener.onLoaded(adView);
        }
    }

    /**
     * The message is fixed, so only the code tells one banner failure from another; AdManager's
     * inner banner listener drops both and moves on to the next slot.
     */
    public static void notifyBannerFailed(AdCallbackTypes.BannerListener listener, int code) {
        if (listener != null) {
            listener.onFailed("admob banner load failed", code);
        }
    }

    public static void notifyBannerOpened(AdCallbackTypes.BannerListener listener) {
        if (listener != null) {
            listener.onOpened();
        }
    }

    public static void notifyBannerClosed(AdCallbackTypes.BannerListener listener) {
        if (listener != null) {
            listener.onClosed();
        }
    }

    public static void notifyBannerLeftApplication(AdCallbackTypes.BannerListener listener) {
        if (listener != null) {
            listener.onLeftApplication();
        }
    }
}
