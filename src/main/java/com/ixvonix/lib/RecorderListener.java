package com.ixvonix.lib;

/**
 * Callbacks for a recording session. onResult carries the result and whether an EGL shared context
 * was used.
 */
public interface RecorderListener {

    void onStart();

    void onProgress(int progress);

    void onTime(int currentTime);

    void onFile(String fileName);

    void onMessage(String message);

    void onWarning(String warning);

    void onResult(boolean useEglSharedContext, boolean result);

    void onStop();

}
