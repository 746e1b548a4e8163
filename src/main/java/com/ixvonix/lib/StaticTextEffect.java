/*
 * Effect with no animations that gives every piece the whole run, so all text shows at once in the
 * getTypeface font and getTextColor colour, left-aligned at 90% of the height.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Paint;

import java.util.List;

public class StaticTextEffect extends FontTextEffect {

    public StaticTextEffect(int width, int height, Context context) {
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
        return 0;
    }

    /**
     * A fixed 0-to-1 range replaces per-line slots, so every piece sees the same progress from the
     * start.
     */
    @Override
    protected boolean getTimeRange(String line, int index, int totalLine, float[] startEndTime) {
        startEndTime[0] = 0.0f;
        startEndTime[1] = 1.0f;
        return true;
    }

    @Override
    protected boolean splitWords(String s, List<String> lines) {
        return false;
    }

    @Override
    protected void createEffects(String line, int index, int totalLine, List<BaseAnimation> effects) {
    }

    @Override
    protected void configurePaint(Paint paint, String line, int index, int totalLine) {
        paint.setTypeface(getTypeface());
        paint.setColor(getTextColor());
    }
}
