/*
 * Rotation value object: stores the start angle and signed sweep, plus a pivot given as strings
 * where a "p" suffix sets that axis's pixel flag. The two-argument constructor pivots at 0.5, 0.5
 * without the flag and with no interpolator.
 */
package com.ixvonix.lib;

import android.view.animation.Interpolator;

public class RotateAnimation extends BaseAnimation {
    private int from;
    private int to;
    public int start;
    public int delta;
    public float pivotX;
    public float pivotY;
    public boolean pivotXIsPixels;
    public boolean pivotYIsPixels;

    public RotateAnimation(int fromAngle, int toAngle) {
        this(fromAngle, toAngle, "0.5", "0.5");
    }

    public RotateAnimation(int fromAngle, int toAngle, String pivotX, String pivotY) {
        this(fromAngle, toAngle, pivotX, pivotY, null);
    }

    public RotateAnimation(int fromAngle, int toAngle, String pivotX, String pivotY, Interpolator interpolator) {
        this.from = fromAngle;
        this.to = toAngle;
        this.interpolator = interpolator;
        parsePivot(pivotX, pivotY);
    }

    /**
     * start and delta come from from and to, so this must run after both are assigned: 0 to 360
     * gives start 0 and delta 360. Every "p" is removed after lower-casing, so "0.5P" parses as
     * 0.5 with the flag set, and a null string throws from toLowerCase.
     */
    protected void parsePivot(String pivotX, String pivotY) {
        start = from;
        delta = to - from;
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

        // If pivotY fails to parse, pivotX keeps its parsed value and pivotY stays 0; if pivotX
        // fails, both stay 0. Either way parsed becomes true.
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
        type = TYPE_ROTATE;
    }
}
