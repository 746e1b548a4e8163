/*
 * Captures 16-bit PCM from the microphone and feeds it to an AAC MediaCodec encoder on a dedicated
 * thread, passing the encoded frames to the owning AudioRecorder. The constructor registers with
 * the owner, prepare builds and starts the codec, and startRecording launches run. run reports the
 * microphone result, then loops read, encode and drain until stopRecording sets the flag. It then
 * queues end of stream and drains the rest. release closes the owner's file and tells the
 * listener.
 */
package com.ixvonix.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Records the microphone and encodes it to AAC (MediaConfig's Audio* settings) on its own thread,
 * handing the encoded track to the AudioRecorder it registers with. Presentation times count from
 * the start of the recording.
 */
public class AudioMuxer implements Runnable {
    private static final String TAG = "AudioMuxer";
    /**
     * Each dequeue waits at most 10000 microseconds, which is 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;
    /**
     * Counted per channel: with 2-byte samples one read is 1024 × 2 × channels bytes, for example
     * 4096 bytes for stereo.
     */
    private static final int SAMPLES_PER_READ = 1024;

    /** Told when the encoder has finished. */
    public interface Listener {
        void onStopped(AudioMuxer encoder);
    }

    private final AudioRecorder owner;
    private final Listener listener;
    private final MediaConfig config = new MediaConfig();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private Thread thread;
    /**
     * Volatile because stopRecording writes it on the caller's thread while run polls it on the
     * encoder thread.
     */
    private volatile boolean stopRequested;
    /**
     * The owner's muxer track, which stays -1 until the encoder reports its output format; output
     * arriving before then is not written.
     */
    private int track = -1;
    /**
     * Set just before the read loop; every input presentation time is measured from it.
     */
    private long startNanos;

    public AudioMuxer(AudioRecorder owner, Listener listener) {
        this.owner = owner;
        this.listener = listener;
        owner.setEncoder(this);
    }

    /**
     * All settings are stored as strings in MediaConfig.encodeParams, so a missing key or a
     * non-numeric value throws NumberFormatException here.
     */
    private int setting(String key) {
        return Integer.parseInt(config.encodeParams.get(key));
    }

    /**
     * Must run before startRecording, which does nothing while codec is null.
     */
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(config.getAudioMimeType(),
                setting("AudioSampleRate"), setting("AudioChannelCount"));
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, setting("AudioBitrate"));
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, setting("AudioMaxInputSize"));
        codec = MediaCodec.createEncoderByType(config.getAudioMimeType());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    void startRecording() {
        // Starts at most one thread, and only after prepare has created the codec.
        if (codec != null && thread == null) {
            thread = new Thread(this, TAG);
            thread.start();
        }
    }

    /** Asks the thread to finish and waits for it. */
    void stopRecording() {
        stopRequested = true;
        if (thread != null) {
            try {
                // Waits at most 3 seconds; if the thread is still running then, this returns while
                // the thread finishes and releases on its own.
                thread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            // With no thread, nothing else would call release, so the codec, the owner's file and
            // the listener are handled here.
            release();
        }
    }

    @Override
    public void run() {
        int channels = setting("AudioChannelCount") == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int sampleRate = setting("AudioSampleRate");
        int readSize = SAMPLES_PER_READ * 2 * setting("AudioChannelCount");
        // The record buffer is the platform minimum or room for four reads, whichever is larger;
        // for mono one read is 2048 bytes, so four reads are 8192 bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT), readSize * 4);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A record that fails to initialize or to start recording is reported as not granted.
            boolean granted = record.getState() == AudioRecord.STATE_INITIALIZED;
            if (granted) {
                record.startRecording();
                granted = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            }
            // The report is sent even on failure, after which the loop breaks at once and only end
            // of stream is queued.
            owner.notifyPermission(granted);
            startNanos = System.nanoTime();
            ByteBuffer pcm = ByteBuffer.allocateDirect(readSize);
            while (!stopRequested) {
                if (!granted) {
                    break;
                }
                pcm.clear();
                // A zero or negative result skips encoding, but the encoder output is still
                // drained on every pass.
                int read = record.read(pcm, readSize);
                if (read > 0) {
                    encode(pcm, read, false);
                }
                drain(false);
            }
            // An empty buffer flagged end of stream makes the encoder flush, and drain(true) then
            // waits for the output carrying that flag.
            encode(pcm, 0, true);
            drain(true);
        } catch (RuntimeException e) {
            // A runtime failure is only logged, and the finally block still releases the record,
            // the codec and the owner.
            Logger.warn(TAG, "audio recording failed: " + e.getMessage());
        } finally {
            if (record != null) {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
            release();
        }
    }

    private void release() {
        if (codec != null) {
            try {
                // stop throws if the codec is not in a running state, and release still has to run
                // after that.
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            codec.release();
            codec = null;
        }
        // The owner finishes or releases its muxer here, so this must come after the last
        // writeSampleData.
        owner.stop();
        if (listener != null) {
            listener.onStopped(this);
        }
    }

    private void encode(ByteBuffer pcm, int length, boolean endOfStream) {
        int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
        // When no input buffer frees within the timeout, nothing is queued by this call.
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffers()[index];
            input.clear();
            ((Buffer) pcm).position(0).limit(length);
            // The source was limited above to the bytes just read, so put copies exactly length
            // bytes from its start.
            input.put(pcm);
            // Microseconds since startNanos; for example, half a second after the start gives
            // 500000.
            long ptsUs = (System.nanoTime() - startNanos) / 1000;
            codec.queueInputBuffer(index, 0, length, ptsUs,
                    endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
    }

    /** Writes the encoded output; at end of stream waits (at most about a second) for the last buffer. */
    private void drain(boolean endOfStream) {
        // Only empty polls at end of stream use up a try; format changes and written buffers loop
        // again without counting.
        for (int tries = 0; tries < 100; ) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                tries++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can take the track only once the encoder's actual output format is
                // known, so the track is added here rather than in prepare.
                track = owner.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data already sits in the output format given to addTrack, so it
                    // is not written as a sample.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && track >= 0) {
                    ByteBuffer output = codec.getOutputBuffers()[index];
                    ((Buffer) output).position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
                    owner.writeSampleData(track, output, bufferInfo);
                }
                // Every dequeued buffer is handed back, whether or not it was written.
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
