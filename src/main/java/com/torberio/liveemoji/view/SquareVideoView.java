/*
 * Measures the VideoView as a square whose side comes from the width spec. The height spec and the
 * video's own aspect ratio are ignored.
 */
package com.torberio.liveemoji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView as high as it is wide.
 */
public class SquareVideoView extends VideoView {

    public SquareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the spec size for EXACTLY and AT_MOST, and the suggested minimum
        // width when unspecified.
        int size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(size, size);
    }
}
