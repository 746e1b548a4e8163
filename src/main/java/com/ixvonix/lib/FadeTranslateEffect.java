/*
 * Effect where each piece fades in from transparent while sliding horizontally into place. Later
 * pieces start later, but all finish at the end of the run. The run length is the delay, capped at
 * two seconds.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Paint;

import java.util.List;

public class FadeTranslateEffect extends FontTextEffect {
    public FadeTranslateEffect(int width, int height, Context context) {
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
        long maxDuration = 2000;
        if (duration > maxDuration) {
            duration = maxDuration;
        }
        return duration;
    }

    @Override
    protected boolean getTimeRange(String line, int index, int totalLine, float[] startEndTime) {
        // Start is the piece's share of the run and end is always the finish: with totalLine 4,
        // index 2 runs from 0.5 to 1.
        startEndTime[0] = 1f / totalLine * index;
        startEndTime[1] = 1f;
        return true;
    }

    @Override
    protected boolean splitWords(String s, List<String> lines) {
        return false;
    }

    @Override
    protected void createEffects(String line, int index, int totalLine, List<BaseAnimation> effects) {
        AlphaAnimation alpha = new AlphaAnimation(0, 255);
        // Earlier pieces start further left: with totalLine 4, index 0 gives -0.1 and index 3
        // gives -0.025. The "p" suffix then sets TranslateAnimation's pixel flag for X, while Y
        // stays unflagged.
        float fromX = (float) ((index - totalLine) / (float) totalLine * 0.1);
        String fromXParam = fromX + "p";
        TranslateAnimation translate = new TranslateAnimation(fromXParam, "0.0p", "0.0", "0.0");
        effects.add(alpha);
        effects.add(translate);
    }

    @Override
    protected void configurePaint(Paint paint, String line, int index, int totalLine) {
        paint.setTypeface(getTypeface());
        paint.setColor(getTextColor());
    }
}
