/*
 * Drives the recorder's message paths end to end under Robolectric, with a counting effect and a
 * face tracker that always reports one face. The UI test posts one message of each kind to
 * CameraFragmentHandler and checks that the listener sees them in order. The render test feeds
 * RecordState's RenderHandler a setup sequence, camera frames and recording commands, using
 * TestListener.sync to wait for the render thread and TestListener.await to let replies reach the
 * listener on the main looper. Two smaller tests cover quitting before any surface exists and
 * joining a recorded audio track to the video.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class RenderThreadTest {

    /**
     * Counts onFrame calls in ticks and applyFace calls in faces, so the render test can tell how
     * many display frames and tracked faces reached the effect.
     */
    static class TestEffect extends BaseEffect {
        int ticks, faces;
        @Override public int getTitleRes() { return 0; }
        @Override public int getIconRes() { return 0; }
        @Override public int getTipRes() { return 0; }
        @Override public boolean hasFiles() { return true; }
        @Override public String getDescription() { return "test"; }
        @Override public void deleteFiles() { }
        @Override public void onFrame() { ticks++; }
        @Override public void applyFace(FaceData face, float x, float y, float aspect) { faces++; }
    }

    /**
     * Puts a single string into a new Bundle on msg and returns that same message, so a send can
     * be written in one line.
     */
    private static Message withData(Message msg, String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        msg.setData(data);
        return msg;
    }

    @Test
    public void uiMessagesReachTheListener() throws Exception {
        TestListener listener = new TestListener();
        CameraFragmentHandler ui = new CameraFragmentHandler(listener);
        ui.sendEmptyMessage(CameraFragmentHandler.MSG_CAMERA_READY);
        ui.sendMessage(withData(ui.obtainMessage(CameraFragmentHandler.MSG_IMAGE_SAVED), "uri", "a.jpg"));
        ui.sendEmptyMessage(CameraFragmentHandler.MSG_IMAGE_FAILED);
        ui.sendMessage(ui.obtainMessage(CameraFragmentHandler.MSG_FACE_COUNT, 2, 0));
        ui.sendMessage(withData(ui.obtainMessage(CameraFragmentHandler.MSG_VIDEO_SAVED), "uri", "b.mp4"));
        ui.sendMessage(ui.obtainMessage(CameraFragmentHandler.MSG_TIP, 1, 1));
        ui.sendMessage(ui.obtainMessage(CameraFragmentHandler.MSG_RECORD_READY, 1, -1));
        ui.sendMessage(withData(ui.obtainMessage(CameraFragmentHandler.MSG_LOG), "logs", "fps"));
        // Nothing is checked until all eight calls have arrived, because await idles the main
        // looper between checks.
        TestListener.await(() -> listener.calls.size() == 8);
        // Shows how arguments are read: face count and tip come from arg1, and MSG_RECORD_READY
        // with 1 and -1 becomes prepared true and audio false.
        assertEquals(Arrays.asList("onCameraReady", "onImageSaved a.jpg", "onImageFailed", "onFaceCount 2",
                "onVideoSaved b.mp4", "onTip 1", "onResult true false", "onLogs fps"), listener.calls);
    }

    @Test
    public void renderMessagesReachRecordState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestListener listener = new TestListener();
        CameraFragmentHandler ui = new CameraFragmentHandler(listener);
        RecordState rs = new RecordState(context, new SurfaceView(context).getHolder(), ui, 1000000000L, new MediaConfig());
        rs.start();
        // The handler is read only after awaitReady, because renderHandler is the field the render
        // thread fills in.
        rs.awaitReady();
        RenderHandler h = rs.renderHandler;

        h.sendEmptyMessage(RenderHandler.MSG_INIT);
        // The asserts below show the two arguments landing as cropX 480 and frameWidth 640.
        h.sendMessage(h.obtainMessage(RenderHandler.MSG_SIZE_CHANGED, 480, 640));
        Message preview = h.obtainMessage(RenderHandler.MSG_SETUP_PREVIEW);
        Bundle size = new Bundle();
        size.putInt("previewWidth", 640);
        size.putInt("previewHeight", 480);
        size.putFloat("prefferableAspectRatio", 0.75f);
        preview.setData(size);
        h.sendMessage(preview);
        TestEffect effect = new TestEffect();
        h.postEffect(effect);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // At 8 x 4 an NV21 preview frame is 8 * 4 * 3 / 2 = 48 bytes, the size of the arrays
        // passed to onPreviewFrame below.
        parameters.setPreviewSize(8, 4);
        camera.setParameters(parameters);
        CameraFrameThread source = new CameraFrameThread(ui, new FaceTracker(context) {
            @Override
            public int track(byte[] nv21, int width, int height, int rotation, boolean front, FaceData[] out, int max) {
                // Reports one face for every frame, so each tracked frame gives the effect exactly
                // one applyFace call.
                return 1;
            }
        });
        source.configure(camera, 0);
        h.postPreviewSource(source);
        h.sendMessage(h.obtainMessage(RenderHandler.MSG_SET_RECORD_METHOD, 2, 0));
        // Only arg2 is expected to be kept: the assert below reads timeShiftBits as 3.
        h.sendMessage(h.obtainMessage(RenderHandler.MSG_SET_TIME_SHIFT, 1, 3));
        // sync returns once the render thread has handled every message above, so the fields can
        // be read from this thread.
        TestListener.sync(h);
        assertNotNull(rs.cameraTexture);
        assertEquals(480, rs.renderState.cropX);
        assertEquals(640, rs.renderState.frameWidth);
        assertEquals(0.75f, rs.renderState.scale, 0);
        assertSame(effect, rs.effect);
        assertSame(source, rs.frameSource);
        assertEquals(2, (int) getField(rs, "recordMethod"));
        assertEquals(3, (int) getField(rs, "timeShiftBits"));
        TestListener.await(() -> listener.called("onCameraReady"));

        // Two camera frames, then one display frame: the texture catches up, the tracked face
        // reaches the effect once and the listener, and the effect ticks.
        source.onPreviewFrame(new byte[48], camera);
        source.onPreviewFrame(new byte[48], camera);
        long now = System.nanoTime();
        // The 64-bit nanoTime is split across the two int arguments, the high half in arg1 and the
        // low half in arg2; for now = 0x100000005 that gives arg1 1 and arg2 5.
        h.sendMessage(h.obtainMessage(RenderHandler.MSG_TIMESTAMP, (int) (now >> 32), (int) now));
        h.sendEmptyMessage(RenderHandler.MSG_STOP);
        TestListener.sync(h);
        // Two camera frames but only one display frame, so the effect must tick once and see the
        // face once.
        assertTrue(rs.lastFrameIndex > 0);
        assertEquals(1, effect.ticks);
        assertEquals(1, effect.faces);
        assertTrue(source.stopRequested);

        h.sendEmptyMessage(RenderHandler.MSG_START_AUDIO);
        h.sendEmptyMessage(RenderHandler.MSG_START_RECORDING);
        TestListener.sync(h);
        // Each step waits on sync before reading the private state, so the checks follow the order
        // idle, recording, paused, resumed, idle.
        assertEquals(RecordState.STATE_RECORDING, (int) getField(rs, "state"));
        assertTrue(rs.videoPath.endsWith("VID_cache.mp4"));
        assertTrue(rs.audioPath.endsWith("VID_cache.m4a"));
        h.sendEmptyMessage(RenderHandler.MSG_PAUSE_RECORDING);
        TestListener.sync(h);
        assertEquals(RecordState.STATE_PAUSED, (int) getField(rs, "state"));
        h.sendEmptyMessage(RenderHandler.MSG_RESUME_RECORDING);
        TestListener.sync(h);
        assertEquals(RecordState.STATE_RESUMED, (int) getField(rs, "state"));
        h.sendEmptyMessage(RenderHandler.MSG_STOP_RECORDING);
        TestListener.sync(h);
        assertEquals(RecordState.STATE_IDLE, (int) getField(rs, "state"));
        // The microphone result (message 15 from the audio side) and the finished video (message
        // 11 from the encoder thread) come back through the render thread to the listener.
        TestListener.await(() -> listener.called("onVideoSaved") && listener.called("onResult false"));
        assertTrue(listener.calls.contains("onFaceCount 1"));
        assertTrue(listener.calls.contains("onVideoSaved " + rs.videoPath));

        // The render thread has to end on MSG_QUIT, and join gives it up to 5 s.
        h.sendEmptyMessage(RenderHandler.MSG_QUIT);
        rs.join(5000);
        assertFalse(rs.isAlive());
    }

    @Test
    public void quittingBeforeTheSurfaceReleasesTheContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordState rs = new RecordState(context, new SurfaceView(context).getHolder(),
                new CameraFragmentHandler(new TestListener()), 1000000000L, new MediaConfig());
        rs.start();
        rs.awaitReady();
        // Quits with no MSG_INIT and no surface, and expects eglCore to hold no context once the
        // thread has ended.
        rs.renderHandler.sendEmptyMessage(RenderHandler.MSG_QUIT);
        rs.join(5000);
        assertSame(EGL14.EGL_NO_CONTEXT, rs.eglCore.context);
    }

    @Test
    public void recordedAudioIsJoinedToTheVideo() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File video = new File(dir, "VID_cache.mp4");
        File audio = new File(dir, "VID_cache.m4a");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Files.write(audio.toPath(), new byte[]{4, 5});
        // ShadowMediaExtractor answers by data source path, so each file gets the track the join
        // step will read.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat("video/avc", 640, 640), new byte[]{1, 2, 3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[]{4, 5});

        // The video file is replaced in place with the joined result, and no ".joined" file is
        // left behind.
        assertTrue(AudioRecorder.addAudioTrack(video.getPath(), audio.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(video.toPath()));
        assertFalse(new File(video.getPath() + ".joined").exists());

        // Without an audio track the video stays as it was.
        File silent = new File(dir, "silent.m4a");
        Files.write(silent.toPath(), new byte[0]);
        // This file's only track has a video format, so there is no audio to add.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent.getPath()),
                MediaFormat.createVideoFormat("video/avc", 8, 8), new byte[]{9});
        assertFalse(AudioRecorder.addAudioTrack(video.getPath(), silent.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(video.toPath()));
    }
}
