/*
 * Effect with left alignment off and no animations: pieces are only painted in the getTypeface
 * font and getTextColor colour at 90% of the height. It lasts for the delay setting, with -1
 * mapped to 5000 ms; any other value, 0 included, passes through unchanged.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Paint;

import java.util.List;

public class FixedDurationEffect extends FontTextEffect {

    public FixedDurationEffect(int width, int height, Context context) {
        super(width, height, context);
    }

    @Override
    protected boolean isLeftAligned() {
        return false;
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
        if (duration == -1) {
            duration = 5000;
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

    /**
     * Adds nothing, so pieces carry no animations at all.
     */
    @Override
    protected void createEffects(String line, int index, int totalLine, List<BaseAnimation> effects) {

    }

    @Override
    protected void configurePaint(Paint paint, String line, int index, int totalLine) {
        paint.setTypeface(getTypeface());
        paint.setColor(getTextColor());
    }
}
