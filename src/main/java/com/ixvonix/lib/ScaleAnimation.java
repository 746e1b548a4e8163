/*
 * Scale value object: keeps start factors and signed changes for X and Y, plus a pivot read from
 * strings where a "p" suffix sets the pixel flag. The four-argument constructor pivots at 0.5, 0.5
 * without the flag and with no interpolator.
 */
package com.ixvonix.lib;

import android.view.animation.Interpolator;

public class ScaleAnimation extends BaseAnimation {
    private float fromX;
    private float toX;
    private float fromY;
    private float toY;
    public float startX;
    public float deltaX;
    public float startY;
    public float deltaY;
    public float pivotX;
    public float pivotY;
    public boolean pivotXIsPixels;
    public boolean pivotYIsPixels;

    public ScaleAnimation(float fromX, float toX, float fromY, float toY) {
        this(fromX, toX, fromY, toY, "0.5", "0.5");
    }

    public ScaleAnimation(float fromX, float toX, float fromY, float toY, String pivotX, String pivotY) {
        this(fromX, toX, fromY, toY, pivotX, pivotY, null);
    }

    public ScaleAnimation(float fromX, float toX, float fromY, float toY, String pivotX, String pivotY, Interpolator interpolator) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        this.interpolator = interpolator;
        parsePivot(pivotX, pivotY);
    }

    /**
     * Start and delta are taken from the from/to fields, so the constructor assigns those first:
     * 0.3 to 1 gives startX 0.3 and deltaX 0.7.
     */
    protected void parsePivot(String pivotX, String pivotY) {
        startX = fromX;
        deltaX = toX - fromX;
        startY = fromY;
        deltaY = toY - fromY;

        pivotX = pivotX.toLowerCase();
        if (pivotX.contains("p")) {
            pivotX = pivotX.replace("p", "");
            pivotXIsPixels = true;
        }
        pivotY = pivotY.toLowerCase();
        if (pivotY.contains("p")) {
            pivotY = pivotY.replace("p", "");
            pivotYIsPixels = true;
        }

        // A bad pivot string is only logged. On a bad pivotX both pivots stay 0; on a bad pivotY
        // only it does. parsed still becomes true.
        try {
            this.pivotX = Float.parseFloat(pivotX);
            this.pivotY = Float.parseFloat(pivotY);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        parsed = true;
    }

    @Override
    protected void initType() {
        type = TYPE_SCALE;
    }
}
