/*
 * Holds preview, VBO and encoder settings as strings in encodeParams and parses them on each read.
 * The preview size defaults to 640x640, with H.264 video at 4000000 bps, 30 fps and an I-frame
 * interval of 5, and AAC audio at 44100 Hz, mono, 128000 bps.
 */
package com.ixvonix.lib;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class MediaConfig {

    /**
     * Public and mutable: any caller can replace a value, and the typed getters parse the current
     * string every time they are called.
     */
    public Map<String, String> encodeParams = new HashMap<>();
    private Map<String, String> deviceInfo = new HashMap<>();
    private static boolean initialized = false;

    /**
     * The preview size drives the projection intrinsics in BaseFilterProgram.updateLandmarks;
     * CameraController replaces the 640x640 default with the camera's preview size.
     */
    public MediaConfig() {
        encodeParams.put("PreviewWidth", "640");
        encodeParams.put("PreviewHeight", "640");
        encodeParams.put("UseVBO", "true");

        encodeParams.put("VideoMimeType", "video/avc");
        encodeParams.put("VideoBitrate", "4000000");
        encodeParams.put("VideoFramerate", "30");
        encodeParams.put("VideoIFrameInterval", "5");

        encodeParams.put("AudioMimeType", "audio/mp4a-latm");
        encodeParams.put("AudioSampleRate", "44100");
        encodeParams.put("AudioChannelCount", "1");
        encodeParams.put("AudioBitrate", "128000");
        encodeParams.put("AudioMaxInputSize", "16384");
    }

    private void collectDeviceInfo() {
        deviceInfo.put("BUILD.ID", Build.ID);
        deviceInfo.put("BUILD.DISPLAY", Build.DISPLAY);
        deviceInfo.put("BUILD.PRODUCT", Build.PRODUCT);
        deviceInfo.put("BUILD.DEVICE", Build.DEVICE);
        deviceInfo.put("BUILD.BOARD", Build.BOARD);
        deviceInfo.put("BUILD.MANUFACTURER", Build.MANUFACTURER);
        deviceInfo.put("BUILD.BRAND", Build.BRAND);
        deviceInfo.put("BUILD.MODEL", Build.MODEL);
        deviceInfo.put("BUILD.BOOTLOADER", Build.BOOTLOADER);
        deviceInfo.put("BUILD.RADIO", Build.RADIO);
        deviceInfo.put("BUILD.HARDWARE", Build.HARDWARE);
        deviceInfo.put("BUILD.SERIAL", Build.SERIAL);
    }

    public final int getPreviewWidth() {
        // Integer.parseInt throws NumberFormatException if the value is missing (null) or not a
        // number.
        return Integer.parseInt(encodeParams.get("PreviewWidth"));
    }

    public final int getPreviewHeight() {
        return Integer.parseInt(encodeParams.get("PreviewHeight"));
    }

    public final boolean isUseVbo() {
        // Boolean.parseBoolean returns false for a missing value or for anything other than "true"
        // in any letter case.
        return Boolean.parseBoolean(encodeParams.get("UseVBO"));
    }

    public final String getVideoMimeType() {
        return encodeParams.get("VideoMimeType");
    }

    public final String getAudioMimeType() {
        return encodeParams.get("AudioMimeType");
    }

}
