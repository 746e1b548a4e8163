// Stand-in for the Facebook Messenger SDK: opens no Messenger screen; it keeps each share it is given (newest
// last), so the start or a test can read it back with getSharedParams().
package com.facebook.messenger;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MessengerUtils {

    private static final List<ShareToMessengerParams> sharedParams = new ArrayList<ShareToMessengerParams>();

    /**
     * The activity and requestCode are ignored; the real SDK uses them to start Messenger for a
     * result.
     */
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        synchronized (sharedParams) {
            sharedParams.add(params);
        }
    }

    public static List<ShareToMessengerParams> getSharedParams() {
        synchronized (sharedParams) {
            return new ArrayList<ShareToMessengerParams>(sharedParams);
        }
    }
}
