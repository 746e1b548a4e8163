/*
 * Turns on looping for each MediaPlayer as soon as it reports being prepared.
 */
package com.ixvonix.lib;

import android.media.MediaPlayer;

public final class LoopingPlayerListener implements MediaPlayer.OnPreparedListener {
	@Override
	public final void onPrepared(MediaPlayer player) {
		player.setLooping(true);
	}
}
