/*
 * Reads a video's duration, width and height once through MediaMetadataRetriever, then frees the
 * retriever. It then sets up a FrameGrabber for the same path at that full size, and getFrame
 * reads individual frames from it. The grabber is given its path and output size before init; stop
 * shuts it down.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads frames of a video file at given times, at the video's own size, through a FrameGrabber.
 */
public class VideoReader {
    private final FrameGrabber grabber = new FrameGrabber();
    private final int duration;

    public VideoReader(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // extractMetadata returns null for a missing key, and parseInt then throws
        // NumberFormatException, so a file without duration or size metadata fails here.
        duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing left to free
        }
        // Path and size must be set before init, which uses them.
        grabber.setVideoPath(path);
        grabber.setOutputSize(width, height);
        grabber.init();
    }

    /** In milliseconds. */
    public int getDuration() {
        return duration;
    }

    /** null when there is no frame at timeUs or the wait for it is interrupted. */
    public Bitmap getFrame(long timeUs) {
        return grabber.grabFrame(timeUs);
    }

    public void stop() {
        grabber.shutdown();
    }
}
