/*
 * Entry activity that hosts the camera screen. It runs full-screen, sets up device, CDN and API
 * settings, calls ensureLoggedIn with no callback, logs the launch and opens SplashActivity for a
 * result. The camera fragment is added only on a fresh start. onActivityResult logs whether the
 * splash showed an ad, and createShortcut asks the launcher for a home-screen shortcut on the
 * first open when none exists.
 */
package com.torberio.liveemoji.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.WindowManager;

import com.ixvonix.lib.ApiConfig;
import com.ixvonix.lib.CameraFragment;
import com.ixvonix.lib.CdnConfig;
import com.ixvonix.lib.StartupLog;
import com.ixvonix.lib.DeviceInfo;
import com.ixvonix.lib.EventLogger;
import com.ixvonix.lib.FacebookLoginActivity;
import com.ixvonix.lib.FileHasher;
import com.ixvonix.lib.Logger;
import com.ixvonix.lib.PreferenceHelper;
import com.torberio.liveemoji.R;

import java.util.LinkedHashMap;

public class MainActivity extends FacebookLoginActivity {

    /**
     * Set in startSplash from PreferenceHelper.consumeFirstOpen. It turns off the splash ad and
     * gates shortcut creation, so it must be set before createShortcut reads it.
     */
    private boolean firstLaunch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // StartupLog traces mark timing points through onCreate.
        StartupLog.startTrace();
        setContentView(R.layout.activity_main);
        StartupLog.trace("MainActivity setContentView");
        // The splash starts before the saved-state check below, so it also runs when the activity
        // is recreated.
        startSplash();
        StartupLog.trace("MainActivity init");

        if (findViewById(R.id.container) != null) {
            // On recreation the fragment manager restores the existing CameraFragment, so no new
            // one is added; this return also skips the partner-action logging below.
            if (savedInstanceState != null) {
                return;
            }

            CameraFragment cameraFragment = new CameraFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, cameraFragment)
                    .commit();
        }

        String action = getIntent().getAction();
        // The action is trimmed and compared without regard to case.
        if (action != null && action.trim().equalsIgnoreCase("kika.creation")) {
            Logger.log(this, "from partner app");
            EventLogger.logOperation(this, "from_kika");
        }
        StartupLog.trace("MainActivity create finish");

    }

    private void startSplash() {
        DeviceInfo.init(this);
        CdnConfig.init(this);
        ApiConfig.setTestMode(false);
        ensureLoggedIn(null);
        firstLaunch = PreferenceHelper.consumeFirstOpen(this);

        // compares the build's application id with the original package name
        if (!"emoji.msqrd.egg.snow.livemoji".equals("com.example.liveemoji")) {
            createShortcut();
        }

        // A splash ad is wanted on every launch except the first.
        boolean needSplashAd = !firstLaunch;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("need_splash_ad", "" + needSplashAd);
        // logged_in is "true" when a stored open uid is non-empty.
        params.put("logged_in", TextUtils.isEmpty(PreferenceHelper.getString(this, PreferenceHelper.OPEN_UID_KEY))
                ? String.valueOf(false) : String.valueOf(true));
        EventLogger.logAd(this, params, "open_main");

        Intent intent = new Intent(this, SplashActivity.class);
        // NO_HISTORY keeps the splash off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Request code 1000 pairs with the case in onActivityResult.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                // RESULT_OK from the splash is logged as an ad shown; any other result, including
                // a cancel, is logged as not shown.
                if (resultCode == RESULT_OK) {
                    params.put("ad_displayed", "true");
                } else {
                    params.put("ad_displayed", "false");
                }
                EventLogger.logAd(this, params, "splash_finish");
                break;
        }
    }

    private void createShortcut() {
        // An existing shortcut is looked up by the trimmed app name.
        boolean existShortcut = FileHasher.hasShortcut(this, getString(R.string.app_name).trim());
        if (!existShortcut && firstLaunch) {
            // Launcher install-shortcut broadcast; "duplicate" false asks the launcher not to add
            // a second copy.
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            String title = getString(R.string.app_name);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            shortcut.putExtra("duplicate", false);

            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            // The shortcut launches this activity with MAIN and LAUNCHER, as the app icon does.
            shortcutIntent.setClassName(this, getClass().getName());
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            Parcelable icon = Intent.ShortcutIconResource.fromContext(
                    this, R.mipmap.ic_launcher);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            sendBroadcast(shortcut);
        }
    }

}
