/*
 * Hosts one interstitial ad. onCreate takes the ad for the subclass's unit from
 * InterstitialAdManager, fills the icon, name, title, description and call-to-action views, and
 * registers the content view for the ad; onDestroy unregisters it. Subclasses supply the unit id,
 * the app name and the icon. They may call setupCloseButton after onCreate has set the layout.
 */
package com.ixvonix.lib;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torberio.liveemoji.R;

/**
 * Ad host screen: shows the ad loaded for getAdUnitId() under the app's name and icon; finishes at
 * once when no ad is loaded for it.
 */
public abstract class BaseAdActivity extends BaseActivity {

    /**
     * Null when no ad was available, and onDestroy passes it to unregisterNativeAdView either way.
     */
    private AdData ad;

    protected abstract String getAdUnitId();

    protected abstract String getAppName();

    protected abstract int getAppIconResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        ad = InterstitialAdManager.getInstance().takeAd(getAdUnitId());
        if (ad == null) {
            // finish does not end onCreate, hence the return before any view is filled.
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.ad_app_icon)).setImageResource(getAppIconResId());
        ((TextView) findViewById(R.id.ad_app_name)).setText(getAppName());
        ((TextView) findViewById(R.id.ad_title)).setText(ad.getTitle());
        ((TextView) findViewById(R.id.ad_description)).setText(ad.getDescription());
        ((TextView) findViewById(R.id.ad_call_to_action)).setText(ad.getCallToAction());
        SolarAdAgent.registerNativeAdView(ad, findViewById(R.id.ad_content), null);
    }

    /**
     * Puts the close button up (shown or not) with the given icon; it finishes the screen.
     */
    protected void setupCloseButton(@DrawableRes int iconRes, boolean show, int unused) {
        // The int argument is never read; the button only ever finishes this screen.
        ImageView closeButton = (ImageView) findViewById(R.id.btn_close);
        closeButton.setImageResource(iconRes);
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        SolarAdAgent.unregisterNativeAdView(ad);
        super.onDestroy();
    }
}
