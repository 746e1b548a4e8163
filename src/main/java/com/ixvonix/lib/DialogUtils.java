/*
 * Small helpers for dialogs: set a view's background, test whether a value is in a boxed array,
 * and fade a colour's alpha.
 */
package com.ixvonix.lib;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

class DialogUtils {

    static void setBackgroundCompat(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Each boxed element is unboxed and compared by value; a null array gives false.
     */
    static boolean isIn(int value, Integer[] values) {
        if (values == null) return false;
        for (Integer v : values) {
            if (v == value) return true;
        }
        return false;
    }

    /** Scales the colour's alpha: 0xFF000000 at 0.4 gives 0x66000000. */
    static int adjustAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }
}
