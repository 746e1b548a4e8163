/*
 * Runs drains of a video encoder on a dedicated thread that has its own message loop. Callers post
 * drain or stop requests through EncoderHandler. The first drain tells the listener that recording
 * is ready. A stop drains one last time, releases the encoder, reports that recording finished and
 * quits the loop. ready, running and handler are shared with callers and guarded by lock, and run
 * clears them once the loop ends.
 */
package com.ixvonix.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 在独立线程中排空视频编码器，实现录屏功能
 */
public class VideoRecorder implements Runnable {
    /**
     * Drains a VideoEncoderCore on its own looper thread. The constructor starts that thread and
     * returns only once its handler exists.
     */
    private static final String TAG = "VideoRecordWrapper";
    private static final boolean DEBUG = false;
    private static final int MSG_STOP = 1;
    private static final int MSG_DRAIN = 2;

    /**
     * ready is true only while the encoder thread's handler exists, and requestDrain checks it.
     */
    private boolean ready;
    private boolean running;
    private boolean readyNotified;
    private Object lock = new Object();
    private volatile RenderHandler listener;
    private VideoEncoderCore encoder;
    private volatile EncoderHandler handler;

    /**
     * Puts the listener in the message so the encoder thread can report when stopping is done. It
     * must be called while the encoder loop is still running, before run clears handler.
     */
    public void requestStop() {
        Message message = handler.obtainMessage(MSG_STOP);
        message.obj = listener;
        handler.sendMessage(message);
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public void requestDrain() {
        synchronized (lock) {
            // Drops the request once run has ended, since ready and handler are cleared together
            // under the same lock.
            if (!ready) {
                return;
            }

            handler.sendMessage(handler.obtainMessage(MSG_DRAIN));
        }
    }

    @Override
    public void run() {
        // The looper must exist before EncoderHandler is built, because a Handler made without a
        // looper argument binds to the current thread's looper.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            ready = true;
            // Wakes the constructor, which waits on lock until ready is set.
            lock.notify();
        }
        Looper.loop(); // 当关闭录屏时退出循环
        Log.d(TAG, "Encoder thread exiting");
        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }
    }

    public VideoRecorder(
            VideoEncoderCore encoder, RenderHandler listener) {
        Log.d(TAG, "Encoder: startRecording()");
        this.listener = listener;
        this.encoder = encoder;
        readyNotified = false;
        synchronized (lock) {
            if (running) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            running = true;
            new Thread(this, "VideoRecordWrapper").start();
            // Loops so that a spurious wakeup or a swallowed interrupt sends the constructor back
            // to waiting until ready is true.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
    }

    // 排空编码器的输出，第一次调用时通知监听者
    private void drainEncoder() {
        // readyNotified works as a first-call flag: the listener gets message 15 only on the first
        // drain.
        if (!readyNotified && listener != null) {
            Message message = listener.obtainMessage(RenderHandler.MSG_RECORD_READY, 1, -1);
            listener.sendMessage(message);
        }
        readyNotified = true;
        encoder.drainEncoder(false);
    }

    private void stopRecording() {
        Log.d(TAG, "handleStopRecording");
        // A final drain comes before release, so the encoder is emptied while it still exists.
        encoder.drainEncoder(true);
        encoder.release();
    }

    /**
     * Handles encoder state change requests.  The handler is created on the encoder thread.
     */
    static class EncoderHandler extends Handler {
        /**
         * Held as a weak reference so a queued message does not keep the recorder alive. If the
         * recorder is gone, the message is logged and dropped.
         */
        private WeakReference<VideoRecorder> owner;

        public EncoderHandler(VideoRecorder encoder) {
            owner = new WeakReference<>(encoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            VideoRecorder encoder = owner.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }
            switch (what) {
                case MSG_STOP: {
                    // The order matters here. The encoder is stopped and released before the
                    // listener hears that recording finished. Quitting the loop then ends
                    // Looper.loop in run, which clears the shared state.
                    encoder.stopRecording();
                    if (obj != null) {
                        ((RenderHandler) obj).sendEmptyMessage(RenderHandler.MSG_RECORDING_FINISHED);
                    }
                    Looper.myLooper().quit();
                    break;
                }
                case MSG_DRAIN: {
                    encoder.drainEncoder();
                    break;
                }
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
