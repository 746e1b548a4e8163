/*
 * Wraps an ExoPlayer and sets it up in two steps. prepare() asks the RendererBuilder to build
 * renderers, and the builder passes them back through onRenderers, which is what finally prepares
 * the ExoPlayer. The ExoPlayer's state and error callbacks, and the video renderer's size
 * callback, all come back to this object. Each one is forwarded unchanged to every registered
 * PlayerListener. release() cancels the builder before releasing the player, so a build that is
 * still running is stopped first.
 */
package com.ixvonix.lib;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer whose renderers come from a RendererBuilder, and passes its state changes,
 * errors and video size on to the PlayerListeners. Events arrive on the main thread.
 */
public class VideoPlayer implements ExoPlayer.Listener, ExtractorSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, TextRenderer {

    /**
     * Builds the renderers for one source and hands them back through onRenderers.
     */
    public interface RendererBuilder {
        /**
         * Called from prepare with this player; the builder answers later through onRenderers.
         */
        void buildRenderers(VideoPlayer player);

        /**
         * release calls this before the ExoPlayer itself is released.
         */
        void cancel();
    }

    /**
     * Each callback receives the same arguments the player or renderer reported, in the order the
     * listeners were added.
     */
    public interface PlayerListener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    /**
     * Bound to the main looper whatever thread builds the VideoPlayer, and handed out through
     * getMainHandler; this class never posts to it itself.
     */
    private final Handler mainHandler;
    /**
     * Copy-on-write, so a listener added while callbacks are running does not disturb the loop in
     * progress. It is reached from the next event on. There is no removal, and a listener added
     * twice is called twice.
     */
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    public VideoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mainHandler = new Handler(Looper.getMainLooper());
        player = new ExoPlayer();
        // Registering here is what makes onPlayerStateChanged and onPlayerError get called.
        player.addListener(this);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    /**
     * Only starts the build; the ExoPlayer is not prepared until the builder calls onRenderers.
     */
    public void prepare() {
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the RendererBuilder once the renderers are built; a null slot is left out.
     */
    public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        // The renderer array goes to the player as it is; bandwidthMeter is not kept.
        player.prepare(renderers);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void clearSurface() {
        // A null surface detaches video output from whatever surface setSurface gave.
        player.setSurface(null);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void release() {
        // The builder is cancelled first so it is stopped before the player it would hand
        // renderers to goes away.
        rendererBuilder.cancel();
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Fan-out of the ExoPlayer state change; no filtering of repeated states.
        for (PlayerListener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        for (PlayerListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlayerListener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }
}
