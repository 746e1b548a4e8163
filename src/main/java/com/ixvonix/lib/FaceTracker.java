/*
 * Sets up the native tracker once in the constructor. On each frame the tracker fills each face's
 * rotation, translation and landmarks, and toFace derives the pose matrix and the projected points
 * from them. setIntrinsics must be called before track: until then fx, fy, cx and cy are 0, so
 * every projected point lands at (0, 0).
 */
package com.ixvonix.lib;

import android.content.Context;
import android.text.TextUtils;

import com.dormelor.android.Tracker;
import com.torberio.liveemoji.R;

/**
 * Tracks faces in camera frames with the native com.dormelor.android.Tracker and turns its output
 * into what the effects read. The tracker gives per face a rotation (axis-angle vector), a
 * translation and 68 model-space landmarks; from them come FaceData.points3d (the landmarks),
 * FaceData.matrix (model to camera, column-major) and FaceData.points2d (the landmarks projected
 * with the intrinsics of setIntrinsics). Its native library, app key and auth address come from
 * the settings tracker_library, tracker_app_key and tracker_auth_address (empty by default); where
 * the library is not loaded, track finds no face.
 */
public class FaceTracker {
    private static final String TAG = "FaceTracker";
    private static final int POINT_COUNT = 68;
    private Tracker tracker;
    private float fx, fy, cx, cy;

    /**
     * An UnsatisfiedLinkError, whether from loading the named library or from creating or setting
     * up the Tracker, leaves tracker null, so track returns 0 instead of failing. An empty library
     * name skips loadLibrary. The app key, the app's files folder and the auth address go to
     * loadDataStrings.
     */
    public FaceTracker(Context context) {
        String library = context.getString(R.string.tracker_library);
        try {
            if (!TextUtils.isEmpty(library)) {
                System.loadLibrary(library);
            }
            tracker = new Tracker();
            tracker.loadDataStrings(context.getString(R.string.tracker_app_key),
                    context.getFilesDir().getAbsolutePath(), context.getString(R.string.tracker_auth_address));
        } catch (UnsatisfiedLinkError e) {
            Logger.warn(TAG, "no face tracker library: " + e.getMessage());
            tracker = null;
        }
    }

    /** Pinhole intrinsics of the camera image, in pixels. */
    public void setIntrinsics(float fx, float fy, float cx, float cy) {
        this.fx = fx;
        this.fy = fy;
        this.cx = cx;
        this.cy = cy;
    }

    /**
     * Tracks up to maxFaces faces in an NV21 frame into faces[0..] and returns how many were
     * found (0 without the tracker).
     */
    public int track(byte[] nv21, int width, int height, int rotation, boolean frontCamera,
                     FaceData[] faces, int maxFaces) {
        if (tracker == null) {
            return 0;
        }
        // toFace completes only the first count entries; entries past count keep whatever they
        // held before.
        int count = tracker.detectFaces(nv21, rotation, width, height, frontCamera, faces, maxFaces);
        for (int i = 0; i < count; i++) {
            toFace(faces[i]);
        }
        return count;
    }

    /** Fills points3d, matrix and points2d of face from its rotation, translation and landmarks. */
    void toFace(FaceData face) {
        float[] r = face.rotation;
        float[] m = face.matrix;
        // theta is the rotation angle (the vector's length) and k is the unit axis. Below 1e-9 the
        // axis stays 0, so c = 1, s = 0 and the rotation part becomes the identity instead of
        // dividing by zero.
        double theta = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        double kx = 0, ky = 0, kz = 0;
        if (theta > 1e-9) {
            kx = r[0] / theta;
            ky = r[1] / theta;
            kz = r[2] / theta;
        }
        // Example: r = (0, 0, π/2) gives theta = π/2, k = (0, 0, 1), c = 0, s = 1, v = 1, so m[0]
        // = 0, m[1] = 1, m[4] = -1, m[5] = 0 and m[10] = 1: a quarter turn about z that takes x to
        // y.
        double c = Math.cos(theta), s = Math.sin(theta), v = 1 - c;
        // Rodrigues' formula, stored column-major: m[column * 4 + row].
        m[0] = (float) (c + kx * kx * v);
        m[1] = (float) (ky * kx * v + kz * s);
        m[2] = (float) (kz * kx * v - ky * s);
        m[4] = (float) (kx * ky * v - kz * s);
        m[5] = (float) (c + ky * ky * v);
        m[6] = (float) (kz * ky * v + kx * s);
        m[8] = (float) (kx * kz * v + ky * s);
        m[9] = (float) (ky * kz * v - kx * s);
        m[10] = (float) (c + kz * kz * v);
        // The bottom row is 0, 0, 0, 1 and the fourth column is the translation, so the matrix
        // maps model points into camera space.
        m[3] = m[7] = m[11] = 0;
        m[12] = face.translation[0];
        m[13] = face.translation[1];
        m[14] = face.translation[2];
        m[15] = 1;
        // points3d are the landmarks unchanged; only the projection below uses the pose.
        System.arraycopy(face.landmarks, 0, face.points3d, 0, POINT_COUNT * 3);
        for (int j = 0; j < POINT_COUNT; j++) {
            float x = face.points3d[j * 3], y = face.points3d[j * 3 + 1], z = face.points3d[j * 3 + 2];
            // w is the point's camera-space z (the matrix's third row). x and y are divided by it,
            // scaled by the focal lengths and shifted by the principal point. Example: camera
            // point (0.1, 0, 0.5) with fx = 500 and cx = 320 gives 0.1 * 500 / 0.5 + 320 = 420.
            float w = m[2] * x + m[6] * y + m[10] * z + m[14];
            face.points2d[j * 2] = (m[0] * x + m[4] * y + m[8] * z + m[12]) * fx / w + cx;
            face.points2d[j * 2 + 1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) * fy / w + cy;
        }
    }
}
