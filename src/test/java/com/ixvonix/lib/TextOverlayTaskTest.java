/*
 * Checks the export's overlay step. TextOverlayTask must call onReady once when start is given an
 * effect and text. drawText then scales the effect's frame over a decoded bitmap and returns
 * planar YUV420 bytes, whose planes the test reads at known offsets. A second test checks that a
 * VideoEncoder released before any frame ends with no muxer.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The export's own step: the effect's frame scaled over a decoded frame, handed on as YUV420 planar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextOverlayTaskTest {

    @Test
    public void theTextIsDrawnOverTheFrameAtTheVideoSize() {
        final int[] ready = {0};
        TextOverlayTask task = new TextOverlayTask("in.mp4", "out.mp4", new TextOverlayTask.Listener() {
            @Override public void onProgress(int progress, int total) {}
            @Override public void onSuccess() {}
            @Override public void onError(String errorMsg) {}
            @Override public void onReady() { ready[0]++; }
        }, null);
        // The preview's effect is half the video's size.
        task.start(new StaticTextEffect(160, 160, RuntimeEnvironment.getApplication()), "HELLO");
        // start has to call onReady once, before it returns.
        assertEquals(1, ready[0]);
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        byte[] yuv = task.drawText(frame, 2500);

        // Planar YUV420 for 320 x 320 is a full Y plane of 102400 bytes and two quarter-size
        // chroma planes of 25600 bytes each, 153600 in total. U starts at offset 102400 and V at
        // 128000.
        assertEquals(320 * 320 * 3 / 2, yuv.length);
        // blue in BT.601 video range: Y 41, U 240, V 110
        assertEquals(41, yuv[0] & 0xff);
        assertEquals(240, yuv[320 * 320] & 0xff);
        assertEquals(110, yuv[320 * 320 * 5 / 4] & 0xff);
        // The white text (Y 235) lies near the bottom, across more than the preview's width.
        int left = 320, right = -1, top = 320;
        for (int i = 0; i < 320 * 320; i++) {
            // The threshold 200 falls between blue's Y of 41 and the text's Y of 235, so only text
            // pixels count.
            if ((yuv[i] & 0xff) > 200) {
                left = Math.min(left, i % 320);
                right = Math.max(right, i % 320);
                top = Math.min(top, i / 320);
            }
        }
        // right above 160 shows the text was scaled up from the 160-wide effect, and left and
        // right stay within 32-pixel margins (32 + 288 = 320).
        assertTrue(top > 240 && left >= 32 && right > 160 && right <= 288);
    }

    @Test
    public void anEncoderWithoutFramesReleasesItsMuxer() throws Exception {
        // An export cancelled before its first frame was encoded.
        VideoEncoder encoder = new VideoEncoder(new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp4"), 320, 320, 1000000);
        encoder.release();
        // After release with no frames encoded, the muxer field is set back to null.
        assertNull(getField(encoder, "muxer"));
    }
}
