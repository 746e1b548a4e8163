package com.ixvonix.lib;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

// Fails with an exception when it runs, i.e. when preview frame data did not arrive in time.
    public class PreviewFrameTask extends TimerTask {

        public AtomicInteger retries = new AtomicInteger(0);

        /**
         * Created per wait; running it means the wait ran out.
         */
        public PreviewFrameTask(CameraFrameThread source) {
        }

        @Override
        public final void run() {

            // Both branches throw; a retry count above 5 only changes the message.
            if(retries.get() > 5) {
                throw new RuntimeException("preview frame data is null");
            } else {
                throw new RuntimeException("preview frame data is not available");
            }
        }
    }
