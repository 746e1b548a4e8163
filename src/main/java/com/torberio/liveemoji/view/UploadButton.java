/*
 * A centred white-text button whose state 0, 1 or 2 picks a word and a background colour. Any
 * other state throws ArrayIndexOutOfBoundsException.
 */
package com.torberio.liveemoji.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.torberio.liveemoji.R;

/**
 * The player's upload button: state 0 ready, 1 uploading, 2 done, each with its word and colour.
 */
public class UploadButton extends TextView {
    /**
     * Indexed by state, parallel to STATE_COLORS.
     */
    private static final int[] STATE_TEXTS = {R.string.upload_state_ready, R.string.upload_state_uploading, R.string.upload_state_done};
    private static final int[] STATE_COLORS = {R.color.upload_state_ready, R.color.upload_state_uploading, R.color.upload_state_done};

    public UploadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setUploadState(0);
    }

    public void setUploadState(int state) {
        setText(STATE_TEXTS[state]);
        // getColor resolves the colour resource id to an ARGB value.
        setBackgroundColor(getResources().getColor(STATE_COLORS[state]));
    }
}
