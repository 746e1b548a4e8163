/*
 * Burns a text effect into every frame of a video's picture track, then copies the sound back in.
 * proceed() runs overlay() on a new thread. There the extractor feeds the decoder, and each
 * decoded frame lands on an OutputSurface and is read back as a bitmap. The effect's picture for
 * that timestamp is drawn over it, and the result is converted to YUV420 planar bytes and handed
 * to the encoder one frame late. start() must run before proceed(), because drawText locks on the
 * effect that start() sets; cancel() only raises a flag that the loop checks between frames.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a copy of a video with an animated text over it: each decoded frame gets the text
 * effect's frame at the same time drawn in, and is encoded into the output file by VideoEncoder.
 * start() takes the effect and its text and reports ready; proceed() does the work on a thread of
 * its own, which reports progress (in ms of the video), then success or an error. cancel() stops
 * it and deletes the output.
 */
public class TextOverlayTask {
    private static final String TAG = TextOverlayTask.class.getSimpleName();
    /**
     * Each output dequeue in overlay() waits at most 10 ms, in microseconds as MediaCodec expects.
     */
    private static final int TIMEOUT_US = 10000;

    /**
     * onReady is called by start() on its caller's thread; the other callbacks come from the
     * worker thread that proceed() starts. onProgress gets the current frame's time and the
     * track's duration, both in ms.
     */
    public interface Listener {
        void onProgress(int progress, int total);

        void onSuccess();

        void onError(String errorMsg);

        void onReady();
    }

    private final String inputPath;
    private final String outputPath;
    private final Listener listener;
    private TextEffect effect;
    /**
     * Written by cancel() on any thread and read by the worker loop; volatile makes the write seen
     * without a lock.
     */
    private volatile boolean cancelled;

