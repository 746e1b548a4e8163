package com.ixvonix.lib;

/**
 * Interface definition for callbacks on playback progress changes.
 */
public interface PlayerListener {

	/**
	 * Called when the play progress changes.
	 * 
	 * @param progress
	 *            the current play progress.
	 */
	void onProgressChanged(int progress);

	/**
	 * Called when the current name changes.
	 */
	void onNameChanged(String name);

	/**
	 * Notifies the end of the playback.
	 */
	void onFinish();

	/**
	 * Notifies the stop of the playback.
	 */
	void onStopped();

	void onIndexChanged(int next);
	
	void onRelease();

	void onReady();

}
