package com.ixvonix.lib;

/**
 * Callbacks for a recording session, one per CameraFragmentHandler message. onResult carries
 * whether the recording is prepared (its first frame encoded) and whether the microphone was
 * granted.
 */
public interface RecorderListener {

    void onCameraReady();

    void onFaceCount(int count);

    void onTip(int type);

    void onLogs(String logs);

    void onImageSaved(String path);

    void onVideoSaved(String path);

    void onResult(boolean prepared, boolean hasAudioPermission);

    void onImageFailed();

}
