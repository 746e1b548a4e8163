/*
 * Translation value object: parses start and end X and Y from strings into floats and signed
 * changes. A "p" on a start value sets that axis's pixel flag; a "p" on an end value is stripped
 * but does not affect the flag.
 */
package com.ixvonix.lib;

import android.view.animation.Interpolator;

public class TranslateAnimation extends BaseAnimation {
    public float fromX;
    public float toX;
    public float fromY;
    public float toY;
    public float deltaX;
    public float deltaY;
    public boolean fromXPixels;
    public boolean xPixels;
    public boolean fromYPixels;
    public boolean yPixels;

    public TranslateAnimation(String fromX, String toX, String fromY, String toY) {
        this(fromX, toX, fromY, toY, null);
    }

    public TranslateAnimation(String fromX, String toX, String fromY, String toY, Interpolator interpolator) {
        this.interpolator = interpolator;
        parseValues(fromX, toX, fromY, toY);
    }

    private void parseValues(String fromX, String toX, String fromY, String toY) {
        fromX = fromX.toLowerCase();
        toX = toX.toLowerCase();
        fromY = fromY.toLowerCase();
        toY = toY.toLowerCase();

        if (fromX.contains("p")) {
            fromX = fromX.replace("p", "");
            fromXPixels = true;
        }
        if (toX.contains("p")) {
            toX = toX.replace("p", "");
        }

        if (fromY.contains("p")) {
            fromY = fromY.replace("p", "");
            fromYPixels = true;
        }
        if (toY.contains("p")) {
            toY = toY.replace("p", "");
        }

        // The axis flags follow the start values only: "-0.1p" to "0.0" still counts as pixels.
        xPixels = fromXPixels;
        yPixels = fromYPixels;

        // Parsing stops at the first bad string, leaving that field, its delta and all later
        // fields at 0; parsed is still set true.
        try {
            this.fromX = Float.parseFloat(fromX);
            this.toX = Float.parseFloat(toX);
            this.deltaX = this.toX - this.fromX;

            this.fromY = Float.parseFloat(fromY);
            this.toY = Float.parseFloat(toY);
            this.deltaY = this.toY - this.fromY;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        parsed = true;
    }

    @Override
    protected void initType() {
        type = TYPE_TRANSLATE;
    }
}
