// Stand-in for the native Giffle GIF encoder (not published): the members the app calls, encoding with com.squareup:gifencoder.
package org.jalmevia.giffle;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * a(path, width, height) opens a looping GIF of that size, a(bitmap) scales a frame to it and
 * appends it, Close() finishes the file. The app samples one frame every 80 ms, so each frame
 * shows for 80 ms.
 */
public class Giffle {
    private static final long FRAME_DELAY_MS = 80;

    private OutputStream out;
    private GifEncoder encoder;
    private int width, height;
    private final ImageOptions options = new ImageOptions().setDelay(FRAME_DELAY_MS, TimeUnit.MILLISECONDS);

    public boolean a(String path, int width, int height) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            encoder = new GifEncoder(out, width, height, 0);
            this.width = width;
            this.height = height;
            return true;
        } catch (IOException e) {
            Close();
            return false;
        }
    }

    public boolean a(Bitmap frame) {
        if (encoder == null) {
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != frame) {
            scaled.recycle();
        }
        try {
            encoder.addImage(pixels, width, options);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void Close() {
        try {
            if (encoder != null) {
                encoder.finishEncoding();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
            // the file stays incomplete
        } finally {
            encoder = null;
            out = null;
        }
    }
}
