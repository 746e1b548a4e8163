/*
 * Encodes frames drawn onto an input Surface as H.264 and writes them into an MP4 file. The
 * constructor configures and starts the encoder and opens the muxer. Frames are drawn to
 * getInputSurface() elsewhere, and drainEncoder moves encoded output into the muxer, adding the
 * track and starting the muxer at the first format change. drainEncoder(true) ends the stream and
 * polls until the last buffer; release then stops and frees both.
 */
package com.ixvonix.lib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 用于将视频帧保存为mp4格式的媒体文件
 *
 */
public class VideoEncoderCore {
    private static final String TAG = "VideoEncoderCore";
    private static final boolean DEBUG = false;

    /**
     * H.264.
     */
    private static final String MIME_TYPE = "video/avc";
    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;

    // 每个媒体文件只有一个视频轨道
    private int trackIndex;
    /**
     * Set by the first written sample; release only stops the muxer when this is true.
     */
    private boolean muxerHasData;
    private boolean muxerStarted;
    /**
     * Reused by every dequeue in drainEncoder.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private static final int FRAME_RATE = 30;               // 每秒30帧
    private static final int I_FRAME_INTERVAL = 1;          // 每秒一个I帧
    /**
     * Counts calls to drainEncoder, not encoded frames. A value of 1 at end of stream means no
     * earlier drain has run.
     */
    private int frameCount;

    public VideoEncoderCore(
            int width, int height, int bitRate, File outputFile)
            throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // 设置编码器配置
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bitrate is in bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // At 30 fps with a 1 second interval, a key frame is requested about every 30 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        // 创建媒体编码器
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must come after configure and before start. Frames drawn to this
        // surface are the encoder's only input, matching COLOR_FormatSurface.
        inputSurface = encoder.createInputSurface();
        encoder.start();

        // 创建媒体复用器，将编码器的输出复用到一个媒体文件中
        // 轨道要等编码器的输出格式确定后才添加
        muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Stays -1 until the first INFO_OUTPUT_FORMAT_CHANGED adds the track.
        trackIndex = -1;
        muxerStarted = false;
    }

    /**
     * 获取编码器的输入Surface，便于绘制到这个Surface中，编码器会将绘制内容作为视频帧编码
     *
     * @return 编码器输入端的Surface
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * The encoder is stopped before the muxer, so no more output is produced while the file is
     * closed.
     */
    public void release() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            // Fields are nulled so that a second release call skips each block.
            encoder = null;
        }
        if (muxer != null) {
            // 没有写入过数据时调用stop()会抛出异常
            if (muxerHasData) {
                muxer.stop();
                muxer.release();
            } else if (!muxerStarted) {
                // A muxer that never started is only released.
                muxer.release();
            }
            muxer = null;
        }
    }

    // 这个方法必须在编码发生捕获（从视频缓冲区帧）的同一线程上调用
    public void drainEncoder(boolean endOfStream) {
        // Incremented before the end-of-stream check, so a first-ever call with true sees 1.
        frameCount++;
        // 10000 microseconds, so each dequeue waits at most 10 ms.
        final int TIMEOUT_USEC = 10000;
        if (endOfStream) {
            encoder.signalEndOfInputStream();
            // 之前没有排空过任何输出时，发送结束标志后直接返回
            if (frameCount == 1) return;
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        // Without end of stream, the loop ends as soon as no output is ready. With it, the loop
        // keeps polling until a buffer flagged END_OF_STREAM arrives.
        while (true) {
            // The result is a buffer index of 0 or more, or one of the negative INFO_ status codes
            // handled below.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 没有可用输出：未到流结束时退出循环，流结束时继续等待输出
                if (!endOfStream) break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The old array no longer matches the codec's buffers, so indexes are looked up in
                // the new one.
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A MediaMuxer track can only be added before start, so a second format change is
                // not handled.
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();

                // 现在我们知道媒体文件的格式，我们就可以创建复用器跟踪并开始混合
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                // 忽略其他状态
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 编解码器配置数据被单独传递，而不是合并到我们的输出中，所以我们不需要
                    bufferInfo.size = 0;
                }

                // Config buffers were zeroed above, so only real samples reach the muxer. A sample
                // that arrives before the format change throws.
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // adjust the ByteBuffer values to match BufferInfo
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo); // 给录屏器发送数据
                    muxerHasData = true;
                }

                // Every dequeued index is handed back to the codec, whether empty or not. false
                // means the buffer is not rendered.
                encoder.releaseOutputBuffer(encoderStatus, false);
                // Only the end-of-stream buffer ends the loop from this branch.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }
}
