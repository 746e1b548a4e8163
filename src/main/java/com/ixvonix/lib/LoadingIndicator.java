/*
 * Keeps one static ProgressDialog: show replaces any dialog already up, and hide dismisses it and
 * drops the reference.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.app.ProgressDialog;

import com.torberio.liveemoji.R;

/**
 * A modal spinner over the screen while a server call runs; one shows at a time.
 */
public class LoadingIndicator {

    /**
     * Holds the dialog, and with it its activity, until hide runs.
     */
    private static ProgressDialog dialog;

    public static void show(Activity activity) {
        // Clears any earlier dialog first, so only one shows at a time.
        hide();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading));
        // Neither Back nor an outside touch closes it; only hide does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing.
        dialog = null;
    }
}
