package com.torberio.liveemoji.activity;

import android.os.Bundle;

import com.ixvonix.lib.BaseAdActivity;
import com.torberio.liveemoji.R;

/**
 * Supplies the ad unit, app name and launcher icon that BaseAdActivity asks for, and sets up the close
 * button when the screen is created.
 */
public final class VideoFinishAdActivity extends BaseAdActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCloseButton(R.drawable.ic_close, true, 0);
    }

    @Override
    protected String getAdUnitId() {
        return "YOUR_FINISH_AD_UNIT_ID";
    }

    @Override
    protected String getAppName() {
        return getResources().getString(R.string.app_name);

    }

    @Override
    protected int getAppIconResId() {
        return R.mipmap.ic_launcher;
    }



}
