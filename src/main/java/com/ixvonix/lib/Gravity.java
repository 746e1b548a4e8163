/*
 * Maps three horizontal alignment choices to Android gravity flags and to View text alignment
 * values. getGravity uses the layout-direction-relative START and END flags when the running SDK
 * is at least API 17 and falls back to LEFT and RIGHT on older devices.
 */
package com.ixvonix.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

public enum Gravity {
    START, CENTER, END;
    /**
     * Evaluated once, when the enum class is initialized.
     */
    private static final boolean RELATIVE_GRAVITY_SUPPORTED =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    @SuppressLint("RtlHardcoded")
    public int getGravity() {
        int g;
        switch (this) {
            case START:
                g = RELATIVE_GRAVITY_SUPPORTED ? android.view.Gravity.START : android.view.Gravity.LEFT;
                break;
            case CENTER:
                g = android.view.Gravity.CENTER_HORIZONTAL;
                break;
            case END:
                g = RELATIVE_GRAVITY_SUPPORTED ? android.view.Gravity.END : android.view.Gravity.RIGHT;
                break;

            // Unreachable for the three constants; the throw lets g count as definitely assigned.
            default:
                throw new IllegalStateException("Invalid gravity constant");
        }
        return g;
    }


    /**
     * Returns the matching View text alignment value.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getCompatGravity() {
        int g;
        switch (this) {
            case CENTER:
                g = android.view.View.TEXT_ALIGNMENT_CENTER;
                break;
            case END:
                g = android.view.View.TEXT_ALIGNMENT_VIEW_END;
                break;
            // START and any other value map to view-start alignment.
            default:
                g = android.view.View.TEXT_ALIGNMENT_VIEW_START;
        }
        return g;
    }
}
