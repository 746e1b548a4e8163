/*
 * popupView goes through the views held by the activity's window manager shadow from newest to
 * oldest and returns the first view with the id whose window is shown. Hidden or dismissed windows
 * are skipped, and when nothing matches the calling test fails.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Finds a view in the newest popup window the screen shows. */
public class Windows {

    public static View popupView(Activity activity, int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = windows.getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i).findViewById(id);
            if (view != null && views.get(i).isShown()) {
                return view;
            }
        }
        fail("no popup shows view " + id);
        return null;
    }
}
