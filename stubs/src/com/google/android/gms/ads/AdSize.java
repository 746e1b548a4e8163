// Stand-in for Google Mobile Ads (a service not rebuilt here): a banner size in dp.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The size an XML layout names in ads:adSize. */
    static AdSize fromName(String name) {
        if ("BANNER".equals(name)) {
            return BANNER;
        }
        throw new IllegalArgumentException("unknown ad size " + name);
    }
}
