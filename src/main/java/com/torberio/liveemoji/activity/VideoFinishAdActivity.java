package com.torberio.liveemoji.activity;

import android.os.Bundle;

import com.ixvonix.lib.AdActivity;
import com.torberio.liveemoji.R;

/**
 * Supplies the ad unit, app name and launcher icon that AdActivity asks for, and sets up the close
 * button when the screen is created.
 */
public final class VideoFinishAdActivity extends AdActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCloseButton(R.drawable.ic_close, true, 0);
    }

    @Override
    protected String getAdUnitId() {
        return "ca-app-pub-0000000000000000/1111111111";
    }

    @Override
    protected String getAppName() {
        return getResources().getString(R.string.app_name);

    }

    @Override
    protected int getIconRes() {
        return R.mipmap.ic_launcher;
    }



}
