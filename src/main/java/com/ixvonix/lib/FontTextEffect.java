/*
 * A TextEffect base that fixes the caption look (default bold typeface, white text) and passes
 * TextEffect's splitText hook on to the subclass's splitWords.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.util.List;

/**
 * Text effect drawn in the app's caption look: a bold face in white.
 */
public abstract class FontTextEffect extends TextEffect {

    public FontTextEffect(int width, int height, Context context) {
        super(width, height);
    }

    /**
     * Subclasses override this and getTextColor to change the look.
     */
    protected Typeface getTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    protected int getTextColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean splitText(String text, List<String> lines) {
        return splitWords(text, lines);
    }

    /**
     * Return false to use the default split at whitespace.
     */
    protected abstract boolean splitWords(String text, List<String> lines);
}
