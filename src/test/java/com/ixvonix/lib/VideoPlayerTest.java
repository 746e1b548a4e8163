/*
 * Runs VideoPlayer on Robolectric's shadow MediaPlayer and records every playback state and error
 * it reports into shared lists. startPlayer sets up the player in the player screen's order. Its
 * listener releases and rebuilds the player whenever playback ends, so one test can watch a clip
 * loop. Each test registers media info or an exception for the clip URI before starting, then
 * advances the main looper and compares the recorded sequence.
 */
package com.ixvonix.lib;

import static com.google.android.exoplayer.ExoPlayer.STATE_ENDED;
import static com.google.android.exoplayer.ExoPlayer.STATE_IDLE;
import static com.google.android.exoplayer.ExoPlayer.STATE_PREPARING;
import static com.google.android.exoplayer.ExoPlayer.STATE_READY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** VideoPlayer over the ExoPlayer replacement, played by Robolectric's MediaPlayer, as the player screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri uri = Uri.parse("file:///sdcard/LiveEmoji/cache/VID_cache.mp4");
    /**
     * Shared by every player that startPlayer builds, so the states of a rebuilt player continue
     * the same list.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();
    /**
     * Reassigned on each rebuild; when playback ends, the listener releases whichever instance the
     * field holds at that moment.
     */
    private VideoPlayer player;

    /** Like the player screen: build, seek to 0, prepare, attach the surface, play; at the end release and build anew. */
    private void startPlayer() {
        player = new VideoPlayer(new ExoPlayerRendererBuilder(context, Util.getUserAgent(context, "LiveEmoji"), uri));
        player.addListener(new VideoPlayer.PlayerListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                states.add(playbackState);
                if (playbackState == STATE_ENDED) {
                    // The ended player is released before startPlayer puts a new one in the field.
                    player.release();
                    startPlayer();
                }
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }
        });
        player.seekTo(0);
        player.prepare();
        player.setSurface(new SurfaceView(context).getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    @Test
    public void playsToTheEndAndLoops() {
        // Duration 1000 ms, preparation delay 100 ms. The player is READY at about 100 ms and
        // ENDED at about 1100 ms, and the rebuilt player is READY at about 1200 ms. Its end at
        // about 2200 ms lies beyond the 1500 ms run, so only one ENDED is recorded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 100));
        startPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // PREPARING twice: once from prepare, once when play is asked for.
        assertEquals(Arrays.asList(STATE_PREPARING, STATE_PREPARING, STATE_READY, STATE_ENDED,
                STATE_PREPARING, STATE_PREPARING, STATE_READY), states);
        assertEquals(0, errors.size());
    }

    @Test
    public void unreadableVideoReportsAnError() {
        // Registering an exception for the URI makes the shadow fail when the player sets that
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, uri), new IOException("bad file"));
        startPlayer();
        // Running only the pending tasks is enough, because the failure needs no clock time to
        // pass.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        // A failed load goes from PREPARING straight to IDLE, with no READY.
        assertEquals(Arrays.asList(STATE_PREPARING, STATE_IDLE), states);
    }
}
