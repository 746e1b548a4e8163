/*
 * A RecorderListener that records each callback as a string in calls, plus the static waiting
 * helpers the recorder tests share. If a CameraController is set, onCameraReady starts its preview
 * and then takes it off the Choreographer. await moves the main looper forward so that messages to
 * the listener are delivered. sync waits for another Handler's thread to finish its queue.
 */
package com.ixvonix.lib;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A RecorderListener (and host fragment) that logs its calls, plus the tests' waiting helpers. */
public class TestListener extends Fragment implements RecorderListener {
    /**
     * One entry per callback, holding the method name and its arguments, in the order they
     * arrived.
     */
    final List<String> calls = new ArrayList<>();
    CameraController controller;

    @Override public void onCameraReady() {
        calls.add("onCameraReady");
        if (controller != null) {
            controller.startPreview();
            // Has to come after startPreview: the frame callback is removed once the preview has
            // started, so idle() in await can finish.
            stopFrames();
        }
    }
    @Override public void onFaceCount(int count) { calls.add("onFaceCount " + count); }
    @Override public void onTip(int type) { calls.add("onTip " + type); }
    @Override public void onLogs(String logs) { calls.add("onLogs " + logs); }
    @Override public void onImageSaved(String path) { calls.add("onImageSaved " + path); }
    @Override public void onVideoSaved(String path) { calls.add("onVideoSaved " + path); }
    @Override public void onResult(boolean prepared, boolean audio) { calls.add("onResult " + prepared + " " + audio); }
    @Override public void onImageFailed() { calls.add("onImageFailed"); }

    /** Robolectric's display frames would run without end inside idle(): the test sends none. */
    void stopFrames() {
        Choreographer.getInstance().removeFrameCallback(controller);
    }

    /**
     * Matches by prefix, so "onResult false" matches whatever the audio flag is.
     */
    boolean called(String prefix) {
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 passes of about 10 ms each give the 10 s limit. The looper is idled before each
        // check so pending messages are handled first.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until handler's thread has handled everything sent to it so far. */
    static void sync(Handler handler) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The posted runnable goes behind everything already in the queue, so the latch opens only
        // after those messages have been handled.
        handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
