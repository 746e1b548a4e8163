/*
 * Reads a camera's sensor orientation from Camera.CameraInfo, after checking that the device has a
 * camera at that index.
 */
package com.ixvonix.lib;

import android.hardware.Camera;

public class CameraUtils {

    /**
     * The camera sensor's orientation in degrees (0, 90, 180 or 270); 0 for an unknown camera.
     */
    public static int getCameraRotation(int cameraIndex) {
        // An index outside 0..count-1, for example 2 on a two-camera device, returns 0 before
        // getCameraInfo is called.
        if (cameraIndex < 0 || cameraIndex >= Camera.getNumberOfCameras()) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        return info.orientation;
    }
}
