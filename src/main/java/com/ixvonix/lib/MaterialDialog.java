/*
 * Holds what a choice list needs: the list type, the chosen indices and a Builder carrying the
 * context, items, colours and font. The dialog reads theme values through the Builder's context.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The choice dialog's state that ChoiceAdapter reads: its items, selection and colours.
 */
class MaterialDialog {

    enum ListType { SINGLE, MULTI }

    final Builder builder;
    ListType listType;
    /**
     * Indices of the chosen items, used with ListType.MULTI; starts empty.
     */
    List<Integer> selectedIndicesList = new ArrayList<>();

    MaterialDialog(Builder builder) {
        this.builder = builder;
    }

    Builder getBuilder() {
        return builder;
    }

    /** The theme's selectable item background, drawn behind each row. */
    Drawable getListSelector() {
        // Resolved from the Builder context's theme.
        TypedArray a = builder.context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable selector = a.getDrawable(0);
        // A TypedArray must be recycled after use; the Drawable is read out before that.
        a.recycle();
        return selector;
    }

    void setTypeface(TextView target, Typeface typeface) {
        // A null typeface leaves the view's current typeface unchanged.
        if (typeface != null) target.setTypeface(typeface);
    }

    static class Builder {
        /**
         * The only value the constructor sets; every other field starts at its Java default or
         * initializer.
         */
        final Context context;
        List<CharSequence> items;
        Object itemsLongCallback;
        Gravity itemsGravity = Gravity.START;
        Integer[] disabledIndices;
        int itemColor;
        int selectedIndex;
        ColorStateList choiceWidgetColor;
        int widgetColor;
        Typeface regularFont;
        int[] itemIds;

        Builder(Context context) {
            this.context = context;
        }

        Context getContext() {
            return context;
        }
    }
}
