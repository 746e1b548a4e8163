/*
 * Effect that grows every piece from zero to full scale about its middle, painted in the typeface
 * and colour from getTypeface and getTextColor. Pieces are left-aligned, centred horizontally at
 * 90% of the height, and the run length comes from the delay setting with a per-line cap.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Paint;

import java.util.List;

public class ClampedDurationScaleEffect extends FontTextEffect {

    public ClampedDurationScaleEffect(int width, int height, Context context) {
        super(width, height, context);
    }

    @Override
    protected boolean isLeftAligned() {
        return true;
    }

    @Override
    protected float getCenterXRatio() {
        return 0.5f;
    }

    @Override
    protected float getCenterYRatio() {
        return 0.9f;
    }

    @Override
    protected long calculateDuration(int totalLine) {
        // The delay setting is reused as the run length, capped at one second per line: delay 5000
        // with 3 lines gives 3000, delay 1200 with 3 lines stays 1200, and delay 0 gives 0.
        long duration = getDelay();
        long maxDuration = totalLine * 1000;
        if (duration > maxDuration) {
            duration = maxDuration;
        }
        return duration;
    }

    @Override
    protected boolean getTimeRange(String line, int index, int totalLine, float[] startEndTime) {
        return false;
    }

    @Override
    protected boolean splitWords(String s, List<String> lines) {
        return false;
    }

    @Override
    protected void createEffects(String line, int index, int totalLine, List<BaseAnimation> effects) {
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, "0.5", "0.5");
        effects.add(scale);
    }

    @Override
    protected void configurePaint(Paint paint, String line, int index, int totalLine) {
        paint.setTypeface(getTypeface());
        paint.setColor(getTextColor());
    }
}
