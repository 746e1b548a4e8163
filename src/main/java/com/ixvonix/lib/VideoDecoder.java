/*
 * Renders chosen frames of a file's first video track onto a Surface. The constructor selects the
 * track and starts a decoder bound to the surface. seekFrame seeks, flushes and feeds samples
 * until the wanted frame is released for rendering. queueNextSample is static and is also used by
 * TextOverlayTask's decode loop. release stops the codec and frees the extractor.
 */
package com.ixvonix.lib;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first video track of a file onto a Surface, one requested frame at a time.
 */
public class VideoDecoder {
    private static final String TAG = VideoDecoder.class.getSimpleName();
    private static final long TIMEOUT_US = 10000;

    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;

    public VideoDecoder(String path, Surface output) {
        try {
            extractor.setDataSource(path);
            // The break stops at the first video track; if none is found, decoder stays null and
            // seekFrame returns false.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, output, null, 0);
                    decoder.start();
                    break;
                }
            }
        } catch (IOException e) {
            // Only an IOException is caught here; it leaves decoder null, so seekFrame returns
            // false.
            Logger.warn(TAG, "Cannot decode " + path + ": " + e);
        }
    }

    /**
     * Decodes from the sync frame before timeUs and renders the first frame at or after it.
     * Returns false when there is no such frame.
     */
    public boolean seekFrame(long timeUs) {
        if (decoder == null) {
            return false;
        }
        // Decoding has to start at a key frame, so frames from that sync point up to timeUs are
        // decoded and dropped.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Drops buffers still pending from an earlier seek, so the output starts at the new
        // position.
        decoder.flush();
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        boolean inputDone = false;
        // The loop exits only when a frame is rendered or end of stream comes out.
        while (true) {
            if (!inputDone) {
                inputDone = queueNextSample(decoder, extractor, inputBuffers);
            }
            int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex >= 0) {
                // E.g. with a sync frame at 0 and timeUs 2 000 000, frames up to 1 966 666 µs are
                // released unrendered, and the first one at 2 000 000 µs or later is shown.
                boolean render = info.size != 0 && info.presentationTimeUs >= timeUs;
                decoder.releaseOutputBuffer(outputIndex, render);
                if (render) {
                    return true;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return false;
                }
            }
        }
    }

    /**
     * Hands the extractor's next sample to the decoder when an input buffer is free, or end of
     * stream once the samples run out. Returns true when end of stream was queued.
     */
    static boolean queueNextSample(MediaCodec decoder, MediaExtractor extractor, ByteBuffer[] inputBuffers) {
        // With no free input buffer, false is returned and the caller tries again on its next
        // pass.
        int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (inputIndex < 0) {
            return false;
        }
        int size = extractor.readSampleData(inputBuffers[inputIndex], 0);
        // readSampleData returns a negative size once no samples remain.
        if (size < 0) {
            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        // The sample time is passed on so that the decoded buffer's presentationTimeUs matches it.
        decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return false;
    }

    public void release() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        extractor.release();
    }
}
