// Stand-in for the Alibaba feedback SDK (no feedback service here): there is never unread feedback, and a request to open the feedback screen is only counted.
package com.alibaba.sdk.android.feedback.impl;

import android.content.Context;

import com.alibaba.sdk.android.feedback.util.IWxCallback;

public class FeedbackAPI {

    private static int openRequests;

    public static void openFeedbackActivity(Context context) {
        openRequests++;
    }

    /** How many times the feedback screen was asked for. */
    public static int getOpenRequests() {
        return openRequests;
    }

    /**
     * Calls back at once, on the caller's thread, before this returns; the real SDK answers after
     * asking its service.
     */
    public static void getFeedbackUnreadCount(Context context, String account, IWxCallback callback) {
        callback.onSuccess(0);
    }
}
