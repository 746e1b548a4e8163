// Stand-in for Google Mobile Ads (a service not rebuilt here): a banner that answers each load with
// one plain ad showing its unit id, or with a network error when the device has no connection.
// From XML it reads ads:adSize and ads:adUnitId.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * This extends FrameLayout; the real AdView derives from ViewGroup through BaseAdView.
 */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("adSize".equals(attrs.getAttributeName(i))) {
                adSize = AdSize.fromName(attrs.getAttributeValue(i));
            } else if ("adUnitId".equals(attrs.getAttributeName(i))) {
                adUnitId = attrs.getAttributeValue(i);
            }
        }
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request is ignored, and nothing is fetched: the connectivity check alone decides between
     * the two outcomes.
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!online) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    }
                    return;
                }
                removeAllViews();
                TextView ad = new TextView(getContext());
                ad.setText(adUnitId);
                ad.setGravity(Gravity.CENTER);
                ad.setBackgroundColor(Color.LTGRAY);
                ad.setTextColor(Color.BLACK);
                float density = getResources().getDisplayMetrics().density;
                addView(ad, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density), Gravity.CENTER));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
