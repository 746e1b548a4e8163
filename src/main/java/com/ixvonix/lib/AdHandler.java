/*
 * Handles one PubNative ad for its caller. show posts one task per impression URL to the click
 * handler, and each task checks the cancel flag before requesting the URL and following its
 * redirects. open fires an ACTION_VIEW intent for the ad link and reports through an
 * AdOpenListener. An instance is meant for a single ad, because shown is only ever set to true.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;

/**
 * Shows and opens one PubNative ad: showing hits its impression beacons once (in the background),
 * opening sends the user to its link. cancel drops the beacon hits not yet sent.
 */
public class AdHandler {

    private boolean shown;
    /**
     * volatile so the posted tasks see a cancel made on a different thread.
     */
    private volatile boolean cancelled;

    public void cancel(String reason) {
        cancelled = true;
        if (DebugLog.isEnabled()) {
            DebugLog.log("ad handler cancelled, " + reason);
        }
    }

    public void show(final Context context, AdData ad) {
        List<String> urls = ad.getImpressionUrls();
        // A null list returns before shown is set, so a later call that has URLs can still report.
        if (shown || urls == null) {
            return;
        }
        shown = true;
        for (final String url : urls) {
            MainHandler.getClickHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    try {
                        // Each beacon gets its own visited set and start time, so the redirect
                        // limits apply to each URL separately rather than to the ad as a whole.
                        AdNetworkUtils.requestUrl(url, false, null, new HashSet<String>(), null,
                                System.currentTimeMillis(), 0, AdNetworkUtils.getUserAgent(context));
                    } catch (Exception e) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.log("impression url failed, " + ExceptionUtils.getStackTraceString(e));
                        }
                    }
                }
            });
        }
    }

    public void open(Context context, AdData ad, AdCallbackTypes.AdOpenListener listener) {
        if (TextUtils.isEmpty(ad.getAdUrl())) {
            if (listener != null) {
                listener.onClosed("no link to open");
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getAdUrl()));
        // NEW_TASK lets context be a non-Activity Context, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        AdCallbacks.notifyOpened(listener, ad.getAdUrl());
    }
}
