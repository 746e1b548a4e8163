package com.ixvonix.lib;

/**
 * Callbacks for a recording session, one per CameraFragmentHandler message. onResult carries
 * whether the recording is prepared (its first frame encoded) and whether the microphone was
 * granted.
 */
public interface RecorderListener {

    void onCameraReady();

    void onProgress2(int progress);

    void onTime(int currentTime);

    void onFile(String fileName);

    void onMessage(String message);

    void onWarning(String warning);

    void onResult(boolean prepared, boolean hasAudioPermission);

    void onRecordingStopped();

}
