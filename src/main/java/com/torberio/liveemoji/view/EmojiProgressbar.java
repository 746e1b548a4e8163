/*
 * Adds only the inflation constructor to ProgressBar, so it behaves as a plain ProgressBar created
 * from XML.
 */
package com.torberio.liveemoji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The splash countdown bar (a horizontal progress bar: setMax, getMax, setProgress).
 */
public class EmojiProgressbar extends ProgressBar {

    public EmojiProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
