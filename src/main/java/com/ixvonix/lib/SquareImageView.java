package com.ixvonix.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Height always follows the width spec. Only the XML inflation constructor exists.
 */
public class SquareImageView extends ImageView {
	
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	// Uses the width spec for both dimensions to keep the view square
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
