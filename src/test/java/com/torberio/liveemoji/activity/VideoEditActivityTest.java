/*
 * Drives the text-animation edit screen under Robolectric and checks the result it hands back; the
 * screen is launched with a result_uri extra naming a cached video. setUp writes a zero-filled
 * 3000-byte file and registers a 2000 ms duration for it with the metadata retriever shadow, so
 * the screen can read a length once start() builds it. One test confirms with no text and expects
 * the original path back. The other picks an animation and some text, confirms, exports, and
 * follows the export's failure path to the toast, the analytics event and the result extras.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvonix.lib.ScaleRotateEffect;
import com.ixvonix.lib.StoragePaths;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.videoedit.animation.FrameLoopView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The edit screen from the player's Intent: the text and animation picked, then the export. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;

    @Before
    public void setUp() throws IOException {
        // The file is rewritten before each test, so every test starts from the same bytes at the
        // same path.
        video = new File(StoragePaths.getCacheDirPath(), "VID_cache.mp4");
        Files.write(video.toPath(), new byte[3000]);
        // The metadata shadow answers only lookups made with an equal DataSource, here one built
        // from the context and a Uri parsed from the bare path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(video.getPath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    }

    private VideoEditActivity start() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable when the test gets it.
        return Robolectric.buildActivity(VideoEditActivity.class,
                new Intent(app, VideoEditActivity.class).putExtra("result_uri", video.getPath())).setup().get();
    }

    @Test
    public void noTextReturnsTheOriginal() {
        VideoEditActivity activity = start();
        activity.findViewById(R.id.iv_actionbar_right1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With no text the result path is the input path unchanged.
        assertEquals(video.getPath(), shadowOf(activity).getResultIntent().getStringExtra("result_uri"));
    }

    /** The encoder's input here stops at the decoded frame (no GL frames): the error path returns the original. */
    @Test
    public void theTextIsExportedWithThePickedAnimation() throws Exception {
        // The extractor shadow needs a track for the file: a 64x64 AVC format whose duration of
        // 2000000 microseconds matches the 2000 ms metadata value, with 3000 bytes of sample data.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 64);
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        // This DataSource is built from the plain path string, not from a context and Uri as in
        // setUp, so it is a separate key for the extractor shadow.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[3000]);
        VideoEditActivity activity = start();
        activity.findViewById(R.id.rb_words_effect2).performClick();
        ((EditText) activity.findViewById(R.id.edt_anim)).setText("hello");
        // Confirming applies the chosen effect and text to the preview before any export is
        // started.
        activity.findViewById(R.id.tv_confirm).performClick();
        FrameLoopView preview = (FrameLoopView) activity.findViewById(R.id.frame_looper);
        assertTrue(preview.getFrameProvider() instanceof ScaleRotateEffect);
        assertEquals("hello", preview.getDisplayText());

        // Starting the export shows a progress dialog first.
        activity.findViewById(R.id.iv_actionbar_right1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Polls up to 500 times at 10 ms, about 5 s at most, and idles the main looper each time
        // so callbacks posted from the background export run; it stops as soon as the screen
        // finishes.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.add_text_animation_failed), ShadowToast.getTextOfLatestToast());
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getEvents();
        assertEquals("video_process_error", events.get(events.size() - 1).name);
        // Even on failure the result carries the original path plus the picked effect's display
        // name and the typed text.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(video.getPath(), result.getStringExtra("result_uri"));
        assertEquals(app.getString(R.string.text_animation_effect2), result.getStringExtra("text_animation"));
        assertEquals("hello", result.getStringExtra("animation_text"));
    }
}
