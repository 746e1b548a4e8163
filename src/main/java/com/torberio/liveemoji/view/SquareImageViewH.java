/*
 * Measures the ImageView with the height spec passed for both sides, so an exactly sized height
 * makes the view just as wide.
 */
package com.torberio.liveemoji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Width always follows the height spec (the counterpart of com.ixvonix.lib.SquareImageView).
 */
public class SquareImageViewH extends ImageView {

    public SquareImageViewH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is dropped, so the parent's width constraint plays no part.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
