/*
 * Carries render and recording commands to a RecordState on the thread whose looper this handler
 * uses. Callers send an int code, optionally with args, an object or a bundle. handleMessage maps
 * each code to a single call or field change on the state. The state is held weakly, so once it
 * has been collected, messages are logged and dropped. MSG_QUIT runs shutdown and then stops the
 * looper, so it must come last.
 */
package com.ixvonix.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class RenderHandler extends Handler {



    /**
     * A weak reference, so that queued messages do not keep the render state alive.
     */
    private WeakReference<RecordState> renderRef;

    public final static int MSG_INIT = 0;
    public final static int MSG_SIZE_CHANGED = 1;
    public final static int MSG_TIMESTAMP = 2;
    public final static int MSG_PAUSE_RECORDING = 3;
    public final static int MSG_RESUME_RECORDING = 4;
    public final static int MSG_SET_RECORD_METHOD = 5;
    public final static int MSG_QUIT = 6;
    public final static int MSG_STOP = 7;
    public final static int MSG_SET_FRAME_SOURCE = 8;
    public final static int MSG_SET_EFFECT = 9;

    public final static int MSG_SETUP_PREVIEW = 10;
    public final static int MSG_RECORDING_FINISHED = 11;
    public final static int MSG_SET_TIME_SHIFT = 12;
    public final static int MSG_START_RECORDING = 13;
    public final static int MSG_STOP_RECORDING = 14;

    /**
     * Carries arg1 and arg2 to notifyRecordReady; VideoRecorder sends it with arg1 1 and arg2 -1 once the
     * first frame is encoded, AudioRecorder with arg1 0 and arg2 1 or 0 (microphone granted or not).
     */
    public final static int MSG_RECORD_READY = 15;
    public final static int MSG_START_AUDIO = 16;

    /**
     * The no-looper Handler constructor binds this handler to the calling thread's Looper, so that
     * thread must already have one.
     */
    public RenderHandler(RecordState render) {
        this.renderRef = new WeakReference<RecordState>(render);
    }

    public final void postPreviewSource(CameraFrameThread source) {
        // Handled as MSG_SET_FRAME_SOURCE, which installs the source and resets lastFrameIndex to 0.
        sendMessage(obtainMessage(MSG_SET_FRAME_SOURCE, source));
    }

    public final void postEffect(BaseEffect effect) {
        // Handled as MSG_SET_EFFECT, which calls setEffect.
        sendMessage(obtainMessage(MSG_SET_EFFECT, effect));
    }

    /**
     * Every message runs on the looper thread, one at a time in queue order. Only MSG_QUIT ends
     * the loop.
     */
    @Override
    public final void handleMessage(Message msg) {
        int msgId = msg.what;

        RecordState render = renderRef.get();

        // A collected state drops the message, MSG_QUIT included, so in that case the looper is
        // not quit here.
        if (render == null) {
            Logger.debug("RenderHandler", "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        switch (msgId) {
            case MSG_INIT:
                render.onSurfaceCreated();
                break;
            case MSG_SETUP_PREVIEW:
                // The sender must put these three keys in the message data. Bundle getters return
                // 0 for a missing key, so a missing size arrives as 0.
                Bundle args = msg.getData();
                float prefferableAspectRatio = args.getFloat("prefferableAspectRatio");
                int previewWidth = args.getInt("previewWidth");
                int previewHeight = args.getInt("previewHeight");

                render.setupPreview(previewWidth, previewHeight,
                                      prefferableAspectRatio);
                break;
            case MSG_RECORDING_FINISHED:
                render.notifyRecordingFinished();
                break;
            case MSG_SET_TIME_SHIFT:
                render.setTimeShift(msg.arg1, msg.arg2);
                break;
            case MSG_START_RECORDING:
                render.startRecording();
                break;
            case MSG_STOP_RECORDING:
                render.stopRecording();

                break;
            case MSG_RECORD_READY:
                render.notifyRecordReady(msg.arg1, msg.arg2);
                break;
            case MSG_START_AUDIO:
                render.startAudioRecording();
                break;

            case MSG_SIZE_CHANGED:
                render.onSurfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_TIMESTAMP:
                // A 64-bit timestamp travels as two ints: arg1 holds the high 32 bits and arg2 the
                // low 32 bits. The mask stops arg2's sign from spreading. For example, arg1 1 and
                // arg2 -1 give 4294967296 | 4294967295 = 8589934591.
                render.renderFrame((((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL));
                break;
            case MSG_PAUSE_RECORDING:
                render.pauseRecording();
                break;
            case MSG_RESUME_RECORDING:
                render.resumeRecording();
                break;
            case MSG_SET_RECORD_METHOD:
                render.setRecordMethod(msg.arg1);
                break;
            case MSG_QUIT:
                render.shutdown();
                break;
            case MSG_STOP:
                // This only sets a flag on the frame source. A null source makes it do nothing.
                if (render.frameSource != null) {
                    render.frameSource.stopRequested = true;
                }
                break;
            case MSG_SET_FRAME_SOURCE:
                // msg.obj must be a CameraFrameThread or null; any other type throws
                // ClassCastException.
                render.frameSource = (CameraFrameThread) msg.obj;
                render.lastFrameIndex = 0;
                break;
            case MSG_SET_EFFECT:
                render.setEffect((BaseEffect) msg.obj);
                break;
            default:
                // Any code other than 0 to 16 throws on the looper thread.
                throw new RuntimeException("unknown message " + msgId);
        }

        // Quits after render.shutdown has run; messages still queued are discarded.
        if (msgId == MSG_QUIT) {
            Looper.myLooper().quit();
        }
    }
}
