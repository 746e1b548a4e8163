// Stand-in for ExoPlayer r1's audio renderer: MediaPlayer plays the sound on the stream type given here.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    final int streamType;

    /** drmSessionManager is always null here: nothing is protected. */
    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector selector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        super(source);
        this.streamType = streamType;
    }
}
