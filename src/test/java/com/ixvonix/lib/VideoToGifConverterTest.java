package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import org.jalmevia.giffle.Giffle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The converter's choice of one decoded frame per 80 ms slot, written to a GIF by the Giffle replacement. */
@RunWith(RobolectricTestRunner.class)
public class VideoToGifConverterTest {

    private static int color(int frame) {
        return Color.rgb(frame * 20, 255 - frame * 20, frame % 2 * 255);
    }

    @Test
    public void eachSlotGetsTheNearestFrame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoToGifConverter converter = new VideoToGifConverter("/sdcard/clip.mp4", null, activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.removeViewAt(decor.getChildCount() - 1); // the converter's GL view; stops its GL thread
        for (String name : new String[]{"frameTimes", "encodedTimes"}) {
            set(converter, name, new ArrayList<Long>());
        }
        set(converter, "frameBitmaps", new HashMap<Long, Bitmap>());
        Method encodeFrame = VideoToGifConverter.class.getDeclaredMethod("encodeFrame", Giffle.class, Bitmap.class, long.class);
        encodeFrame.setAccessible(true);

        File gif = File.createTempFile("emoji_", ".gif");
        Giffle giffle = new Giffle();
        giffle.a(gif.getPath(), 320, 320);
        // 13 frames at 30 fps, 0 to 400 ms
        for (int i = 0; i <= 12; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color(i));
            assertEquals(true, encodeFrame.invoke(converter, giffle, frame, i * 100000L / 3));
        }
        giffle.Close();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // slots 0, 80, 160, 240, 320, 400 ms take the frames at 0, 67, 167, 233, 333, 400 ms
            int[] expected = {0, 2, 5, 7, 10, 12};
            assertEquals(expected.length, reader.getNumImages(true));
            for (int i = 0; i < expected.length; i++) {
                BufferedImage image = reader.read(i);
                assertEquals(320, image.getWidth());
                assertEquals(320, image.getHeight());
                assertEquals(color(expected[i]) & 0xffffff, image.getRGB(160, 160) & 0xffffff);
            }
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = VideoToGifConverter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
