// Stand-in for ExoPlayer r1's video renderer: MediaPlayer draws the picture; this one reports its size to the listener.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(Context context, ExtractorSampleSource source, MediaCodecSelector selector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    void notifyVideoSize(final int width, final int height) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rotation is always 0 and the pixel ratio always 1, where the real renderer
                // reports the stream's values.
                eventListener.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
    }
}
