/*
 * Checks the case where FrameGrabber's worker fails its seek before the caller has started
 * waiting. The grabber's handler is swapped for one that runs each posted callback at once, so the
 * failure is signalled first. grabFrame must still return null and not wait forever.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The hand-over of a frame from the grabber's worker thread to the caller. */
@RunWith(RobolectricTestRunner.class)
public class FrameGrabberTest {

    @Test
    public void aSeekThatFailsBeforeTheCallerWaitsStillEndsTheWait() throws Exception {
        FrameGrabber grabber = new FrameGrabber();
        // The path names a file that does not exist, so the seek fails.
        grabber.setVideoPath(new File("missing.mp4").getAbsolutePath());
        // The worker's part runs at once when posted, so the failed seek notifies before grabFrame waits.
        Field handler = FrameGrabber.class.getDeclaredField("handler");
        handler.setAccessible(true);
        // Handler.post ends in sendMessageAtTime, so this override also catches posted work and
        // runs it at once on the caller's thread.
        handler.set(grabber, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                msg.getCallback().run();
                return true;
            }
        });
        FutureTask<Bitmap> grab = new FutureTask<>(() -> grabber.grabFrame(0));
        Thread caller = new Thread(grab);
        // A daemon caller cannot keep the JVM alive if grabFrame hangs, and the 5 s limit on get
        // turns a hang into a failure.
        caller.setDaemon(true);
        caller.start();
        assertNull(grab.get(5, TimeUnit.SECONDS));
        grabber.shutdown();
    }
}
