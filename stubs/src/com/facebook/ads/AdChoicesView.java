// Stand-in for the Audience Network SDK (a service not rebuilt here): the AdChoices badge view.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {

    /**
     * Takes no ad, unlike the real view, which is built for its NativeAd.
     */
    public AdChoicesView(Context context) {
        super(context);
    }
}
