/*
 * Shows a whole-number percentage as centered white text over a cover background, starting at 0%
 * from either constructor.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.torberio.liveemoji.R;

public class ProgressTextView extends TextView {

	public ProgressTextView(Context context) {
		super(context);
		reset();
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		reset();
	}

	public void reset() {
		setProgress(0);
	}

	/**
	 * Reapplies gravity, size, color and background on each call, overriding any set from XML; 42
	 * shows as 42%.
	 */
	public void setProgress(int progress) {
		this.setGravity(Gravity.CENTER);
		this.setTextSize(25f);
		this.setTextColor(getResources().getColor(R.color.white));
		this.setText(String.valueOf(progress) + "%");
		this.setBackgroundResource(R.drawable.background_cover);
	}
}
