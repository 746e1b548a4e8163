/*
 * Builds folder paths under a LiveEmoji folder in external storage, or in the public Movies folder
 * for saved videos, and calls mkdirs on each before returning its absolute path. All the
 * getBaseDir aliases return the same emojis folder, and getOutputDirectory is the gif folder.
 */
package com.ixvonix.lib;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. The effect packs live in one folder, which every effect
 * getter names; each getter creates its folder when it is missing.
 */
public class StoragePaths {

    private static String dir(File parent, String name) {
        File dir = new File(parent, name);
        // mkdirs also creates any missing parents such as LiveEmoji; an existing folder is left as
        // is, and the path is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String appDir(String name) {
        // Example: appDir("gif") gives <external storage>/LiveEmoji/gif.
        return dir(new File(Environment.getExternalStorageDirectory(), "LiveEmoji"), name);
    }

    /** The folder the effect packs are unpacked into. */
    public static String getBaseDir() {
        return appDir("emojis");
    }

    /**
     * All of these return the same emojis folder as getBaseDir.
     */
    public static String getBasePath() {
        return getBaseDir();
    }

    public static String getRootDir() {
        return getBaseDir();
    }

    public static String getRootPath() {
        return getBaseDir();
    }

    public static String getDataDir() {
        return getBaseDir();
    }

    public static String getResourceDir() {
        return getBaseDir();
    }

    public static String getEffectsDir() {
        return getBaseDir();
    }

    /** Downloaded pack archives. */
    public static String getEmojiDir() {
        return appDir("download");
    }

    /** The recording's working files. */
    public static String getCacheDirPath() {
        return appDir("cache");
    }

    /** Edited videos. */
    public static String getVideoDir() {
        return appDir("video");
    }

    /** Videos the user saved. */
    public static String getSaveDirectory() {
        // Kept in the public Movies folder, outside the app's LiveEmoji tree.
        return dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LiveEmoji");
    }

    /** GIFs made for sharing. */
    public static String getGifDir() {
        return appDir("gif");
    }

    public static String getOutputDirectory() {
        // Same folder as getGifDir.
        return getGifDir();
    }
}
