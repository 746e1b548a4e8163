/*
 * Owns an MP4 MediaMuxer for one recording's audio and forwards prepare, start and stop to the
 * AudioMuxer that registered through setEncoder. The encoder thread later calls addTrack,
 * writeSampleData and finally stop, all synchronized on this object. The muxer starts as soon as
 * its single track is added. The static addAudioTrack works without any instance and merges a
 * finished audio file into a video file.
 */
package com.ixvonix.lib;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the recording's audio to an MP4 (AAC) file: the AudioMuxer registered with it encodes
 * the microphone and hands its track here. The microphone result goes to the render handler as
 * message 15 (arg1 0, arg2 1 when granted). addAudioTrack later joins the file to the video.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private final RenderHandler handler;
    private MediaMuxer muxer;
    private AudioMuxer encoder;
    /**
     * started is set once the muxer is running, and hasData once a sample was written; hasData
     * decides whether stop calls muxer.stop.
     */
    private boolean started, hasData;

    public AudioRecorder(String outputPath, RenderHandler handler) throws IOException {
        this.handler = handler;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void setEncoder(AudioMuxer encoder) {
        this.encoder = encoder;
    }

    public void prepare() throws IOException {
        if (encoder != null) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        if (encoder != null) {
            encoder.startRecording();
        }
    }

    /** Returns once the encoder has finished and the file is complete. */
    public void stopRecording() {
        if (encoder != null) {
            encoder.stopRecording();
            // Dropping the encoder makes later start and stop calls do nothing, so one instance
            // records only once.
            encoder = null;
        }
    }

    void notifyPermission(boolean granted) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_RECORD_READY, 0, granted ? 1 : 0));
        }
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        // Started right away because this file holds only the one audio track; MediaMuxer accepts
        // no addTrack after start.
        muxer.start();
        started = true;
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples that arrive before addTrack has started the muxer are ignored.
        if (started) {
            muxer.writeSampleData(track, data, info);
            hasData = true;
        }
    }

    /** Called by the encoder when it is done. A muxer that got no sample is only released. */
    synchronized void stop() {
        try {
            if (hasData) {
                // Stopping a muxer that never received a sample throws, so then it is only
                // released; any other failure is logged.
                muxer.stop();
            }
            muxer.release();
        } catch (RuntimeException e) {
            Logger.warn(TAG, "audio file not finished: " + e.getMessage());
        }
        // After this the muxer is gone, so the encoder must make this its final call.
        muxer = null;
    }

    /**
     * Replaces the video file with one holding its video track and the audio file's audio track.
     * Returns false, leaving the video as it was, when either track is missing or the join fails.
     */
    public static boolean addAudioTrack(String videoPath, String audioPath) {
        // Written beside the video and then renamed over it; the finally block deletes it, which
        // has an effect only when the rename did not happen.
        File joined = new File(videoPath + ".joined");
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer out = null;
        try {
            video.setDataSource(videoPath);
            audio.setDataSource(audioPath);
            int videoTrack = selectTrack(video, "video/");
            int audioTrack = selectTrack(audio, "audio/");
            if (videoTrack < 0 || audioTrack < 0) {
                return false;
            }
            out = new MediaMuxer(joined.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outVideo = out.addTrack(video.getTrackFormat(videoTrack));
            int outAudio = out.addTrack(audio.getTrackFormat(audioTrack));
            out.start();
            // One 1 MiB direct buffer is reused for every sample of both tracks.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 20);
            // All video samples are written before any audio sample, and each keeps the timestamp
            // it had in its source file.
            copySamples(video, out, outVideo, buffer);
            copySamples(audio, out, outAudio, buffer);
            out.stop();
            out.release();
            out = null;
            return joined.renameTo(new File(videoPath));
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "audio not joined: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                out.release();
            }
            video.release();
            audio.release();
            joined.delete();
        }
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        // Only the first matching track is selected; any other track in the file is ignored.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    private static void copySamples(MediaExtractor extractor, MediaMuxer out, int track, ByteBuffer buffer) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            // A negative size means the selected track has no more samples.
            if (size < 0) {
                return;
            }
            // Offset 0 because readSampleData filled the buffer from its start.
            info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
            out.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}
