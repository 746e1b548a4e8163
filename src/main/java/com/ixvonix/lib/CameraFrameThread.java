/*
 * Receives camera preview frames, copies them into a pool of six reusable FrameBuffers and runs
 * face tracking on them in this thread's loop. onPreviewFrame, on the camera callback thread, and
 * run, on the tracking thread, hand slots to each other through two-bit slot indices packed into
 * atomic ints, swapped with compare-and-set loops so neither side takes a lock. configure must run
 * before preview starts, because it sizes every buffer, registers the callback and sets the
 * tracker's intrinsics. processFrame tracks one frame and sends a face-count message to the
 * handler only when the result changes.
 */
package com.ixvonix.lib;

import android.hardware.Camera;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sets the Camera pre-view parameters and response to events.
 */
public class CameraFrameThread extends Thread implements Camera.PreviewCallback {

    private static int frameCounter = 0;

    public Thread trackingThread;

    // delay before the preview timer task runs
    private static final int CAMERA_OPEN_TIMEOUT = 5000;

    // preview callback buffer count
    private static final int PREVIEW_CALLBACK_BUFFERS = 3;

    // max. number of frames in process
    private static final int FRAME_CACHE_SIZE = 6;
    /**
     * Offset of the second half of frameBuffers: slots 0–3 are addressed by the packed indices,
     * and slots 3–5 are chosen from the writeIndex top slot.
     */
    private static final int FRAME_CACHE_LEN = FRAME_CACHE_SIZE / 2;
    private static final int FRAME_CACHE_MASK_SHIFT = 4;
    /**
     * Bit 6, set by advanceIndex when a frame is published and cleared when acquireFrame takes it.
     */
    private static final int FRAME_CACHE_INDEX_NEW = 0x40;

    // Set the face tracking context/state
    private FaceTracker faceTracker;

    // Set the camera state
    private boolean frontCamera;

    // Set the device orientation
    private int rotation;

    private int previewWidth;
    private int previewHeight;
    private int frameSize;
    private boolean needsTimer;
    private PreviewFrameTask timerTask;

    // Three two-bit slot indices and a new-frame flag packed into one int
    private AtomicInteger readIndex = new AtomicInteger(6);
    private AtomicInteger writeIndex = new AtomicInteger(6);

    // Sets the FrameBuffer
    private FrameBuffer[] frameBuffers = new FrameBuffer[FRAME_CACHE_SIZE];

    public volatile boolean stopRequested;

    public AtomicLong processTimeNanos;

    private int lastResult;
    private CameraFragmentHandler handler;

