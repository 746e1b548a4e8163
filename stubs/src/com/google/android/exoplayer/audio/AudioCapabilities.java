// Stand-in for ExoPlayer r1's AudioCapabilities: MediaPlayer routes the sound itself, so it holds nothing.
package com.google.android.exoplayer.audio;

import android.content.Context;

public class AudioCapabilities {
    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
