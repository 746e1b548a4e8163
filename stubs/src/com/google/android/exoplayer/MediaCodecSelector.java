// Stand-in for ExoPlayer r1's MediaCodecSelector: MediaPlayer picks its own codecs, so there is only the default.
package com.google.android.exoplayer;

/**
 * In ExoPlayer r1 this is an interface with a DEFAULT constant.
 */
public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
