/*
 * Shows the about screen: a back button that closes it, the title, and the app's own version name
 * read from the package manager into the version text.
 */
package com.torberio.liveemoji.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.ixvonix.lib.BaseActivity;
import com.torberio.liveemoji.R;

/**
 * Says what the app is and which version this is.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // finish() returns to whichever screen opened this one.
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_actionbar_title)).setText(R.string.about_title);
        try {
            // Flags 0 ask only for the basic package info, which includes versionName. If the
            // lookup throws, tv_version keeps the text the layout gave it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
    }
}
