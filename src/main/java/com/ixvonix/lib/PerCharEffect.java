/*
 * Effect that keeps the first two words whole and splits every later word into single characters,
 * giving each piece a random opaque colour. One-letter pieces pop in with an overshooting scale
 * and other pieces fade in, the first two also spinning and the last one dropping in. It runs a
 * fixed 3000 ms, centred horizontally at 80% of the height, with the equal time slots TextEffect
 * assigns.
 */
package com.ixvonix.lib;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.animation.OvershootInterpolator;

import java.util.List;

public class PerCharEffect extends TextEffect {

    public PerCharEffect(int width, int height) {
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
        return 0.8f;
    }

    @Override
    protected long calculateDuration(int totalLine) {
        return 3000;
    }

    @Override
    protected boolean getTimeRange(String line, int index, int totalLine, float[] startEndTime) {
        return false;
    }

    @Override
    protected boolean splitText(String s, List<String> lines) {
        // Trace for "ab cd ef gh": ab, " ", cd, " ", e, f, " ", g, h. Each whitespace char flushes
        // the word before it, then adds a " " piece.
        char[] chars = s.toCharArray();
        StringBuilder lastLine = new StringBuilder();

        // Counts whitespace chars seen so far; once two have passed, each later word is emitted
        // one character at a time.
        int spaceCount = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // A char counts as whitespace when trimming leaves it empty, which covers space, tab
            // and every control char up to U+0020.
            if (TextUtils.isEmpty((c +"").trim())) {
                if (spaceCount >= 2) {
                    char[] wordChars = lastLine.toString().toCharArray();
                    for (int j = 0; j < wordChars.length; j++) {
                        lines.add(wordChars[j] + "");
                    }
                } else {
                    lines.add(lastLine.toString());
                }
                lastLine.delete(0, lastLine.length());
                lines.add(" ");
                spaceCount++;
            } else {
                lastLine.append(c);
                // The last word has no whitespace after it, so it is flushed here, split into
                // characters when at least two whitespace chars came before.
                if (i == chars.length - 1 && spaceCount >= 2) {
                    for (char last : lastLine.toString().toCharArray()) {
                        lines.add(last + "");
                    }
                } else if (i == chars.length - 1)
                    lines.add(lastLine.toString());
            }
        }
        return true;
    }

    @Override
    protected void createEffects(String line, int index, int totalLine, List<BaseAnimation> effects) {
        // Single-character pieces other than the first get only the overshooting scale; index 0 is
        // excluded, so a one-letter first word still fades and spins.
        if (line.length() == 1 && index != 0) {
            ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, "0.5", "0.5", new OvershootInterpolator());
            effects.add(scale);
            return;
        }

        AlphaAnimation alpha = new AlphaAnimation(30, 255);
        effects.add(alpha);
        if (index < 1) {
            RotateAnimation rotate = new RotateAnimation(0, 360, "0.5", "0.5");
            effects.add(rotate);
        } else if (index < 2) {
            RotateAnimation rotate = new RotateAnimation(0, 360, "0.5", "0.5");
            effects.add(rotate);
            TranslateAnimation translate = new TranslateAnimation("0.5p", "0.0p", "-0.5p", "0.0p");
            effects.add(translate);
        } else if (index == totalLine - 1) {
            TranslateAnimation translate = new TranslateAnimation("0.0p", "0.0p", "-1.0p", "0.0p", new OvershootInterpolator());
            effects.add(translate);
        }
    }

    @Override
    protected void configurePaint(Paint paint, String line, int index, int totalLine) {
        // Alpha is fixed at 255 and each colour channel is 0 to 254. setupPaint keeps an existing
        // paint, so colours stay the same after setSize.
        paint.setColor(Color.argb(255, randomComponent(), randomComponent(), randomComponent()));
    }

    private int randomComponent() {
        return (int) (Math.random() * 255);
    }
}
