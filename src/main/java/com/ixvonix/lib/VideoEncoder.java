package com.ixvonix.lib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes raw YUV420 planar frames to H.264 (AVC) with a MediaCodec encoder
 * and writes them into an MP4 file through a MediaMuxer.
 */
public class VideoEncoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";    // H.264 AVC
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;

    private MediaMuxer muxer;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat format;
    private boolean muxerStarted;
    private int trackIndex;
    private final int TIMEOUT_US = 10000;


    /**
     * Configures encoder and muxer state
     *
     * @param output     The .mp4 file to which the encoded video is to be written
     * @param width      The width of the video to be encoded
     * @param height     The height of the video to be encoded
     * @param bitRate    The bit rate to be used for encoding
     * @throws IOException an error occurred attempting to create a encoder
     */
    public  VideoEncoder(File output, int width, int height, int bitRate) throws IOException {
        // With a null output nothing is created, and any later encodeFrame call throws
        // NullPointerException.
        if (output == null) {
            return;
        }
        // Create a MediaCodec encoder, and configure it with our format.
        bufferInfo = new MediaCodec.BufferInfo();
        format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Frames given to encodeFrame must be planar YUV420 at this size, width * height * 3 / 2
        // bytes; 320x320 needs 153600.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // Requests one keyframe per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // The muxer is not started here; it starts only once the encoder reports its output
        // format.
        muxer = new MediaMuxer(output.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        trackIndex = -1;
        muxerStarted = false;
    }

    /**
     * frameIndex must stay at or below 2147 so the int product frameIndex * 1000000 does not
     * overflow. After lastFrame the object is released and must not be used again.
     */
    public void encodeFrame(byte[] frameData, int frameIndex, boolean lastFrame) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        // queue input frame
        int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_US);

        // If no input buffer frees within 10 ms, the frame is dropped and no output is drained on
        // this call.
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
            inputBuffer.clear();
            // frameData must fit the input buffer, otherwise BufferOverflowException is thrown.
            inputBuffer.put(frameData);
            // Frame 45 at 30 fps gets a presentation time of 45 * 1000000 / 30 = 1500000 µs.
            codec.queueInputBuffer(inputBufIndex, 0, frameData.length, frameIndex * 1000000 / FRAME_RATE, lastFrame ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            // dequeue and write output
            while(true) {
                // Draining stops when no output is ready within 10 ms or when end of stream
                // arrives; after the last frame it waits for end of stream.
                int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no more pending encoding
                    if (!lastFrame) break;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // output buffers changed
                    outputBuffers = codec.getOutputBuffers();
                    Logger.e(TAG, "Encoder output buffers changed");
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Should happen before receiving buffers, and should only happen once.
                    Logger.e(TAG, "Encoder output format changed");
                    if (muxerStarted) {
                        throw new RuntimeException("Encoder format change twice");
                    }
                    MediaFormat outputFormat = codec.getOutputFormat();
                    // The track must be added and the muxer started before any sample is written;
                    // this happens once.
                    trackIndex = muxer.addTrack(outputFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (encoderStatus < 0) {
                    // let's ignore it
                    Logger.e(TAG, "Unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encodedData = outputBuffers[encoderStatus];
                    if (encodedData == null) {
                        Logger.e(TAG, "EncoderOutputBuffer " + encoderStatus + " was null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("Muxer hasn't started");
                        }

                        // Adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(bufferInfo.offset);
                        // With offset 0 and size 1500, bytes 0 through 1499 are written.
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        Logger.e(TAG, "Write buffer " + bufferInfo.size);
                    }
                    // Every dequeued output buffer goes back to the codec, including config and
                    // empty ones.
                    codec.releaseOutputBuffer(encoderStatus, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } else {
            Logger.d(TAG, "Input buffer not available");
        }

        // Releasing here means nothing may be queued after the last frame.
        if (lastFrame) {
            release();
        }
    }

    /**
     * Safe to call repeatedly, because each object is nulled once released.
     */
    public void release() {
        Logger.e(TAG, "Releasing encoder objects");
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (muxer != null) {
            // MediaMuxer.stop throws IllegalStateException if the muxer never started, which
            // happens when no output format was reported; such a muxer is only released.
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }
    }
}
