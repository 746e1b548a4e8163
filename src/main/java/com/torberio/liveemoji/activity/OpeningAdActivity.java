/*
 * Configures BaseAdActivity for this screen with its ad unit id, the app name and the launcher
 * icon; unlike CornerAdActivity and SaveAdActivity, it adds no close button.
 */
package com.torberio.liveemoji.activity;

import com.ixvonix.lib.BaseAdActivity;
import com.torberio.liveemoji.R;

public final class OpeningAdActivity extends BaseAdActivity {
    @Override
    protected final String getAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    @Override
    protected final String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    protected final int getAppIconResId() {
        return R.mipmap.ic_launcher;
    }
}
