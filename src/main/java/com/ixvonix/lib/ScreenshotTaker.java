/*
 * Saves the current read framebuffer as a JPEG in a LIVEEMOJI folder under the public Pictures
 * directory and reports the outcome to the UI handler. RecordState sets viewWidth and viewHeight
 * from the surface size and calls takeScreenshot on the render thread while its offscreen
 * framebuffer is bound. captureRequested gates the capture, and saved, which is set after a
 * successful write, makes RecordState stop drawing.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ScreenshotTaker {
    int viewWidth;
    int viewHeight;
    private Context context;
    private CameraFragmentHandler uiHandler;
    /**
     * takeScreenshot never clears captureRequested; saved turns true only once a file has been
     * written.
     */
    boolean captureRequested, saved;
    public ScreenshotTaker(Context context, CameraFragmentHandler callback) {
        this.context = context;
        uiHandler = callback;
        captureRequested = false;
        saved = false;
    }
    /**
     * Creates any missing directories, ignoring the result of mkdirs, and returns the absolute
     * path either way.
     */
    public final String ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
    /**
     * Every failure sends MSG_IMAGE_FAILED and returns false. Negative sizes are rejected up
     * front, while a zero size passes this check and then fails at bitmap creation. Success sends
     * MSG_IMAGE_SAVED with the path under "uri".
     */
    public final boolean takeScreenshot() {
        if (captureRequested) {
            if (viewWidth < 0) {
                uiHandler.sendEmptyMessage(CameraFragmentHandler.MSG_IMAGE_FAILED);
                return false;
            }
            if (viewHeight < 0) {
                uiHandler.sendEmptyMessage(CameraFragmentHandler.MSG_IMAGE_FAILED);
                return false;
            }
            Bitmap bitmap = readPixelsToBitmap(0, 0, viewWidth, viewHeight);
            if (bitmap == null) {
                uiHandler.sendEmptyMessage(CameraFragmentHandler.MSG_IMAGE_FAILED);
                return false;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + File.separator + "LIVEEMOJI");
            // The name has one-second resolution, so two captures in the same second share a path,
            // and the second rewrites the file.
            String path = ensureDirectory(dir) + File.separator + "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
            File file = new File(path);
            try {
                file.createNewFile();
            } catch (IOException e) {
                uiHandler.sendEmptyMessage(CameraFragmentHandler.MSG_IMAGE_FAILED);
                return false;
            }
            FileOutputStream stream;
            try {
                stream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                uiHandler.sendEmptyMessage(CameraFragmentHandler.MSG_IMAGE_FAILED);
                return false;
            }
            // Encodes as JPEG at quality 100; the stream is closed whatever the result, and a
            // close error is only printed.
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!success) {
                uiHandler.sendEmptyMessage(CameraFragmentHandler.MSG_IMAGE_FAILED);
                return false;
            }
            Message msg = uiHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("uri", path);
            msg.setData(b);
            msg.what = CameraFragmentHandler.MSG_IMAGE_SAVED;
            uiHandler.sendMessage(msg);
            saved = true;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Reads RGBA bytes from the bound framebuffer and returns an ARGB_8888 bitmap, or null when
     * reading or creation throws, for example on a zero size or an OutOfMemoryError.
     */
    private static Bitmap readPixelsToBitmap(int x, int y, int width, int height) {
        Bitmap bitmap = null;
        int pixelBuffer[] = new int[width * height];
        int resultBuffer[] = new int[width * height];
        IntBuffer buffer = IntBuffer.wrap(pixelBuffer);
        buffer.position(0);
        try {
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            // Flip vertically and swap red and blue channels
            for (int i = 0; i < height; i++) {
                int srcIndex = i * width;
                // GL rows start at the bottom, so row i goes to row height-1-i; with height 4, row
                // 0 becomes row 3.
                int dstIndex = (height - i - 1) * width;
                for (int j = 0; j < width; j++) {
                    int pix = pixelBuffer[srcIndex + j];
                    // Bytes R, G, B, A read into a little-endian int give 0xAABBGGRR; moving red
                    // and blue gives Bitmap's 0xAARRGGBB. Example: opaque red 0xFF0000FF becomes
                    // 0xFFFF0000.
                    int r = (pix >> 16) & 0xff;
                    int b = (pix << 16) & 0xff0000;
                    int g = pix & 0xff00ff00;
                    resultBuffer[dstIndex + j] = g | b | r;
                }
            }
            bitmap = Bitmap.createBitmap(resultBuffer, width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            Logger.warn("ScreenshotTaker", "createBitmapFromGLSurface: " + e.getMessage());
        }
        return bitmap;
    }
}
