/*
 * Turns a video file into a 320x320 GIF stored in the StoragePaths gif directory, named after the
 * current time in milliseconds. It samples one frame every 80 ms of the video with VideoReader,
 * passes each frame to giffle.a, and reports progress scaled to progressMax. It returns the
 * canonical GIF path. It returns null for an empty input path, an unresolvable output path, a null
 * createGiffle result or a false giffle.a result.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.jalmevia.giffle.Giffle;

public class GifExporter {
    public static String exportGif(String path, BaseActivity.ItemSelectListener listener, int progressMax) {
        String gifPath = null;
        if (!TextUtils.isEmpty(path)) {
            String gifDir = StoragePaths.getGifDir();
            File gifFile = new File(gifDir);
            if (!gifFile.exists()) {
                gifFile.mkdirs();
            }
            gifFile = new File(gifDir + "/emoji_" + System.currentTimeMillis() + ".gif");
            try {
                gifPath = gifFile.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (gifPath == null) {
                return null;
            }
            Giffle giffle = createGiffle(gifPath, GifConfig.GIF_WIDTH, GifConfig.GIF_HEIGHT);
            if (giffle != null) {
                System.gc();
                VideoReader reader = new VideoReader(path);
                int duration = reader.getDuration();
                // Integer division drops any partial step. A 1000 ms video gives 12 frames,
                // sampled at 0 through 880 ms.
                int frames = duration / GifConfig.FRAME_STEP_MS;
                for (int i = 0; i < frames; i++) {
                    long stamp = i*(long)GifConfig.FRAME_STEP_US;
                    Bitmap frame = reader.getFrame(stamp);
                    // A missing frame ends the loop early, but the path of the GIF written so far
                    // is still returned.
                    if (frame == null) {
                        break;
                    }
                    if (!giffle.a(frame)) {
                        // Error
                        reader.stop();
                        giffle.Close();
                        return null;
                    }
                    // Progress counts finished frames. For example, frame index 5 of 12 with
                    // progressMax 100 reports 50.
                    int progress = (int) ((i + 1) / (float) frames * progressMax);
                    if (listener != null) {
                        listener.onItemSelect(progress);
                    }
                }
                reader.stop();
                giffle.Close();
                return gifPath;
            }
        }
        return null;
    }

    private static Giffle createGiffle(String gifPath, int width, int height) {
        Giffle giffle = new Giffle();
        if (giffle.a(gifPath, width, height)) {
            return giffle;
        }
        return null;
    }
}
