/*
 * Supplies BaseAdActivity with this screen's ad unit id, the app name and the launcher icon, and
 * adds a close button after the base onCreate. The setup matches CornerAdActivity apart from the
 * ad unit id string.
 */
package com.torberio.liveemoji.activity;

import android.os.Bundle;

import com.ixvonix.lib.BaseAdActivity;
import com.torberio.liveemoji.R;

public final class SaveAdActivity extends BaseAdActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCloseButton(R.drawable.ic_close, true, 0);
    }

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
