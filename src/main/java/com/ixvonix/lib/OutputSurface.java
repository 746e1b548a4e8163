/*
 * Creates an external texture and wraps it in a SurfaceTexture and a Surface that a decoder writes
 * into. waitForFrame blocks until the frame-available callback sets a flag under frameLock, then
 * latches the frame. drawFrame then renders it into the offscreen target, and getFrameBitmap reads
 * that target back. The three calls repeat in that order for each frame, on the thread whose GL
 * context made the texture.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * A Surface for a video decoder, made on the calling thread, whose frames are drawn by a
 * TextureRenderer into an offscreen width x height target and read back as bitmaps.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Waiting longer than 2.5 s for one frame throws.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final int width, height;
    private final TextureRenderer renderer = new TextureRenderer();
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final int textureId;
    private final Object frameLock = new Object();
    /**
     * Guarded by frameLock; set by the callback, cleared by waitForFrame.
     */
    private boolean frameAvailable;

    public OutputSurface(int width, int height) {
        this.width = width;
        this.height = height;
        // Nothing reads the target's texture; the renderer only draws into it.
        SurfaceTexture target = new SurfaceTexture(0);
        target.setDefaultBufferSize(width, height);
        renderer.setSurfaceTexture(target);
        // Needs a current GL context, so it runs after the target is set.
        textureId = renderer.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        // The callback can arrive on another thread, so it only sets the flag under frameLock.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Waits for the frame the decoder has just released, and latches it.
     */
    public void waitForFrame() {
        synchronized (frameLock) {
            // The deadline is fixed once, so wake-ups without a frame do not extend the wait.
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            // The loop catches wake-ups that arrive without a frame.
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RuntimeException("Frame wait timed out");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Cleared before latching, so the next wait needs a new callback.
            frameAvailable = false;
        }
        // updateTexImage runs outside the lock and must be called on the thread that owns the
        // texture's GL context.
        surfaceTexture.updateTexImage();
    }

    /**
     * With invert the frame is drawn upside down, so that getFrameBitmap, read from the bottom
     * row up, comes out upright.
     */
    public void drawFrame(boolean invert) {
        renderer.drawFrame(surfaceTexture, textureId, invert);
    }

    public Bitmap getFrameBitmap() {
        // Reads width × height pixels, as given to the constructor.
        return renderer.readFrame(width, height);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }
}
