/*
 * Tests the path from the camera to the tracker. CameraFrameThread copies each preview frame into
 * a set of FrameBuffer slots that a reader acquires. Once started, its worker thread passes each
 * new frame to FaceTracker.track exactly once. FaceTracker.toFace turns a pose (a rotation vector
 * and a translation) plus model landmarks into a model matrix and 2D points projected with the
 * intrinsics.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class FaceTrackingTest {

    /**
     * Builds a 48-byte frame tagged by its first byte; 8 × 4 × 1.5 = 48 is the NV21 size for the
     * 8×4 preview the tests configure.
     */
    private static byte[] frame(int mark) {
        byte[] data = new byte[48];
        data[0] = (byte) mark;
        return data;
    }

    @Test
    public void cameraFramesRotateThroughThePackedSlots() {
        Context context = RuntimeEnvironment.getApplication();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(8, 4);
        camera.setParameters(parameters);
        CameraFrameThread source = new CameraFrameThread(null, new FaceTracker(context));
        source.configure(camera, 0);

        // The reader gets a buffer even before any frame has arrived, and it is a different slot
        // from the one the first frame fills.
        FrameBuffer empty = source.acquireFrame();
        source.onPreviewFrame(frame(1), camera);
        // The first frame schedules the preview watchdog, the next one cancels it.
        assertNotNull(getField(source, "timerTask"));
        FrameBuffer a = source.acquireFrame();
        assertNotSame(empty, a);
        assertEquals(1, a.data[0]);
        // With no newer frame in between, acquiring again returns the same slot.
        assertSame(a, source.acquireFrame());
        source.onPreviewFrame(frame(2), camera);
        assertNull(getField(source, "timerTask"));
        source.onPreviewFrame(frame(3), camera);
        source.onPreviewFrame(frame(4), camera);
        // Frames that arrive while a is read never overwrite it; the reader then gets the newest.
        assertEquals(1, a.data[0]);
        FrameBuffer b = source.acquireFrame();
        assertEquals(4, b.data[0]);
        // Frames 2, 3 and 4 each took the next index, so b is three ahead of a even though frames
        // 2 and 3 were never read.
        assertEquals(a.frameIndex + 3, b.frameIndex);
    }

    @Test
    public void theWorkerTracksEachCameraFrameOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(8, 4);
        camera.setParameters(parameters);
        List<Integer> tracked = new CopyOnWriteArrayList<>();
        CameraFrameThread source = new CameraFrameThread(null, new FaceTracker(context) {
            @Override
            public int track(byte[] nv21, int width, int height, int rotation, boolean front, FaceData[] out, int max) {
                tracked.add((int) nv21[0]);
                return 0;
            }
        });
        source.configure(camera, 0);
        source.start();
        source.onPreviewFrame(frame(1), camera);
        TestListener.await(() -> tracked.contains(1));
        source.onPreviewFrame(frame(2), camera);
        TestListener.await(() -> tracked.contains(2));
        // The pause lets the worker loop again; had it tracked an old or empty buffer, extra
        // entries would show up in the list.
        Thread.sleep(50);
        // Setting the stop flag and then joining waits for the worker to finish, so the list is
        // final before it is compared.
        source.stopRequested = true;
        source.join();
        // Between camera frames the worker tracks nothing: no empty or older buffer comes round.
        assertEquals(Arrays.asList(1, 2), tracked);
    }

    @Test
    public void trackerOutputBecomesFaceData() {
        FaceTracker tracker = new FaceTracker(RuntimeEnvironment.getApplication());
        // As the assertions below show, a camera-space point (x, y, z) projects to (560x/z + 240,
        // 560y/z + 320).
        tracker.setIntrinsics(560, 560, 240, 320);
        // No native tracker library here: no face, no crash.
        assertEquals(0, tracker.track(frame(0), 8, 4, 0, true, new FaceData[]{new FaceData(), new FaceData()}, 2));

        FaceData face = new FaceData();
        // The rotation vector is a quarter turn about the z axis.
        face.rotation = new float[]{0, 0, (float) (Math.PI / 2)};
        face.translation = new float[]{10, 20, 500};
        // Setting landmarks[0] puts model point 0 at (100, 0, 0); setting landmarks[5] puts model
        // point 1 at (0, 0, 100).
        face.landmarks[0] = 100;
        face.landmarks[5] = 100;
        // The matrix is column-major: the x axis maps to (0, 1, 0), the y axis to (-1, 0, 0), and
        // the last column holds the translation.
        tracker.toFace(face);
        // A quarter turn about z takes (100, 0, 0) to (0, 100, 0), i.e. (10, 120, 500) in camera space.
        assertArrayEquals(new float[]{0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 10, 20, 500, 1}, face.matrix, 1e-6f);
        // points3d keeps the unrotated model coordinate.
        assertEquals(100, face.points3d[0], 0);
        assertEquals(560 * 10 / 500f + 240, face.points2d[0], 1e-3);
        assertEquals(560 * 120 / 500f + 320, face.points2d[1], 1e-3);
        // (0, 0, 100) stays on the axis and lies 100 further away.
        assertEquals(560 * 10 / 600f + 240, face.points2d[2], 1e-3);
        assertEquals(560 * 20 / 600f + 320, face.points2d[3], 1e-3);
    }
}
