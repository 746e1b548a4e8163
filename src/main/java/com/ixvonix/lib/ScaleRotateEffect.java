/*
 * Effect where each piece grows from 30% to full size while making one full turn, both about its
 * middle, in the getTypeface font and getTextColor colour, left-aligned at 90% of the height. Its
 * run length is the delay capped at one second per line, so delay 4000 with 2 lines gives 2000 and
 * delay 0 gives 0.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Paint;

import java.util.List;

public class ScaleRotateEffect extends FontTextEffect {

    public ScaleRotateEffect(int width, int height, Context context) {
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
        ScaleAnimation scale = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, "0.5", "0.5");
        effects.add(scale);
        RotateAnimation rotate = new RotateAnimation(0, 360, "0.5", "0.5");
        effects.add(rotate);
    }

    @Override
    protected void configurePaint(Paint paint, String line, int index, int totalLine) {
        paint.setTypeface(getTypeface());
        paint.setColor(getTextColor());
    }
}
