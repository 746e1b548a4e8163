package com.ixvonix.lib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

/**
 * Decodes single frames of a video on its own handler thread. grabFrame blocks the caller until a
 * frame is read, the seek fails or the caller is interrupted.
 */
public class FrameGrabber {
    private HandlerThread workerThread = null;
    private Handler handler = null;
    private TextureRenderer renderer = null;
    /**
     * Texture name used only for the SurfaceTexture created in init.
     */
    private int textureName = 10001;

    private int outputWidth = 1920;
    private int outputHeight = 1080;
    private String videoPath = null;

    private Object lock = new Object();
    private VideoDecoder decoder;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private Bitmap frame = null;
    /** Set under lock once the frame is read or the seek failed, even before grabFrame waits. */
    private boolean frameReady = false;

    public FrameGrabber() {
        renderer = new TextureRenderer();
        workerThread = new HandlerThread("DroppedFrameGrabber");
        workerThread.start();
        // All posted work runs in order on this one looper thread.
        handler = new Handler(workerThread.getLooper());
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setOutputSize(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    public void init() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This SurfaceTexture goes to the renderer and is separate from the one seekFrame
                // creates for decoding.
                SurfaceTexture surfaceTexture = new SurfaceTexture(textureName);
                surfaceTexture.setDefaultBufferSize(outputWidth, outputHeight);
                renderer.setSurfaceTexture(surfaceTexture);
            }
        });
    }

    public void shutdown() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderer.release();
                workerThread.quit();
            }
        });
    }

    public Bitmap grabFrame(final long timeUs) {
        if (videoPath == null || videoPath.isEmpty()) {
            // setVideoPath must be called first.
            throw new RuntimeException("Illegal State, video path empty");
        }
        frameReady = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                seekFrame(timeUs);
            }
        });

        // Waits for onFrameAvailable or a failed seek to set frameReady and notify.
        synchronized (lock) {
            try {
                while (!frameReady) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt stays set for the caller, and no frame is returned.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // null means the seek failed or the wait was interrupted.
        return frame;
    }

    /**
     * After this, the next seekFrame rebuilds the texture, surface and decoder.
     */
    public void releaseResources() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }


    /**
     * Runs on the worker thread. The first call lazily creates the texture, surface and decoder
     * for videoPath; later calls reuse them.
     */
    @SuppressLint("SdCardPath")
    public void seekFrame(long timeUs) {
        if (surfaceTexture == null) {
            textureId = renderer.createTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surface = new Surface(surfaceTexture);
            decoder = new VideoDecoder(videoPath, surface);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // Uses the field rather than the callback argument, which refer to the same
                    // SurfaceTexture while it is set.
                    renderer.updateFrame(FrameGrabber.this.surfaceTexture, textureId);
                    frame = renderer.readFrame(outputWidth, outputHeight);

                    synchronized (lock) {
                        frameReady = true;
                        lock.notify();
                    }
                }
            });
        }


        if (!decoder.seekFrame(timeUs)) {
            // seek failed: wake the waiting caller with no frame
            frame = null;
            synchronized (lock) {
                frameReady = true;
                lock.notify();
            }
        }
    }
}
