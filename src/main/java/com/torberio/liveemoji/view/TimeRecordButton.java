/*
 * Drives the ring of the record button. hang shows the waiting state. startRecording starts a 40
 * ms ticker that sets progress to the elapsed time out of MAX_DURATION. Once 10000 ms have passed,
 * the ring is filled, onFinished fires once and the ticker stops. reset cancels the ticker and
 * empties the ring.
 */
package com.torberio.liveemoji.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.ixvonix.lib.RecordButtonView;

/**
 * The record button of the camera screen: RecordButtonView's ring fills while recording and
 * RecordListener.onFinished fires once MAX_DURATION has passed.
 */
public class TimeRecordButton extends RecordButtonView {

    /** The longest recording, in ms. */
    public static final int MAX_DURATION = 10000;
    /**
     * 40 ms between updates gives 250 updates over a full recording.
     */
    private static final int TICK = 40;

    /**
     * Bound to the looper of the thread that creates the view.
     */
    private final Handler handler = new Handler();
    private RecordListener recordListener;
    private long startTime;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Example: 4000 ms in, progress is 4000 of 10000, a ring 40% full.
            long elapsed = SystemClock.uptimeMillis() - startTime;
            // No repost on this branch, so onFinished fires once per startRecording.
            if (elapsed >= MAX_DURATION) {
                setProgress(MAX_DURATION, MAX_DURATION);
                if (recordListener != null) {
                    recordListener.onFinished();
                }
            } else {
                setProgress(MAX_DURATION, elapsed);
                handler.postDelayed(this, TICK);
            }
        }
    };

    public TimeRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /** Waiting for the recorder to start. */
    public void hang() {
        setHanging(true);
        invalidate();
    }

    public void startRecording() {
        // Drops a tick already queued so a restart doesn't run two tickers.
        handler.removeCallbacks(ticker);
        setRecording(true);
        startTime = SystemClock.uptimeMillis();
        // Run directly so the ring shows its first update at once instead of 40 ms later.
        ticker.run();
    }

    public void reset() {
        handler.removeCallbacks(ticker);
        setRecording(false);
        setProgress(MAX_DURATION, 0);
    }

    public interface RecordListener {
        void onFinished();
    }
}
