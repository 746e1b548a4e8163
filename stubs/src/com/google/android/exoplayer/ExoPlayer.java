// Stand-in for ExoPlayer r1's player (not served by any registry): plays what the renderers' source names through android.media.MediaPlayer.
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a concrete class built with new; in ExoPlayer r1, ExoPlayer is an interface obtained
 * from ExoPlayer.Factory.newInstance.
 */
public class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /**
         * This takes any Exception; the r1 listener receives an ExoPlaybackException.
         */
        void onPlayerError(Exception error);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private Surface surface;
    private boolean playWhenReady;
    private boolean prepared;
    private int state = STATE_IDLE;
    private long seekPositionMs;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Plays the source of the first renderer; null slots are skipped. */
    public void prepare(TrackRenderer... renderers) {
        ExtractorSampleSource source = null;
        int streamType = -1;
        for (TrackRenderer renderer : renderers) {
            if (renderer == null) {
                continue;
            }
            if (source == null) {
                source = renderer.source;
            }
            if (renderer instanceof MediaCodecVideoTrackRenderer) {
                videoRenderer = (MediaCodecVideoTrackRenderer) renderer;
            } else if (renderer instanceof MediaCodecAudioTrackRenderer) {
                streamType = ((MediaCodecAudioTrackRenderer) renderer).streamType;
            }
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (seekPositionMs > 0) {
                    mp.seekTo((int) seekPositionMs);
                }
                if (playWhenReady) {
                    mp.start();
                }
                setState(STATE_READY);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setState(STATE_READY);
                }
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new Exception("MediaPlayer error " + what + "/" + extra));
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoRenderer != null) {
                    videoRenderer.notifyVideoSize(width, height);
                }
            }
        });
        setState(STATE_PREPARING);
        try {
            if (streamType != -1) {
                player.setAudioStreamType(streamType);
            }
            source.open(player);
            applySurface();
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    /** A surface that is not valid yet is held back until it is set again. */
    public void setSurface(Surface surface) {
        // ExoPlayer r1 has no setSurface; there the surface goes to the video renderer through
        // sendMessage.
        this.surface = surface;
        if (mediaPlayer != null) {
            applySurface();
        }
    }

    public void seekTo(long positionMs) {
        seekPositionMs = positionMs;
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state != STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyListeners();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        state = STATE_IDLE;
    }

    private void applySurface() {
        mediaPlayer.setSurface(surface != null && surface.isValid() ? surface : null);
    }

    private void fail(Exception error) {
        prepared = false;
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void setState(int state) {
        this.state = state;
        notifyListeners();
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
