package com.ixvonix.lib;

import android.content.Context;

public interface FilterHost {

	/**
	 * Sets the context used by the filter.
	 * 
	 * @param context
	 *            the context to use.
	 */
	void setContext(Context context);

	/**
	 * Called once per frame. BaseFilterProgram advances its frame sequence here even when its face
	 * check skips drawing.
	 */
	void draw(RenderFrame frame);

	/**
	 * Returns whether the filter is enabled.
	 */
	boolean isEnabled();

	/**
	 * Enables or disables the filter.
	 */
	void setEnabled(boolean enabled);

}
