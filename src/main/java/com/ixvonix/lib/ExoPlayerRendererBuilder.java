/*
 * Builds the ExoPlayer renderer set for one media URI and hands it to a VideoPlayer. One
 * allocator, bandwidth meter and URI data source feed a single ExtractorSampleSource. The video,
 * audio and text renderers all read from that source. The player is their event listener, and its
 * main handler is the thread their events arrive on.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class ExoPlayerRendererBuilder implements VideoPlayer.RendererBuilder {

    /**
     * 65536 bytes per allocator segment, and also one factor of the total buffer size.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

    /**
     * 65536 * 256 = 16777216 bytes (16 MiB), the buffer size passed to ExtractorSampleSource. That
     * call gives no extractors, so the library's defaults pick the container format.
     */
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExoPlayerRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(VideoPlayer player) {
        // data source
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        Handler mainHandler = player.getMainHandler();
        // No listener is given, so bandwidth is measured but not reported here; the meter still
        // goes to the player at the end.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

        // sampler for samples
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, mainHandler,
                player, 0);

        // Renderer for samples
        MediaCodecVideoTrackRenderer videoRenderer =
                new MediaCodecVideoTrackRenderer(context, sampleSource,  MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L, mainHandler, player, 50);
        // The video renderer above scales to fit, allows 5000 ms for joining and reports every 50
        // dropped frames. This audio renderer has no DRM session manager, plays clear samples
        // without keys and outputs on the music stream.
        MediaCodecAudioTrackRenderer audioRenderer =
                new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT,
                        null, true, mainHandler, player,
                        AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player, mainHandler.getLooper());

        // There are four slots but only three are filled, so index 3 stays null.
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;

        player.onRenderers(renderers, bandwidthMeter);
    }

    /**
     * All building finishes inside buildRenderers, so nothing is left to cancel.
     */
    @Override
    public void cancel() {
    }
}
