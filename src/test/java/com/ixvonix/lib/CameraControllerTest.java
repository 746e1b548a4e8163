/*
 * Drives CameraController through Robolectric's camera shadow, with a back camera at id 0 and a
 * front camera at id 1. The surface callbacks open a camera and start its preview, switchCamera
 * moves to the other camera, and a start and stop of recording saves a video into the cache
 * directory. TestListener is attached as a fragment to a real activity and records callback names
 * that the test awaits. The steps run in the screen's order and end with pause and surface
 * destruction.
 */
package com.ixvonix.lib;

import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    /**
     * Registers the info with ShadowCamera so the shadow reports the camera. Both cameras use
     * orientation 270.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void controllerOpensSwitchesAndRecords() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestListener listener = new TestListener();
        activity.getSupportFragmentManager().beginTransaction().add(listener, "camera").commitNow();
        CameraController controller = new CameraController(listener);
        listener.controller = controller;
        SurfaceHolder holder = new SurfaceView(activity).getHolder();

        controller.surfaceCreated(holder);
        // The camera opens only after a surface size arrives, and the first one opened is id 1,
        // the front camera. The config's preview height then matches the camera's preview size.
        controller.surfaceChanged(holder, 0, 480, 640);
        TestListener.await(() -> listener.called("onCameraReady"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = getField(controller, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The effects' intrinsics follow the camera's preview size.
        MediaConfig config = getField(controller, "config");
        assertEquals(camera.getParameters().getPreviewSize().height, config.getPreviewHeight());
        controller.switchCamera();
        listener.stopFrames();
        // After the switch the last opened id is 0, the back camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Stopping before any recording returns false. A real stop returns true and leads to
        // onVideoSaved with VID_cache.mp4 under the cache directory.
        assertFalse(controller.stopRecording());
        assertTrue(controller.startRecording());
        // The microphone's answer comes back once the audio recording runs.
        TestListener.await(() -> listener.called("onResult false"));
        assertTrue(controller.stopRecording());
        TestListener.await(() -> listener.called("onVideoSaved"));
        String video = new File(StoragePaths.getCacheDirPath(), "VID_cache.mp4").getPath();
        assertTrue(listener.calls.contains("onVideoSaved " + video));

        // Ends with the same pause and surface teardown the screen goes through.
        controller.onPause();
        controller.surfaceDestroyed(holder);
    }
}
