/*
 * Effect that splits text into words and whitespace pieces, pops each word in with an overshooting
 * scale about its middle, and paints each in a random colour with random alpha. It runs a fixed
 * 3000 ms, centred in the canvas, with equal time slots.
 */
package com.ixvonix.lib;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.animation.OvershootInterpolator;

import java.util.List;

public class RandomColorScaleEffect extends TextEffect {

    public RandomColorScaleEffect(int width, int height) {
        super(width, height);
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
        return 0.5f;
    }

    @Override
    protected long calculateDuration(int totalLine) {
        return 3000;
    }

    @Override
    protected boolean getTimeRange(String line, int index, int totalLine, float[] startEndTime) {
        return false;
    }

    /**
     * Same word split as TextEffect.splitChars and always returns true, so that default is never
     * used. For example, "a  b" yields a, " ", "", " ", b.
     */
    @Override
    protected boolean splitText(String s, List<String> lines) {
        char[] chars = s.toCharArray();
        StringBuilder lastLine = new StringBuilder();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (TextUtils.isEmpty((c +"").trim())) {
                lines.add(lastLine.toString());
                lastLine.delete(0, lastLine.length());
                lines.add(" ");
            } else {
                lastLine.append(c);
                if (i == chars.length - 1)
                    lines.add(lastLine.toString());
            }
        }
        return true;
    }

    @Override
    protected void createEffects(String line, int index, int totalLine, List<BaseAnimation> effects) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, "0.5", "0.5", new OvershootInterpolator());
        effects.add(scaleAnimation);
    }

    @Override
    protected void configurePaint(Paint paint, String line, int index, int totalLine) {
        // All four channels, alpha included, are 0 to 254, so a word may be drawn nearly or fully
        // transparent.
        paint.setColor(Color.argb(randomComponent(), randomComponent(), randomComponent(), randomComponent()));
    }

    private int randomComponent() {
        return (int) (Math.random() * 255);
    }
}
