/*
 * Checks how VideoToGifConverter picks frames for its GIF and how it reports a clip that is too
 * short. assertGifFrames builds a converter and resets its private frame lists with set. It then
 * calls the private encodeFrame through reflection once per coloured bitmap, reads the written GIF
 * back with ImageIO and checks each image's centre colour. The other test makes the clip's
 * duration zero and starts the converter twice, waiting for each failing run to end before the
 * next start.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;

import com.ixvonix.lib.VideoToGifConverter.ConverterListener;

import org.jalmevia.giffle.Giffle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The converter's choice of one decoded frame per 80 ms slot, written to a GIF by the Giffle replacement, and its runs. */
@RunWith(RobolectricTestRunner.class)
public class VideoToGifConverterTest {

    /**
     * Gives each frame index its own colour: red rises by 20 per frame, green falls by 20, and
     * blue alternates between 0 and 255. Frame 2 is rgb(40, 215, 0) and frame 12 is rgb(240, 15,
     * 0), so every value stays within 0 to 255 for the 13 frames used.
     */
    private static int color(int frame) {
        return Color.rgb(frame * 20, 255 - frame * 20, frame % 2 * 255);
    }

    private static VideoToGifConverter converter(ConverterListener listener) {
        // The converter is built with a fully set-up activity, whose window it adds a view to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoToGifConverter converter = new VideoToGifConverter("/sdcard/clip.mp4", listener, activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.removeViewAt(decor.getChildCount() - 1); // the converter's GL view; stops its GL thread
        return converter;
    }

    /** Encodes frames at the given times (in µs); each GIF image must show the frame of the expected index. */
    private static void assertGifFrames(long[] times, int[] expected) throws Exception {
        // No listener is needed, because only encodeFrame is exercised.
        VideoToGifConverter converter = converter(null);
        // The two time lists and the bitmap map get fresh empty collections, so encodeFrame starts
        // with no earlier frames.
        for (String name : new String[]{"frameTimes", "encodedTimes"}) {
            set(converter, name, new ArrayList<Long>());
        }
        set(converter, "frameBitmaps", new HashMap<Long, Bitmap>());
        // encodeFrame is private and takes the GIF writer, the decoded frame and its time in
        // microseconds.
        Method encodeFrame = VideoToGifConverter.class.getDeclaredMethod("encodeFrame", Giffle.class, Bitmap.class, long.class);
        encodeFrame.setAccessible(true);

        File gif = File.createTempFile("emoji_", ".gif");
        Giffle giffle = new Giffle();
        giffle.a(gif.getPath(), 320, 320);
        for (int i = 0; i < times.length; i++) {
            // Each frame is a solid-colour 64×64 bitmap, so the centre pixel of the 320×320 image
            // reads that colour however the frame is placed or scaled.
            Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color(i));
            // encodeFrame must return true for every frame fed to it.
            assertEquals(true, encodeFrame.invoke(converter, giffle, frame, times[i]));
        }
        // Closing finishes the file before ImageIO reads it.
        giffle.Close();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // getNumImages(true) scans the whole file, so the count is the number of images
            // actually written, one per 80 ms slot.
            assertEquals(expected.length, reader.getNumImages(true));
            for (int i = 0; i < expected.length; i++) {
                BufferedImage image = reader.read(i);
                assertEquals(320, image.getWidth());
                assertEquals(320, image.getHeight());
                // getRGB includes alpha, so both sides are masked to their 24 colour bits before
                // comparing.
                assertEquals(color(expected[i]) & 0xffffff, image.getRGB(160, 160) & 0xffffff);
            }
        }
    }

    @Test
    public void eachSlotGetsTheNearestFrame() throws Exception {
        // 13 frames at 30 fps, 0 to 400 ms: slots 0, 80, 160, 240, 320, 400 ms take the frames at
        // 0, 67, 167, 233, 333, 400 ms
        long[] times = new long[13];
        for (int i = 0; i < times.length; i++) {
            // Frame times in microseconds: i * 100000 / 3 gives 0, 33333, 66666 and so on, up to
            // 400000 for i = 12.
            times[i] = i * 100000L / 3;
        }
        // For the 80 ms slot, frame 2 at 66.7 ms is 13.3 ms away and frame 3 at 100 ms is 20 ms
        // away, so index 2 is expected.
        assertGifFrames(times, new int[]{0, 2, 5, 7, 10, 12});
        // 5 frames at 10 fps: the 160 and 240 ms slots both take the frame at 200 ms
        assertGifFrames(new long[]{0, 100000, 200000, 300000, 400000}, new int[]{0, 1, 2, 2, 3, 4});
    }

    @Test
    public void aClipTooShortIsReportedOnEveryStart() throws Exception {
        // A reported duration of "0" for the clip path the converter was built with makes every
        // run fail as too short.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("file:///sdcard/clip.mp4")), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        BlockingQueue<Thread> errors = new LinkedBlockingQueue<>();
        VideoToGifConverter converter = converter(new ConverterListener() {
            @Override public void onProgress(int current, int total) {}
            @Override public void onComplete(String fileName) {}
            // Checks the message and hands back the calling thread so the loop can wait on it.
            @Override public void onError(String message) {
                assertEquals("Video is too short", message);
                errors.add(Thread.currentThread());
            }
            @Override public void onReady() {}
        });
        for (int i = 0; i < 2; i++) {
            converter.start();
            // Waits up to five seconds for the error; null means no error was reported.
            Thread run = errors.poll(5, TimeUnit.SECONDS);
            assertNotNull(run);
            // Joining lets the first run finish before start is called again, so the second error
            // comes from a new run.
            run.join();
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in VideoToGifConverter itself; setAccessible
        // allows writing private ones.
        Field field = VideoToGifConverter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
