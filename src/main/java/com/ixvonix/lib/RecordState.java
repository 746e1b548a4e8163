/*
 * Runs rendering on its own Looper thread: run() creates the RenderHandler and GL context,
 * releases awaitReady callers, loops, and frees its GL objects once the Looper quits.
 * onSurfaceCreated must come first, since it makes the window surface current and creates the
 * watermark texture that onSurfaceChanged reads; setupPreview supplies the frame size and crop.
 * renderFrame pulls the latest camera frame from frameSource, runs face processing for the current
 * effect, and draws the camera, watermark and effect layers to the window, and while recording
 * also into a 640x640 encoder surface. The state field ties startRecording, pauseRecording,
 * resumeRecording and stopRecording to the per-frame encoder branch, and startAudioRecording must
 * prepare audio before startRecording.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RecordState extends Thread {
    /**
     * Recording state machine: startRecording moves IDLE to RECORDING, pauseRecording moves
     * RECORDING or RESUMED to PAUSED, resumeRecording moves PAUSED to RESUMED, and stopRecording
     * returns to IDLE; renderFrame encodes only in RECORDING or RESUMED.
     */
    public static int STATE_RECORDING = 1, STATE_PAUSED = 2, STATE_RESUMED = 3, STATE_IDLE = 4, STATE_STOPPED = 5;
    /**
     * The record button's states, which CameraFragment keeps: PREPARING until the first frame is
     * encoded.
     */
    public static final int IDLE = 0, PREPARING = 1, RECORDING = 2;
    /**
     * Pixel-space orthographic projection of the surface, with its origin at the bottom-left,
     * rebuilt by onSurfaceChanged.
     */
    public float[] projectionMatrix = new float[16];
    public RenderGroup effectRenderer = new RenderGroup();
    /**
     * frameIndex of the last camera frame applied to cameraTexture; renderFrame advances the
     * texture by the difference.
     */
    public int lastFrameIndex;
    public ConditionalFilter cameraDrawer, flippedCameraDrawer;
    public ShaderFilter watermarkDrawer;
    public String videoPath, audioPath;
    public GlContext eglCore;
    public SurfaceTexture cameraTexture;
    public CameraFrameThread frameSource;
    public GlTexture watermarkTexture, sourceTexture, offscreenTexture, snapshotTexture;
    public GlFramebuffer offscreenFbo, snapshotFbo;
    public MediaConfig config;
    public ScreenshotTaker screenshotTaker;
    public RenderFrame renderState = new RenderFrame();
    public BaseEffect effect;
    public Drawer drawer;
    public Context context;
    public volatile SurfaceHolder surfaceHolder;
    public volatile RenderHandler renderHandler;
    public WindowSurfaceRenderer windowSurface;
    /**
     * Guards ready for the handshake between run() and awaitReady().
     */
    private Object renderLock = new Object();
    /**
     * ready is true from GL context creation until release; lastFrameEncoded flips on each drawn
     * frame while recording, so encoder frames and preview-only frames alternate.
     */
    private boolean ready = false, lastFrameEncoded;
    private FpsStats fpsStats;
    private AudioRecorder audioRecorder;
    private CameraFragmentHandler uiHandler;
    private List<FaceData> faces = new ArrayList<>();
    /**
     * An fpsStartNanos of 0 means no measurement window is open; frameTimeoutNanos is the age
     * limit renderFrame uses to drop late frames.
     */
    private long fpsStartNanos = 0, frameTimeoutNanos;
    /**
     * fpsFrameCount counts frames drawn in the current window; frameUpdates counts the
     * updateTexImage calls in it.
     */
    private int fpsFrameCount = 0, frameUpdates = 0;
    /**
     * Letterbox rectangle inside the 640x640 encoder frame, set by startRecording.
     */
    private Rect viewport = new Rect();
    private WindowSurfaceRenderer encoderSurface;
    /**
     * Depth renderbuffer of offscreenFbo; 0 means none is allocated.
     */
    private int depthRenderbuffer;
    private VideoRecorder videoWriter;
    /**
     * recordMethod picks how frames reach the encoder in renderFrame; timeShiftDirection 1 or -1
     * together with timeShiftBits scales presentation times by a power of two.
     */
    private int state, recordMethod, timeShiftBits, timeShiftDirection;
    /**
     * Recording clock: presentation time is the frame timestamp minus baseTimeNanos minus the
     * accumulated pausedNanos.
     */
    private long baseTimeNanos, pausedNanos, pauseStartNanos;
    private float[] tempMatrix;
    /**
     * Identity texture transform, so offscreenTexture is drawn unchanged.
     */
    private final float[] identityMatrix = new float[16];
    { Matrix.setIdentityM(identityMatrix, 0); }
    /**
     * Set by onSurfaceCreated so that its setup runs once; shutdown clears it.
     */
    private boolean initialized;
    /**
     * Runs on the creating thread, before run() has made the GL context; nanos becomes
     * frameTimeoutNanos, and the recorder starts in STATE_IDLE.
     */
    public RecordState(Context context, SurfaceHolder surfaceHolder, CameraFragmentHandler callback, long nanos, MediaConfig config) {
        this.surfaceHolder = surfaceHolder;
        this.context = context;
        uiHandler = callback;
        lastFrameIndex = 0;
        tempMatrix = new float[16];
        this.config = config;
        this.surfaceHolder = surfaceHolder;
        frameTimeoutNanos = nanos;
        cameraDrawer = new ConditionalFilter(context, this.config, false, true);
        flippedCameraDrawer = new ConditionalFilter(context, this.config, true, true);
        watermarkDrawer = new ShaderFilter(context, this.config);
        screenshotTaker = new ScreenshotTaker(context, callback);
        viewport = new Rect();
        this.fpsStats = new FpsStats();
        timeShiftBits = 0;
        timeShiftDirection = 0;
        pausedNanos = 0;
        pauseStartNanos = 0;
        state = STATE_IDLE;
        initialized = false;
    }
    @Override
    public final void run() {
        // The Looper must exist before the RenderHandler is built, because a Handler binds to the
        // current thread's Looper.
        Looper.prepare();
        renderHandler = new RenderHandler(this);
        eglCore = new GlContext(null, 3);
        // ready is set only after renderHandler and eglCore exist, so a caller returning from
        // awaitReady can use both.
        synchronized (renderLock) {
            ready = true;
            renderLock.notify();
        }
        // Dispatches messages until the Looper quits; everything after this runs as teardown on
        // this thread.
        Looper.loop();
        Logger.info("RenderThread", "looper quit");
        GlUtil.checkGlError("releaseGl start");
        cameraDrawer.setContext(null);
        flippedCameraDrawer.setContext(null);
        watermarkDrawer.setContext(null);
        effectRenderer.setContext(null);
        if (watermarkTexture != null) {
            watermarkTexture.delete();
        }
        if (windowSurface != null) {
            windowSurface.releaseSurface();
            windowSurface = null;
        }
        if (snapshotTexture != null) {
            snapshotTexture.delete();
            snapshotTexture = null;
        }
        if (snapshotFbo != null) {
            snapshotFbo.delete();
            snapshotFbo = null;
        }
        if (offscreenTexture != null) {
            offscreenTexture.delete();
            offscreenTexture = null;
        }
        if (offscreenFbo != null) {
            offscreenFbo.delete();
        }
        if (depthRenderbuffer != 0) {
            int[] v = {depthRenderbuffer};
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GlUtil.checkGlError("glBindRenderbuffer 0");
            GLES20.glDeleteRenderbuffers(1, v, 0);
            GlUtil.checkGlError("glDeleteRenderbuffers");
            depthRenderbuffer = 0;
        }
        if (drawer != null) {
            if (drawer.getProgram() != null) {
                drawer.setProgram(null);
            }
            drawer = null;
        }
        // Detaches the surfaces and the context so that the context is no longer current when
        // eglCore releases it.
        if (!EGL14.eglMakeCurrent(eglCore.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        eglCore.release();
        synchronized (renderLock) {
            ready = false;
        }
    }
    /**
     * Blocks the caller until run() has created renderHandler and eglCore. The loop re-checks
     * ready after each wake-up, and an interrupt is swallowed, so the wait goes on.
     */
    public final void awaitReady() {
        synchronized (renderLock) {
            while (!ready) {
                try {
                    renderLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
    public void setRecordMethod(int method) {
        Logger.verbose("RenderThread", "RT: setRecordMethod " + method);
        recordMethod = method;
    }
    /**
     * timestamp is on the System.nanoTime clock. A frame already later than frameTimeoutNanos
     * minus 2 ms is dropped without drawing, and clearing lastFrameEncoded sends the next recording
     * frame to the encoder. Nothing is drawn once a screenshot has been saved.
     */
    public final void renderFrame(long timestamp) {
        // Example: with a frameTimeoutNanos of 33,000,000, a frame whose timestamp lies more than
        // 31,000,000 ns in the past is skipped, and nothing is swapped or counted for it.
        if (System.nanoTime() - timestamp > frameTimeoutNanos - 2000000) {
            lastFrameEncoded = false;
        } else if (!screenshotTaker.saved && frameSource != null) {
            // acquireFrame may return null; the texture then keeps its last image, but the frame
            // is still drawn and swapped.
            FrameBuffer frame = frameSource.acquireFrame();
            if (frame != null) {
                if (cameraTexture != null) {
                    // frame.frameIndex is used as a frame counter, so the SurfaceTexture advances
                    // once per camera frame since the last render. Example: lastFrameIndex 5 and
                    // frame.frameIndex 8 give three updateTexImage calls; zero or negative gives
                    // none.
                    int frameDiff = frame.frameIndex - lastFrameIndex;
                    for (int i = frameDiff; i > 0; i--) {
                        cameraTexture.updateTexImage();
                        cameraTexture.getTransformMatrix(cameraDrawer.getStMatrix());
                        frameUpdates++;
                    }
                    lastFrameIndex = frame.frameIndex;
                    // The model matrix takes the current transform even when no update ran, that
                    // is, when frameDiff is zero or negative.
                    cameraTexture.getTransformMatrix(renderState.modelMatrix);
                }
                // Face processing runs only with an effect and a frame marked inUse; processFrame
                // is given effect.maxFaces and leaves frame.result faces in frame.faces.
                if (effect != null && frame.inUse) {
                    frameSource.processFrame(frame, effect.maxFaces);
                    faces.clear();
                    // The faces list is rebuilt from scratch each time, and the faces are
                    // renumbered 0 to result-1 in their order in frame.faces.
                    for (int i = 0; i < frame.result; i++) {
                        FaceData face = frame.faces[i];
                        face.index = i;
                        faces.add(face);
                    }
                    // sendLogs reads effect.getName, so it is called only inside this branch,
                    // where an effect is present.
                    sendLogs();
                    effectRenderer.updateFrames(faces);
                    // Once per face and frame, after the landmark buffers are filled; drawFrame
                    // may run more than once per frame.
                    if (faces.size() >= effect.requiredFaceCount) {
                        for (FaceData face : faces) {
                            effect.applyFace(face, 0, 0, 0);
                        }
                    }
                }
            }
            // Face-detect time is sampled for every drawn frame, whether or not faces were
            // processed; the modulo 10 matches the ten-slot arrays in FpsStats.
            fpsStats.faceDetectTimesNanos[fpsStats.faceIndex] = frameSource.processTimeNanos.get();
            fpsStats.faceIndex = (fpsStats.faceIndex + 1) % 10;
            boolean swapped;
            // A pending screenshot takes over this frame: the watermarked frame is rendered into
            // offscreenFbo, and takeScreenshot reads it back while that framebuffer is bound. The
            // window is then swapped without a new preview draw, and no draw time is sampled.
            if (screenshotTaker.captureRequested) {
                offscreenFbo.bind();
                GLES20.glClearColor(1, 1, 1, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawFrame(true);
                screenshotTaker.takeScreenshot();
                GlFramebuffer.unbind();
                swapped = windowSurface.swapBuffers();
            } else {
                long startDrawNanos = System.nanoTime();
                // While recording, frames alternate between preview only and preview plus encoder
                if (state != STATE_RESUMED && state != STATE_RECORDING || lastFrameEncoded) {
                    lastFrameEncoded = false;
                    drawFrame(false);
                    swapped = windowSurface.swapBuffers();
                    // A preview-only frame during recording still asks the writer to drain encoded
                    // output.
                    if (state == STATE_RESUMED || state == STATE_RECORDING) {
                        videoWriter.requestDrain();
                    }
                } else {
                    lastFrameEncoded = true;
                    // A timestamp earlier than the recording start moves the base back to it,
                    // instead of giving a time before the start.
                    if (timestamp < baseTimeNanos) {
                        baseTimeNanos = timestamp;
                    }
                    long t = timestamp - baseTimeNanos - pausedNanos;
                    // Direction 1 divides t by 2^timeShiftBits and -1 multiplies it. Example: bits
                    // 1 and t 2,000,000,000 give 1,000,000,000 or 4,000,000,000, so the video
                    // plays twice or half as fast. Any other direction leaves t unchanged.
                    if (timeShiftDirection == 1) {
                        t >>= timeShiftBits;
                    } else if (timeShiftDirection == -1) {
                        t <<= timeShiftBits;
                    }
                    // Method 0 draws twice: the window gets the frame without a watermark, then
                    // the encoder surface is cleared black and gets the watermarked frame inside
                    // the viewport. The scissor keeps drawFrame's own clear inside the viewport,
                    // so the bars stay black.
                    if (recordMethod == 0) {
                        drawFrame(false);
                        swapped = windowSurface.swapBuffers();
                        videoWriter.requestDrain();
                        encoderSurface.makeCurrent();
                        GLES20.glClearColor(0, 0, 0, 1);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                        GLES20.glScissor(viewport.left, viewport.top, viewport.width(), viewport.height());
                        drawFrame(true);
                        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                        encoderSurface.setPresentationTime(t);
                        encoderSurface.swapBuffers();
                        // Restores the full-window viewport before switching back, because
                        // viewport state stays with the shared context into the next window draw.
                        GLES20.glViewport(0, 0, windowSurface.getWidth(), windowSurface.getHeight());
                        windowSurface.makeCurrent();
                    } else if (eglCore.glVersion >= 3 && recordMethod == 2) {
                        drawFrame(true);
                        videoWriter.requestDrain();
                        encoderSurface.makeCurrentReadFrom(windowSurface);
                        GLES20.glClearColor(0, 0, 0, 1);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GlUtil.checkGlError("before glBlitFramebuffer");
                        Logger.debug("RenderThread", "glBlitFramebuffer: " + 0 + "," + 0 + "," +
                                windowSurface.getWidth() + "," + windowSurface.getHeight() + "  " +
                                viewport.left + "," + viewport.top + "," +
                                viewport.right + "," + viewport.bottom + "  " +
                                "COLOR_BUFFER GL_NEAREST");
                        GLES30.glBlitFramebuffer(0, 0,
                                windowSurface.getWidth(), windowSurface.getHeight(),
                                viewport.left, viewport.top,
                                viewport.right, viewport.bottom,
                                GLES20.GL_COLOR_BUFFER_BIT,
                                GLES20.GL_NEAREST);
                        // A blit error is only logged; the frame is still presented to the
                        // encoder.
                        int glError = GLES30.glGetError();
                        if (glError != GLES20.GL_NO_ERROR) {
                            Logger.error("RenderThread", "ERROR: glBlitFramebuffer failed: 0x" + Integer.toHexString(glError));
                        }
                        encoderSurface.setPresentationTime(t);
                        encoderSurface.swapBuffers();
                        windowSurface.makeCurrent();
                        swapped = windowSurface.swapBuffers();
                    } else {
                        offscreenFbo.bind();
                        drawFrame(true);
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        GlUtil.checkGlError("glBindFramebuffer");
                        drawer.drawTexture(offscreenTexture.textureIds[0], identityMatrix);
                        swapped = windowSurface.swapBuffers();
                        videoWriter.requestDrain();
                        encoderSurface.makeCurrent();
                        GLES20.glClearColor(0, 0, 0, 1);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                        drawer.drawTexture(offscreenTexture.textureIds[0], identityMatrix);
                        encoderSurface.setPresentationTime(t);
                        encoderSurface.swapBuffers();
                        GLES20.glViewport(0, 0, windowSurface.getWidth(), windowSurface.getHeight());
                        windowSurface.makeCurrent();
                    }
                }
                // Draw time covers everything from startDrawNanos through the encoder path, but
                // not face processing.
                fpsStats.drawTimesNanos[fpsStats.drawIndex] = System.nanoTime() - startDrawNanos;
                fpsStats.drawIndex = (fpsStats.drawIndex + 1) % 10;
            }
            // A failed swap stops recording and clears initialized through shutdown, so a later
            // onSurfaceCreated rebuilds the window surface; the FPS window is not updated for this
            // frame.
            if (!swapped) {
                Logger.error("RenderThread", "swapBuffers failed, killing renderer thread");
                shutdown();
                return;
            }
            // The first drawn frame opens a window; after 20 more, fps is 20e9/dt and
            // faceCountPerSecond is frameUpdates*1e9/dt. Example: a dt of 800,000,000 with 24
            // updates gives fps 25 and 30 updates per second.
            if (fpsStartNanos == 0) {
                fpsStartNanos = timestamp;
                fpsFrameCount = 0;
                frameUpdates = 0;
            } else {
                fpsFrameCount++;
                if (fpsFrameCount == 20) {
                    long dt = timestamp - fpsStartNanos;
                    fpsStats.fps = (int) (20000000000L / dt);
                    fpsStats.faceCountPerSecond = (int) (frameUpdates * 1000000000L / dt);
                    fpsStartNanos = timestamp;
                    fpsFrameCount = 0;
                    frameUpdates = 0;
                }
            }
        }
    }
    /**
     * Replaces any earlier cache file with an empty one and prepares an AudioRecorder that reports
     * through renderHandler. It must run before each startRecording, because stopRecording drops
     * audioRecorder. An IOException is only printed.
     */
    public final void startAudioRecording() {
        try {
            audioPath = new File(StoragePaths.getCacheDirPath() + File.separator + "VID_cache.m4a").getAbsolutePath();
            File output = new File(audioPath);
            if (output.exists()) {
                output.delete();
            }
            output.createNewFile();
            audioRecorder = new AudioRecorder(audioPath, renderHandler);
            new AudioMuxer(audioRecorder, null);
            audioRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Works only from STATE_IDLE and fits the window's aspect, centred, into a 640x640 encoder
     * frame. Example: a 1000x2000 window has aspect 2.0, so vh is 640, vw is 320, and the viewport
     * is (160, 0, 480, 640).
     */
    public final void startRecording() {
        int vw, vh;
        Logger.verbose("renderThread", "starting to record");
        if (state == STATE_IDLE) {
            int width = windowSurface.getWidth();
            float surfaceAspect = (float) windowSurface.getHeight() / width;
            // An aspect below 1 (wider than tall) fills the width; otherwise the height is filled.
            if (640 > 640 * surfaceAspect) {
                vw = 640;
                vh = (int) (surfaceAspect * vw);
            } else {
                vh = 640;
                vw = (int) (640 / surfaceAspect);
            }
            int viewX = (640 - vw) / 2;
            int viewY = (640 - vh) / 2;
            viewport.set(viewX, viewY, viewX + vw, viewY + vh);
            try {
                File videoFile = new File(StoragePaths.getCacheDirPath() + File.separator + "VID_cache.mp4");
                videoFile.delete();
                videoFile.createNewFile();
                videoPath = videoFile.getAbsolutePath();
                VideoEncoderCore videoEncoder = new VideoEncoderCore(640, 640, 4000000, videoFile);
                // Without a prior startAudioRecording, audioRecorder is null. The
                // NullPointerException lands in the catch below before state changes, so recording
                // does not start.
                audioRecorder.startRecording();
                state = STATE_RECORDING;
                // The encoder clock starts here; renderFrame measures presentation times from this
                // value.
                baseTimeNanos = System.nanoTime();
                encoderSurface = new WindowSurfaceRenderer(eglCore, videoEncoder.getInputSurface(), true);
                videoWriter = new VideoRecorder(videoEncoder, renderHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * renderFrame checks state before it touches videoWriter and encoderSurface, which are nulled
     * here. Each teardown step is skipped when its object is already null, so a repeated call only
     * resets state and pausedNanos.
     */
    public void stopRecording() {
        state = STATE_IDLE;
        if (videoWriter != null) {
            videoWriter.requestStop();
            videoWriter = null;
        }
        if (encoderSurface != null) {
            encoderSurface.releaseSurface();
            encoderSurface = null;
        }
        if (audioRecorder != null) {
            audioRecorder.stopRecording();
            audioRecorder = null;
        }
        pausedNanos = 0;
    }
    /**
     * Joins the recorded audio to the video, then message 10 carries the video path under "uri".
     */
    public void notifyRecordingFinished() {
        // videoPath and audioPath are set by startRecording and startAudioRecording, so both must
        // have run.
        AudioRecorder.addAudioTrack(videoPath, audioPath);
        Message msg = uiHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("uri", videoPath);
        msg.setData(b);
        msg.what = CameraFragmentHandler.MSG_VIDEO_SAVED;
        uiHandler.sendMessage(msg);
    }
    /**
     * Ignored unless idle, so a recording keeps one time scale throughout.
     */
    public void setTimeShift(int timeShiftType, int tsBits) {
        if (state == STATE_IDLE) {
            timeShiftDirection = timeShiftType;
            timeShiftBits = tsBits;
        }
    }
    /**
     * Records when the pause began; any other state is ignored.
     */
    public void pauseRecording() {
        if (state == STATE_RECORDING || state == STATE_RESUMED) {
            state = STATE_PAUSED;
            pauseStartNanos = System.nanoTime();
        }
    }
    /**
     * Example: a pause from 10 s to 13 s adds 3,000,000,000 to pausedNanos, so the first frame
     * after resuming is timed as if the pause never happened. While paused, renderFrame takes the
     * preview-only path and requests no drain.
     */
    public void resumeRecording() {
        if (state == STATE_PAUSED) {
            pausedNanos += System.nanoTime() - pauseStartNanos;
            state = STATE_RESUMED;
        }
    }
    /**
     * Stops recording and clears initialized; the Looper keeps running, so GL objects are freed
     * only when run() leaves its loop.
     */
    public final void shutdown() {
        Logger.info("RenderThread", "shutdown");
        initialized = false;
        stopRecording();
    }
    /**
     * GL state is reset on every call, because the effect layers change culling, depth and masks.
     * The camera is drawn first and the watermark over it, so effect layers cover the watermark.
     */
    private void drawFrame(boolean drawWithWatermark) {
        GlUtil.checkGlError("draw start");
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        cameraDrawer.applyFilter(renderState);
        if (drawWithWatermark) {
            watermarkDrawer.applyFilter(renderState);
        }
        if (effect != null) {
            // Per-face layers are drawn only when enough faces were detected; screenOverlay below
            // is drawn in any case. The order is faceUnderlay (2D), faceModels (3D with depth test),
            // then faceOverlay (2D on top), matching the child order in setEffect.
            if (faces.size() >= effect.requiredFaceCount) {
                // Alpha writes are masked off for the effect layers, which keeps the alpha left by
                // the camera pass.
                GLES20.glColorMask(true, true, true, false);
                setupOrthographic();
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthMask(false);
                for (int i = 0; i < faces.size(); i++) {
                    FaceData face = faces.get(i);
                    effect.faceUnderlay.applyFrame(face);
                    effect.faceUnderlay.draw(renderState);
                }
                // 3D models use back-face culling and a depth test against the depth buffer
                // cleared at the top.
                setupPerspective();
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthMask(true);
                GLES20.glDepthFunc(GLES20.GL_LESS);
                for (int i = 0; i < faces.size(); i++) {
                    FaceData face = faces.get(i);
                    effect.faceModels.applyFrame(face);
                    effect.faceModels.draw(renderState);
                }
                setupOrthographic();
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthMask(false);
                for (int i = 0; i < faces.size(); i++) {
                    FaceData face = faces.get(i);
                    effect.faceOverlay.applyFrame(face);
                    effect.faceOverlay.draw(renderState);
                }
            }
            // effect.onFrame runs once per drawFrame, just before the screen overlay.
            GLES20.glColorMask(true, true, true, false);
            setupOrthographic();
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthMask(false);
            effect.onFrame();
            effect.screenOverlay.draw(renderState);
        }
        GLES20.glColorMask(true, true, true, true);
        GlUtil.checkGlError("glColorMask");
    }
    /**
     * Places the camera at the origin looking along +z with -y up, then sets a frustum with near
     * plane 1, half-width frameHeight/(w+h) and half-height frameWidth/((w+h)*scale). Example: a
     * 640x480 frame at scale 1 gives about 0.43 and 0.57. This and setupOrthographic both
     * overwrite renderState's rotation, scale and projection matrices, which the next layer drawn
     * then uses.
     */
    private void setupPerspective() {
        Matrix.setLookAtM(renderState.rotationMatrix, 0,
                0, 0, 0,
                0, 0, 1e1f,
                0, -1, 0);
        final float d = renderState.frameWidth + renderState.frameHeight;
        final float sideX = -renderState.frameHeight / d;
        final float sideY = -renderState.frameWidth / (d * renderState.scale);
        Matrix.frustumM(renderState.scaleMatrix, 0,
                sideX, -sideX, sideY, -sideY, 1f, 1e6f);
        Matrix.multiplyMM(renderState.projectionMatrix, 0,
                renderState.scaleMatrix, 0,
                renderState.rotationMatrix, 0);
    }
    /**
     * Places the eye at z 10 looking toward -z with +y up. The visible x range is centred on
     * frameHeight/2 and the y range on frameWidth/2, with bottom above top, so y grows downward.
     * Example: crop 1080x1920, frame 640x480 and scale 1 give nw 2.25, nh 3, no offset, and a
     * faceRect of (0, 0, 480, 640).
     */
    private void setupOrthographic() {
        Matrix.setLookAtM(renderState.rotationMatrix, 0,
                0, 0, 1e1f,
                0, 0, -5,
                0, 1, 0);
        float aw = renderState.cropX;
        float ah = renderState.cropY;
        float vw = renderState.frameWidth;
        float vh = renderState.frameHeight;
        float dm = Math.min(vw, vh);
        float nw = aw / dm;
        float nh = ah / dm * renderState.scale / (vw / vh);
        float dw = (aw - vh * nw) * 0.5f;
        float dh = (ah - vw * nh) * 0.5f;
        float sl = (0 - dw) / nw;
        float sr = (aw - dw) / nw;
        float sb = (ah - dh) / nh;
        float st = (0 - dh) / nh;
        renderState.faceRect.set(sl, st, sr, sb);
        Matrix.orthoM(renderState.scaleMatrix, 0,
                sl, sr, sb, st, 0.1f, 1e3f);
        Matrix.multiplyMM(renderState.projectionMatrix, 0,
                renderState.scaleMatrix, 0,
                renderState.rotationMatrix, 0);
    }
    /**
     * Runs once until shutdown clears initialized. windowSurface is made current first, because
     * the GL calls below need the context current. MSG_INIT_DONE carries the GL version in arg1.
     */
    public void onSurfaceCreated() {
        Logger.debug("RenderThread", "surfaceCreated start");
        if (!initialized) {
            initialized = true;
            Surface surface = surfaceHolder.getSurface();
            Logger.info("RenderThread", "prepareGl");
            windowSurface = new WindowSurfaceRenderer(eglCore, surface, false);
            windowSurface.makeCurrent();
            drawer = new Drawer(new TextureTarget(TextureTarget.Target.TEXTURE_2D));
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            uiHandler.sendMessage(uiHandler.obtainMessage(CameraFragmentHandler.MSG_INIT_DONE, eglCore.glVersion, 0));
            cameraDrawer.setContext(context);
            flippedCameraDrawer.setContext(context);
            watermarkTexture = new GlTexture(false);
            watermarkTexture.loadResource(context, com.torberio.liveemoji.R.drawable.ic_watermark);
            watermarkTexture.setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            watermarkDrawer.setContext(context);
            watermarkDrawer.texture = watermarkTexture;
            // Camera frames land in sourceTexture through cameraTexture, and the same texture
            // feeds both camera drawers and renderState; MSG_CAMERA_READY is sent only after
            // cameraTexture exists.
            sourceTexture = new GlTexture(true);
            cameraTexture = new SurfaceTexture(sourceTexture.textureIds[0]);
            cameraDrawer.texture = sourceTexture;
            flippedCameraDrawer.texture = sourceTexture;
            renderState.texture = sourceTexture;
            uiHandler.sendMessage(uiHandler.obtainMessage(CameraFragmentHandler.MSG_CAMERA_READY, 0, 0));
            effectRenderer.setContext(context);
            // MSG_START_AUDIO is posted to this thread's own handler, so it is handled after this
            // method returns.
            if (renderHandler != null) {
                renderHandler.obtainMessage(RenderHandler.MSG_START_AUDIO).sendToTarget();
            }
            Logger.debug("RenderThread", "surfaceCreated end");
        }
    }
    /**
     * cropX and cropY take the surface size and feed setupOrthographic; the offscreen color
     * texture and the 16-bit depth renderbuffer are made at that size. Needs watermarkTexture from
     * onSurfaceCreated.
     */
    public void onSurfaceChanged(int width, int height) {
        Logger.info("RenderThread", "surfaceChanged " + width + "x" + height);
        renderState.cropX = width;
        renderState.cropY = height;
        // The targets of an earlier size are deleted first.
        if (offscreenTexture != null) offscreenTexture.delete();
        if (offscreenFbo != null) offscreenFbo.delete();
        if (depthRenderbuffer != 0) GLES20.glDeleteRenderbuffers(1, new int[]{depthRenderbuffer}, 0);
        offscreenTexture = new GlTexture(false);
        offscreenTexture.allocateStorage(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, width, height, null);
        offscreenTexture.setFilter(GLES20.GL_LINEAR, GLES20.GL_NEAREST);
        offscreenTexture.setWrapClamp(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
        offscreenFbo = new GlFramebuffer();
        offscreenFbo.bind();
        int[] v = new int[1];
        GLES20.glGenRenderbuffers(1, v, 0);
        GlUtil.checkGlError("glGenRenderbuffers");
        depthRenderbuffer = v[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
        GlUtil.checkGlError("glBindRenderbuffer " + depthRenderbuffer);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GlUtil.checkGlError("glRenderbufferStorage");
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthRenderbuffer);
        GlUtil.checkGlError("glFramebufferRenderbuffer");
        offscreenTexture.attachToFramebuffer(GLES20.GL_COLOR_ATTACHMENT0);
        // An incomplete framebuffer skips everything below, including the screenshot size.
        if (offscreenFbo.isComplete()) {
            GlFramebuffer.unbind();
            GLES20.glViewport(0, 0, width, height);
            Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1, 1);
            // The watermark quad spans 0.56 to 0.96 in x (width 0.4) and rises from -0.96 by 0.4
            // times the texture's height/width ratio. Example: a 200x100 texture gives wpw 0.2, so
            // y runs from -0.96 to -0.76.
            float wpw = (float) watermarkTexture.height / watermarkTexture.width * 0.4f;
            watermarkDrawer.setVertices(new float[]{
                    0.55999994f, -0.96f + wpw, 0f,
                    0.55999994f, -0.96f,       0f,
                    0.96f,       -0.96f,       0f,
                    0.96f,       wpw - 0.96f,  0f
            });
            watermarkDrawer.setTexCoords(new float[]{
                    0, 0,
                    0, 1,
                    1, 1,
                    1, 0
            });
            watermarkDrawer.setAlpha(1);
            // flippedCameraDrawer covers the full -1 to 1 square with the whole texture.
            flippedCameraDrawer.setVertices(new float[]{
                    -1, -1, 0,
                    -1,  1, 0,
                     1,  1, 0,
                     1, -1, 0
            });
            flippedCameraDrawer.setTexCoords(new float[]{
                    0, 0,
                    0, 1,
                    1, 1,
                    1, 0
            });
            screenshotTaker.viewWidth = width;
            screenshotTaker.viewHeight = height;
        }
    }
    /**
     * A null effect or the current effect is ignored. init runs once per effect object, guarded by
     * initialized, while reset runs on every switch. Layers are added in draw order: faceUnderlay,
     * faceModels, faceOverlay, screenOverlay.
     */
    public final void setEffect(BaseEffect data) {
        if (data != null && data != effect) {
            if (effect != null) {
                // Old layers are removed in the reverse of the order they were added.
                effectRenderer.removeChild(effect.screenOverlay);
                effectRenderer.removeChild(effect.faceOverlay);
                effectRenderer.removeChild(effect.faceModels);
                effectRenderer.removeChild(effect.faceUnderlay);
            }
            effect = data;
            if (!effect.initialized) {
                // setFrame runs before init, so init sees renderState.
                effect.setFrame(renderState);
                effect.init(context, config);
                effect.initialized = true;
            }
            // The camera filter follows the new effect's filterType on every switch.
            cameraDrawer.setFilterType(effect.filterType);
            effectRenderer.addChild(effect.faceUnderlay);
            effectRenderer.addChild(effect.faceModels);
            effectRenderer.addChild(effect.faceOverlay);
            effectRenderer.addChild(effect.screenOverlay);
            effectRenderer.setHandler(uiHandler);
            effect.reset();
        }
    }
    /**
     * Sets the frame size and scale, allocates an RGB565 snapshot texture of the frame size, and
     * crops the camera texture coordinates to the aspect: a scale above 1 narrows u, otherwise v
     * is narrowed. Example: scale 1.5 gives u from about 0.167 to 0.833; scale 0.5 gives v from
     * 0.25 to 0.75.
     */
    public void setupPreview(int previewWidth, int previewHeight, float aspectRatio) {
        this.renderState.frameWidth = previewWidth;
        this.renderState.frameHeight = previewHeight;
        this.renderState.scale = aspectRatio;
        snapshotTexture = new GlTexture(false);
        snapshotTexture.bind();
        snapshotTexture.allocateStorage(GLES20.GL_RGB, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5,
                this.renderState.frameWidth, this.renderState.frameHeight, null);
        snapshotTexture.setFilter(GLES20.GL_LINEAR, GLES20.GL_NEAREST);
        snapshotTexture.setWrapClamp(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
        snapshotFbo = new GlFramebuffer();
        snapshotFbo.bind();
        snapshotTexture.attachToFramebuffer(GLES20.GL_COLOR_ATTACHMENT0);
        if (snapshotFbo.isComplete()) {
            GlFramebuffer.unbind();
            float u0, u1, v0, v1;
            if (this.renderState.scale > 1) {
                u0 = 0.5f - 0.5f / this.renderState.scale;
                u1 = 0.5f + 0.5f / this.renderState.scale;
                v0 = 0;
                v1 = 1;
            } else {
                u0 = 0;
                u1 = 1;
                v0 = 0.5f - 0.5f * this.renderState.scale;
                v1 = this.renderState.scale * 0.5f + 0.5f;
            }
            // QUAD_TEX_COORDS is a static field, so the crop applies class-wide, though only
            // cameraDrawer is given it here.
            ConditionalFilter.QUAD_TEX_COORDS = new float[]{
                    u1, v1,
                    u0, v1,
                    u0, v0,
                    u1, v0,
            };
            cameraDrawer.setTexCoords(ConditionalFilter.QUAD_TEX_COORDS);
        }
    }
    /**
     * Sends the effect's name, or the FPS text when the name is empty, as "logs" in MSG_LOG; a
     * null result becomes an empty string.
     */
    private void sendLogs() {
        String logs = effect.getName();
        if (TextUtils.isEmpty(logs) && fpsStats != null) {
            logs = fpsStats.toString();
        }
        if (logs == null) {
            logs = "";
        }
        Message msg = new Message();
        msg.what = CameraFragmentHandler.MSG_LOG;
        Bundle b = new Bundle();
        b.putString("logs", logs);
        msg.setData(b);
        uiHandler.sendMessage(msg);
    }
    /**
     * Message 16 carries in arg1 1 once the recording is prepared (first frame encoded) and in
     * arg2 1 when the microphone was granted; does nothing without a handler.
     */
    public void notifyRecordReady(int prepared, int audioGranted) {
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(CameraFragmentHandler.MSG_RECORD_READY, prepared, audioGranted);
            uiHandler.sendMessage(msg);
        }
    }
}
