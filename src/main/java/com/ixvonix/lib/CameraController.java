/*
 * Ties the surface lifecycle, the camera and the render thread together. surfaceCreated starts a
 * RecordState thread and waits for its handler, surfaceChanged forwards the size, and
 * surfaceDestroyed stops the preview and joins the thread. startPreview can open the camera only
 * once the render thread's camera texture exists. It then hands the frame source and preview size
 * over and starts the Choreographer loop. Recording start and stop are flags kept here, carried
 * out as messages on the render thread.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The camera screen's session, made by CameraFragment with itself as the RecorderListener. For
 * each surface it runs a render thread (RecordState) and drives it through its RenderHandler;
 * it opens the camera into RecordState's camera texture with a CameraFrameThread (and the
 * FaceTracker) as the frame source, sends one MSG_TIMESTAMP per display frame, and starts and
 * stops the recording. The render thread's messages reach the listener through
 * CameraFragmentHandler.
 */
public class CameraController implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private static final String TAG = "CameraController";
    /**
     * The width preferred among preview sizes of about the same aspect.
     */
    private static final int PREFERRED_PREVIEW_WIDTH = 640;

    private final Context context;
    private final CameraFragmentHandler uiHandler;
    private final MediaConfig config = new MediaConfig();
    private final FaceTracker faceTracker;
    private RecordState recordState;
    private RenderHandler renderHandler;
    private Camera camera;
    private int cameraIndex;
    private int surfaceWidth, surfaceHeight;
    private BaseEffect effect;
    /**
     * recording mirrors what was last asked of the render thread; audioPrepared means MSG_INIT
     * already readied audio for the next recording.
     */
    private boolean recording, audioPrepared;

    public CameraController(RecorderListener listener) {
        // The listener must be a Fragment attached to a context; only the application context is
        // kept.
        context = ((Fragment) listener).getContext().getApplicationContext();
        uiHandler = new CameraFragmentHandler(listener);
        faceTracker = new FaceTracker(context);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Walking down from the last index leaves the lowest-numbered front camera chosen; with no
        // front camera, cameraIndex stays 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraIndex = i;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        float refreshRate = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRefreshRate();
        // The frame period in nanoseconds comes from the display's refresh rate; for example, 60
        // Hz gives 16666666.
        recordState = new RecordState(context, holder, uiHandler, (long) (1000000000L / refreshRate), config);
        recordState.start();
        // Blocks until the render thread has built its handler, so renderHandler is not read
        // before it exists.
        recordState.awaitReady();
        renderHandler = recordState.renderHandler;
        // onSurfaceCreated also prepares the audio of the first recording.
        renderHandler.sendEmptyMessage(RenderHandler.MSG_INIT);
        audioPrepared = true;
        if (effect != null) {
            // An effect set before this surface existed is handed to the new render thread.
            renderHandler.postEffect(effect);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (renderHandler != null) {
            // Before the render thread exists, only the stored size changes, and the next
            // preview-size choice uses it.
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SIZE_CHANGED, width, height));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stops feeding frames before the render thread is told to quit.
        stopPreview();
        recording = false;
        if (renderHandler != null) {
            renderHandler.sendEmptyMessage(RenderHandler.MSG_QUIT);
            try {
                // Blocks the calling thread until the render thread has ended.
                recordState.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            renderHandler = null;
            recordState = null;
        }
    }

    /** Sends the render thread the vsync time of every display frame while the preview runs. */
    @Override
    public void doFrame(long frameTimeNanos) {
        if (renderHandler != null && camera != null) {
            // Re-posts itself every frame until stopPreview removes it, or until the camera or
            // handler is gone.
            Choreographer.getInstance().postFrameCallback(this);
            // Message arguments are ints, so the 64-bit time is split into its high and low 32
            // bits.
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_TIMESTAMP,
                    (int) (frameTimeNanos >> 32), (int) frameTimeNanos));
        }
    }

    /** The effect drawn on the faces; kept for the next render thread too. */
    public void setEffect(BaseEffect effect) {
        this.effect = effect;
        if (renderHandler != null && effect != null) {
            renderHandler.postEffect(effect);
        }
    }

    /**
     * Opens the camera into the render thread's camera texture; runs once the render thread
     * reported its texture (MSG_CAMERA_READY).
     */
    public void startPreview() {
        // Does nothing until the render thread has its camera texture, or while a camera is
        // already open.
        if (recordState == null || recordState.cameraTexture == null || camera != null) {
            return;
        }
        Camera.Size size;
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            camera.setPreviewTexture(recordState.cameraTexture);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "camera " + cameraIndex + " not opened: " + e.getMessage());
            // Releases a half-opened camera so that a later call can try again.
            stopPreview();
            return;
        }
        // The effects' intrinsics (BaseFilterProgram.updateLandmarks) follow the preview size.
        config.encodeParams.put("PreviewWidth", String.valueOf(size.width));
        config.encodeParams.put("PreviewHeight", String.valueOf(size.height));
        // A new frame source is made for each opening and configured with the open camera and its
        // index.
        CameraFrameThread frameSource = new CameraFrameThread(uiHandler, faceTracker);
        frameSource.configure(camera, cameraIndex);
        renderHandler.postPreviewSource(frameSource);
        Message msg = renderHandler.obtainMessage(RenderHandler.MSG_SETUP_PREVIEW);
        Bundle args = new Bundle();
        args.putInt("previewWidth", size.width);
        args.putInt("previewHeight", size.height);
        // The window's aspect over the portrait camera picture's: 1 when they agree.
        float aspect = surfaceHeight > 0 ? (float) surfaceWidth * size.width / (surfaceHeight * size.height) : 1;
        // For example, a 1080×1920 window with a 640×480 preview gives 1080 × 640 / (1920 × 480) =
        // 0.75.
        args.putFloat("prefferableAspectRatio", aspect);
        msg.setData(args);
        renderHandler.sendMessage(msg);
        // The Choreographer loop starts only after the preview does, so doFrame finds the camera
        // open.
        camera.startPreview();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /** The size whose aspect is nearest the window's (portrait), then whose width is nearest 640. */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // Camera sizes are landscape, so the portrait window's height over width is compared with
        // each size's width over height; before any surface size is known, 4:3 is used.
        float target = surfaceWidth > 0 ? (float) surfaceHeight / surfaceWidth : 4f / 3;
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            float d = Math.abs((float) size.width / size.height - target);
            float bestD = Math.abs((float) best.width / best.height - target);
            // A size within 0.01 of the best aspect wins on width nearer 640; for example, for a
            // 1920×1080 window the target is 1.778, and 1280×720 and 640×360 tie on aspect, so
            // 640×360 wins.
            if (d < bestD - 0.01f || (d < bestD + 0.01f
                    && Math.abs(size.width - PREFERRED_PREVIEW_WIDTH) < Math.abs(best.width - PREFERRED_PREVIEW_WIDTH))) {
                best = size;
            }
        }
        return best;
    }

    private void stopPreview() {
        Choreographer.getInstance().removeFrameCallback(this);
        if (renderHandler != null) {
            renderHandler.sendEmptyMessage(RenderHandler.MSG_STOP);
        }
        if (camera != null) {
            // Clears any buffered frame callback before the camera is stopped and released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Reopens the preview on the next camera. */
    public void switchCamera() {
        // Wraps to 0 after the last camera, for example 1 to 0 with two cameras; Math.max keeps
        // the modulus at least 1 when no camera is reported.
        cameraIndex = (cameraIndex + 1) % Math.max(1, Camera.getNumberOfCameras());
        // With no camera open, only the index changes, and the next startPreview uses it.
        if (camera != null) {
            stopPreview();
            startPreview();
        }
    }

    /** Stops the recording and releases the camera. */
    public void onPause() {
        stopRecording();
        stopPreview();
    }

    /** Reopens the camera when the render thread outlived the pause. */
    public void onResume() {
        startPreview();
    }

    /** Starts a recording; the listener's onResult(true, ..) tells when its first frame is encoded. */
    public boolean startRecording() {
        if (renderHandler == null || recording) {
            return false;
        }
        // The first recording after the surface was created reuses the audio MSG_INIT prepared;
        // every later one asks for fresh audio first.
        if (!audioPrepared) {
            renderHandler.sendEmptyMessage(RenderHandler.MSG_START_AUDIO);
        }
        renderHandler.sendEmptyMessage(RenderHandler.MSG_START_RECORDING);
        // Cleared so that every later recording sends MSG_START_AUDIO.
        audioPrepared = false;
        recording = true;
        return true;
    }

    /** Stops the recording; the listener's onVideoSaved(path) gets the video once it is written. */
    public boolean stopRecording() {
        if (renderHandler == null || !recording) {
            return false;
        }
        renderHandler.sendEmptyMessage(RenderHandler.MSG_STOP_RECORDING);
        recording = false;
        return true;
    }
}
