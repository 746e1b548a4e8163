// Stand-in for the Facebook SDK (share): shows no Facebook screen; it keeps what each dialog was asked to share
// (newest last), so the start or a test can read it back with getSharedContents().
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    private static final List<ShareContent> sharedContents = new ArrayList<ShareContent>();

    /**
     * The activity is ignored; the real dialog shows over it.
     */
    public ShareDialog(Activity activity) {
    }

    public void show(ShareContent content) {
        synchronized (sharedContents) {
            sharedContents.add(content);
        }
    }

    public static List<ShareContent> getSharedContents() {
        synchronized (sharedContents) {
            return new ArrayList<ShareContent>(sharedContents);
        }
    }
}
