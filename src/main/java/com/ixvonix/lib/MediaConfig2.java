/*
 * Holds the default video and audio encoding settings as text in a map, and its getters turn them
 * back into numbers or mime-type strings. A single shared instance comes from getInstance, which
 * reads it from a nested holder class. The constructor stays public, so callers can also build
 * separate copies. Each copy starts with the same nine defaults.
 */
package com.ixvonix.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the media configuration, such as the video size and bitrate
 */
public class MediaConfig2 {


    /**
     * All values are stored as strings, so any caller may change one, and the change shows in the
     * next getter call. Removing a key or storing a non-numeric value makes the matching numeric
     * getter throw NumberFormatException.
     */
    public Map<String, String> settings;

    public MediaConfig2() {
        settings = new HashMap<String, String>();

        settings.put("VideoWidth", "640");
        settings.put("VideoHeight", "640");
        settings.put("VideoMimeType", "video/avc");
        settings.put("VideoBitrate", "3000000");
        settings.put("VideoFramerate", "30");
        settings.put("VideoIFrameInterval", "5");

        settings.put("AudioSampleRate", "44100");
        settings.put("AudioMimeType", "audio/mp4a-latm");
        settings.put("AudioBitrate", "64000");
    }

    /**
     * The instance is built once, when MediaConfigHolder is first initialized, which happens on
     * the first call here.
     */
    public static MediaConfig2 getInstance() {
        return MediaConfigHolder.instance;
    }

    /**
     * The value is parsed again on every call, so with the default "640" this returns 640.
     */
    public int getVideoWidth() {
        return Integer.parseInt(settings.get("VideoWidth"));
    }

    public int getVideoHeight() {
        return Integer.parseInt(settings.get("VideoHeight"));
    }

    public int getVideoBitrate() {
        return Integer.parseInt(settings.get("VideoBitrate"));
    }

    public int getVideoFramerate() {
        return Integer.parseInt(settings.get("VideoFramerate"));
    }

    public int getVideoIFrameInterval() {
        return Integer.parseInt(settings.get("VideoIFrameInterval"));
    }

    public String getVideoMimeType() {
        return settings.get("VideoMimeType");
    }

    public String getAudioMimeType() {
        return settings.get("AudioMimeType");
    }

    public int getAudioSampleRate() {
        return Integer.parseInt(settings.get("AudioSampleRate"));
    }

    public int getAudioBitrate() {
        return Integer.parseInt(settings.get("AudioBitrate"));
    }


    /**
     * Use a container class to support the lazy initialization of media config.
     */
    static class MediaConfigHolder {
        /**
         * This is created by the JVM's class initialization of the holder, not when MediaConfig2
         * itself loads.
         */
        private static MediaConfig2 instance = new MediaConfig2();

        private MediaConfigHolder() {}
    }


}
