/*
 * Stores the starting alpha and the signed change; a fade from 255 to 0 gives start 255 and delta
 * -255.
 */
package com.ixvonix.lib;

/**
 * Fades a piece from one alpha to another (0..255).
 */
public class AlphaAnimation extends BaseAnimation {
    public int start;
    public int delta;

    public AlphaAnimation(int fromAlpha, int toAlpha) {
        start = fromAlpha;
        delta = toAlpha - fromAlpha;
        parsed = true;
    }

    @Override
    protected void initType() {
        type = TYPE_ALPHA;
    }
}
