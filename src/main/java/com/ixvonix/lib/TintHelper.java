/*
 * Tints the button image of a CompoundButton through the support library's CompoundButtonCompat;
 * the int overload uses one color for every state.
 */
package com.ixvonix.lib;

import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.widget.CompoundButton;

class TintHelper {

    static void setTint(CompoundButton button, ColorStateList color) {
        CompoundButtonCompat.setButtonTintList(button, color);
    }

    static void setTint(CompoundButton button, int color) {
        setTint(button, ColorStateList.valueOf(color));
    }
}
