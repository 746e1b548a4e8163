/*
 * Shows a timed progress bar while an interstitial ad loads, then closes itself. updateProgress
 * reschedules itself every 40 ms and adds 40 to the progress, so it counts in milliseconds against
 * the bar's maximum. If the ad loads, the countdown restarts with the longer maximum, a skip
 * button appears, and the ad screen is started. If the ad fails, adFailed stops the loop and the
 * activity finishes at once.
 */
package com.torberio.liveemoji.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.ixvonix.lib.InterstitialAdManager;
import com.ixvonix.lib.BaseActivity;
import com.ixvonix.lib.Logger;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.view.EmojiProgressbar;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    private static final int SPLASH_DURATION = 3000;
    /**
     * Used in place of SPLASH_DURATION once an ad has loaded.
     */
    private static final int EXTENDED_DURATION = 5000;
    private LinearLayout fbAdContainer;
    private View sloganView;
    private NativeExpressAdView admobAdView;
    private EmojiProgressbar progressBar;
    private View skipButton;
    /**
     * Set only when the ad fails. It stops the tick loop without a second finish call.
     */
    private boolean adFailed;

    private int progress = 0;
    private LinearLayout adContainer;
    private AdChoicesView adChoicesView;
    private NativeAd fbNativeAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initViews();
        startSplash();
    }

    private void initViews() {
        fbAdContainer = (LinearLayout) findViewById(R.id.fb_ad);
        sloganView = findViewById(R.id.splash_slogan);
        admobAdView = (NativeExpressAdView) findViewById(R.id.admob_ad);
        progressBar = (EmojiProgressbar)findViewById(R.id.emoji_progressbar);
        skipButton = findViewById(R.id.btn_skip);

        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSplash();
            }
        });

        progressBar.setMax(SPLASH_DURATION);

    }

    private void startSplash() {
        updateProgress();
        // Both ad views are hidden here, and this call also starts the ad request.
        hideAdViews();

    }

    private void hideAdViews() {

        fbAdContainer.setVisibility(View.GONE);
        admobAdView.setVisibility(View.GONE);
        loadAdmobAd();
    }

    private void onAdLoaded() {
        sloganView.setVisibility(View.GONE);
        // The longer countdown can be skipped.
        skipButton.setVisibility(View.VISIBLE);

        // 广告加载完成之后, 倒计时时间需要增长
        resetProgress();
        setResult(RESULT_OK);
    }

    private void resetProgress() {
        progressBar.setMax(EXTENDED_DURATION);
        progressBar.setProgress(0);
        progress = 0;
    }

    private void updateProgress() {
        // A tick finishes once progress exceeds the maximum. With 3000, the 76th tick raises
        // progress to 3040, so the 77th tick finishes after about 3.04 s.
        if (progress > progressBar.getMax() || adFailed) {
            // When the ad has failed, onAdFailed has already called finishSplash.
            if (!adFailed) {
                finishSplash();
            }
        } else {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }

            progress += 40;
            // Each tick posts the next one with a new Handler on the main looper, so the loop
            // keeps running until the check above ends it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            }, 40);

        }
    }

    private void finishSplash() {
        finish();
    }

    private void loadAdmobAd() {
        InterstitialAdManager.getInstance().loadAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000", new InterstitialAdManager.LoadListener() {
            @Override
            public void onAdLoaded(Object ad) {
                // Restarts the countdown first, then starts the ad activity. The splash still
                // finishes on its own once the longer countdown runs out.
                SplashActivity.this.onAdLoaded();
                InterstitialAdManager.getInstance().showAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000", new Intent(getApplicationContext(), OpeningAdActivity.class), false);
                setResult(RESULT_OK);
            }

            @Override
            public void onAdFailed(String error) {
                adFailed = true;
                Logger.log(TAG, "admob");
                Logger.toast(SplashActivity.this, "admob failed");
                finishSplash();
            }
        });
    }

}