    /**
     * Only stores the paths and the listener; nothing is opened until proceed().
     */
    public TextOverlayTask(String inputPath, String outputPath, Listener listener, Activity activity) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.listener = listener;
    }

    /**
     * The effect draws the text; it may be the one a preview plays, so it is used under its lock.
     */
    public void start(TextEffect frameProvider, String text) {
        // Until this runs, effect is null, and the synchronized block in drawText would throw a
        // NullPointerException that proceed() reports through onError.
        effect = frameProvider;
        synchronized (effect) {
            effect.setText(text);
        }
        listener.onReady();
    }

    public void proceed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    overlay();
                    // A cancelled run returns from overlay() normally with a partial file, which
                    // is deleted here; neither onSuccess nor onError is called.
                    if (cancelled) {
                        new File(outputPath).delete();
                    } else {
                        // the encoder writes only pictures: the recording's sound is carried over
                        AudioRecorder.addAudioTrack(outputPath, inputPath);
                        listener.onSuccess();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Adding text failed: " + e);
                    // String.valueOf passes the text "null" when the exception has no message.
                    listener.onError(String.valueOf(e.getMessage()));
                }
            }
        }, TAG).start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void overlay() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        VideoEncoder encoder = null;
        try {
            extractor.setDataSource(inputPath);
            MediaFormat format = null;
            // The format == null test ends the loop at the first video track, so later video
            // tracks are ignored.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    extractor.selectTrack(i);
                    format = extractor.getTrackFormat(i);
                }
            }
            // A file with only audio ends here, and the exception reaches onError.
            if (format == null) {
                throw new IOException("File should contain video");
            }
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Microseconds to ms, e.g. 12 500 000 µs gives 12500.
            int durationMs = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            OutputSurface outputSurface = new OutputSurface(width, height);
            decoder.configure(format, outputSurface.getSurface(), null, 0);
            decoder.start();

            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // A frame is held back until the next one comes, so that the last goes with end of stream.
            byte[] heldFrame = null;
            int frameIndex = 0;
            // Ends on the output buffer flagged end of stream, or at the first check after
            // cancel().
            while (!outputDone && !cancelled) {
                if (!inputDone) {
                    // Once end of stream has been queued, no more input is queued; the loop keeps
                    // going only to drain output.
                    inputDone = VideoDecoder.queueNextSample(decoder, extractor, inputBuffers);
                }
                // Negative results (no buffer yet, format or buffer changes) are skipped and the
                // loop simply polls again.
                int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    // Empty buffers, such as a bare end-of-stream buffer, are released unrendered,
                    // so waitForFrame never waits for a frame that will not come.
                    boolean render = info.size != 0;
                    // Releasing with render true sends the frame to the surface; it has to come
                    // before waitForFrame.
                    decoder.releaseOutputBuffer(outputIndex, render);
                    if (render) {
                        outputSurface.waitForFrame();
                        outputSurface.drawFrame(true);
                        // E.g. presentationTimeUs 1 533 333 gives 1533.
                        int timeMs = (int) (info.presentationTimeUs / 1000);
                        byte[] frame = drawText(outputSurface.getFrameBitmap(), timeMs);
                        // Made at the first rendered frame, so a stream that yields no frame
                        // creates no encoder and the finally block has none to release.
                        if (encoder == null) {
                            encoder = new VideoEncoder(new File(outputPath), width, height, MediaConfig2.getInstance().getVideoBitrate());
                        }
                        // With three frames A, B, C: A is held, then B sends A as index 0 and C
                        // sends B as index 1, and C leaves the loop held.
                        if (heldFrame != null) {
                            encoder.encodeFrame(heldFrame, frameIndex++, false);
                        }
                        heldFrame = frame;
                        listener.onProgress(timeMs, durationMs);
                    }
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // heldFrame is only set after the encoder exists, so encoder is not null here; on
            // cancel the held frame is dropped.
            if (heldFrame != null && !cancelled) {
                encoder.encodeFrame(heldFrame, frameIndex, true);
            }
        } finally {
            // Runs on success, cancel and failure alike.
            extractor.release();
            if (decoder != null) {
                // release is allowed in any state, also when configure or start failed
                decoder.release();
            }
            if (encoder != null) {
                try {
                    encoder.release();
                } catch (IllegalStateException e) {
                    // a muxer that started but got no sample cannot be stopped
                    Logger.e(TAG, "Encoder release: " + e);
                }
            }
        }
    }

    /**
     * The frame with the effect's picture at timeMs scaled over it, as YUV420 planar for the encoder.
     */
    byte[] drawText(Bitmap frame, long timeMs) {
        Picture text;
        // Only recordFrame is done under the lock; the returned Picture is drawn after the lock is
        // given up.
        synchronized (effect) {
            text = effect.recordFrame(timeMs);
        }
        // Canvas needs a mutable bitmap, so an immutable frame is copied first.
        Bitmap out = frame.isMutable() ? frame : frame.copy(Bitmap.Config.ARGB_8888, true);
        // A null or zero-sized picture leaves the frame as it is, and it is converted unchanged.
        if (text != null && text.getWidth() > 0 && text.getHeight() > 0) {
            Canvas canvas = new Canvas(out);
            // The picture is stretched to the frame on each axis, e.g. a 720x1280 picture over a
            // 1080x1920 frame is scaled by 1.5 both ways.
            canvas.scale((float) out.getWidth() / text.getWidth(), (float) out.getHeight() / text.getHeight());
            canvas.drawPicture(text);
        }
        int width = out.getWidth();
        int height = out.getHeight();
        int[] argb = new int[width * height];
        // One packed ARGB int per pixel, with a row stride of width.
        out.getPixels(argb, 0, width, 0, 0, width, height);
        return toYuv420Planar(argb, width, height);
    }

    /**
     * BT.601 video range: the Y plane, then U and V at half size, each taken from the top-left pixel
     * of its 2x2 block.
     */
    static byte[] toYuv420Planar(int[] argb, int width, int height) {
        // For a 4x2 frame: 8 Y bytes, then 2 U and 2 V bytes, 12 in all, which is 8 * 3 / 2.
        int frameSize = width * height;
        int chromaWidth = width / 2;
        byte[] yuv = new byte[frameSize * 3 / 2];
        int u = frameSize;
        int v = frameSize + frameSize / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                // Alpha is dropped; only red, green and blue feed the conversion.
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // White (255, 255, 255) gives (56100 + 128) >> 8 = 219, plus 16 = 235; black gives
                // 16. The cast keeps the low 8 bits.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Only the pixel at an even row and even column writes chroma, one sample per 2x2
                // block.
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = y / 2 * chromaWidth + x / 2;
                    // For any grey, where r = g = b, the weights sum to zero, so U and V both come
                    // out at 128.
                    yuv[u + i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
