/*
 * Forwards a loaded ad list or an error to an AdListCallback, doing nothing when the callback is
 * null, so callers skip their own checks.
 */
package com.ixvonix.lib;

import java.util.List;

/**
 * Null-safe calls into an ad list listener.
 */
public class ListenerUtils {

    public static void notifyAdList(AdCallbackTypes.AdListCallback listener, List<AdData> ads) {
        if (listener != null) {
            listener.onLoaded(ads);
        }
    }

    public static void notifyAdListError(AdCallbackTypes.AdListCallback listener, String error, int code) {
        if (listener != null) {
            listener.onFailed(error, code);
        }
    }
}
