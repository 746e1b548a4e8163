/*
 * Declares the listener interfaces the ad loaders report through: single and list loads, requests,
 * opening, clicks and the banner life cycle. Each failure callback carries a message and an int
 * code, and AdCallbacks wraps every call so a null listener is skipped.
 */
package com.ixvonix.lib;

import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * The listeners of the ad loaders. AdCallbacks and ListenerUtils call them null-safely.
 */
public class AdCallbackTypes {

    public interface AdLoadListener {
        void onLoaded(AdData ad);

        void onFailed(String error, int code);
    }

    public interface AdListCallback {
        void onLoaded(List<AdData> ads);

        void onFailed(String error, int code);
    }

    public interface RequestCallback {
        void onSuccess(String desc, List<AdData> result);

        void onFailure(String reason, int code);
    }

    public interface AdOpenListener {
        void onOpened(String desc);

        void onClosed(String reason);
    }

    public interface InteractionListener {
        void onClicked(String desc);

        void onOpened(String desc);
    }

    /**
     * Banner events carry no ad data except the loaded AdView, so banners are not recorded against
     * a loader the way native ads are.
     */
    public interface BannerListener {
        void onLoaded(AdView adView);

        void onFailed(String error, int code);

        void onOpened();

        void onClosed();

        void onLeftApplication();
    }

    /** The banner listener under the name SolarAdAgent uses. */
    public interface BannerAdListener extends BannerListener {
    }
}