    public CameraFrameThread(CameraFragmentHandler handler, FaceTracker tracker) {
        faceTracker = tracker;
        frontCamera = true;
        rotation = 0;
        stopRequested = false;
        lastResult = -1;

        needsTimer = true;
        timerTask = null;
        processTimeNanos = new AtomicLong();

        this.handler = handler;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null) {
            // The camera writes into the slot held in bits 4–5 of readIndex.
            int index = (readIndex.get() & 0x30) >> FRAME_CACHE_MASK_SHIFT;
            System.arraycopy(data, 0, frameBuffers[index].data, 0, frameSize);
            frameBuffers[index].frameIndex = frameCounter++;
            advanceIndex(readIndex);

            // The camera's array is handed back for reuse only after its bytes are copied out.
            camera.addCallbackBuffer(data);

            // The first frame schedules a PreviewFrameTask to run after 5000 ms; the next frame
            // cancels it. needsTimer then stays false, so no further task is scheduled.
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            } else {
                if (needsTimer && timerTask == null) {
                    timerTask = new PreviewFrameTask(this);
                    timerTask.retries.incrementAndGet();
                    new Timer().schedule(timerTask, CAMERA_OPEN_TIMEOUT);
                    needsTimer = false;
                } else {
                    if (timerTask != null) {
                        timerTask.retries.incrementAndGet();
                    }
                }
            }
        }
    }

    public final FrameBuffer acquireFrame() {
        AtomicInteger index = readIndex;
        while (true) {
            int oldValue = index.get();
            if ((oldValue & FRAME_CACHE_INDEX_NEW) != 0) {
                // Swaps the low and middle slots and drops the new flag. For example, 0x52 (top 1,
                // middle 0, low 2, flag set) becomes 0x18, so the reader now owns slot 0, which
                // holds the frame just written.
                int newValue = (oldValue & 0x30) |
                        (oldValue & 0x3) << 2 |
                        (oldValue & 0xc) >> 2;

                if (!index.weakCompareAndSet(oldValue, newValue)) {
                    continue;
                }
            }
            break;
        }
        FrameBuffer frame = frameBuffers[readIndex.get() & 0x3];
        frame.inUse = true;
        return frame;
    }

    /**
     * Swaps the top and middle slots, keeps the low slot and sets the new flag. Starting from 6
     * (top 0, middle 1, low 2), the result is 0x52: the written slot 0 moves to the middle, ready
     * for acquireFrame.
     */
    private static void advanceIndex(AtomicInteger index) {
        while (true) {
            int oldValue = index.get();
            int newValue = ((oldValue & 0xc) << 2) |
                    (CameraFrameThread.FRAME_CACHE_INDEX_NEW) |
                    ((oldValue & 0x30) >> 2) |
                    (oldValue & 0x3);

            if (index.weakCompareAndSet(oldValue, newValue)) {
                return;
            }
        }
    }

    @Override
    public final void run() {
        trackingThread = Thread.currentThread();
        while (!stopRequested) {
            int lastReadIndex = readIndex.get() & 0x3;
            FrameBuffer frame = acquireFrame();
            if (stopRequested)
                break;

            // Only a newly published frame moves the read slot; otherwise the slot holds a frame
            // already tracked (or a cached one swapped in below), which is skipped.
            if (frame != null && frame.inUse && (readIndex.get() & 0x3) != lastReadIndex) {
                processFrame(frame, 1);

                int outIndex = readIndex.get() & 0x3;
                // Top slot of writeIndex plus 3, so the index always falls in 3–5.
                int cacheIndex = ((writeIndex.get() & 0x30) >> FRAME_CACHE_MASK_SHIFT) + FRAME_CACHE_LEN;

                // Swaps the tracked buffer into the cache half and puts a cached buffer into the
                // read slot, so the tracked frame and its faces stay intact while the slot is
                // refilled.
                FrameBuffer tempFrame = frameBuffers[outIndex];
                frameBuffers[outIndex] = frameBuffers[cacheIndex];
                frameBuffers[cacheIndex] = tempFrame;

                advanceIndex(writeIndex);
            }
            Thread.yield(); // Let other thread get work done
        }
    }

    public final void configure(Camera camera, int cameraIndex) {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        // 12 bits per pixel: a 640x480 preview gives 640 * 480 / 8 * 12 = 460800 bytes.
        frameSize = previewWidth * previewHeight / 8 * 12;

        if (cameraIndex >= 0 && cameraIndex < Camera.getNumberOfCameras()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            frontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            frontCamera = false;
        }

        rotation = CameraUtils.getCameraRotation(cameraIndex);
        float fl = (previewWidth + previewHeight) * 0.5f;
        // The focal length is the mean of the two sides and the center is (height / 2, width / 2).
        // For 640x480 that gives fl = 560, cx = 240 and cy = 320, the same values updateLandmarks
        // uses.
        faceTracker.setIntrinsics(fl, fl, previewHeight * 0.5f, previewWidth * 0.5f);

        camera.setPreviewCallbackWithBuffer(this);
        for (int i = 0; i < PREVIEW_CALLBACK_BUFFERS; i++)
            camera.addCallbackBuffer(new byte[frameSize]);

        for (int i = 0; i < FRAME_CACHE_SIZE; i++)
            this.frameBuffers[i] = new FrameBuffer(this, frameSize);

        stopRequested = false;
    }

    /**
     * Runs face tracking on a frame and reports result changes to the handler.
     */
    public final void processFrame(FrameBuffer buffer, int threadContext) {
        long startTimeNanos = System.nanoTime();

        // At a 90 or 270 degree rotation the tracker is passed rotation 0; at 0 or 180 degrees it
        // gets the actual rotation.
        if (rotation != 0 && rotation != 180) {
            buffer.result = faceTracker.track(buffer.data, previewWidth, previewHeight,
                    0, frontCamera, buffer.faces, threadContext);
        } else {
            buffer.result = faceTracker.track(buffer.data, previewWidth, previewHeight,
                    rotation, frontCamera, buffer.faces, threadContext);
        }

        processTimeNanos.set(System.nanoTime() - startTimeNanos);

        // lastResult starts at -1, so the first result other than -1 is always reported, and after
        // that only changes are sent, with the result as arg1.
        if (buffer.result != lastResult) {
            lastResult = buffer.result;

            if (handler != null)
                handler.sendMessage(handler.obtainMessage(CameraFragmentHandler.MSG_FACE_COUNT,
                        buffer.result, 0));
        }
    }

}
