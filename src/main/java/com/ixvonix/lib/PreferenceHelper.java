/*
 * Reads and writes app settings in the default SharedPreferences of the given Context. A few flags
 * have fixed keys and their own methods. The rest are generic typed getters and setters keyed by
 * the caller, plus JSON objects stored as strings. Missing values fall back to defaults: false for
 * the silent and emoji flags, true for the first-open flags, and an empty string for getString.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers over the default SharedPreferences. Every write but removeWithoutCommit uses
 * commit(), which writes to disk synchronously on the calling thread; removeWithoutCommit uses
 * apply(), which writes to disk in the background.
 */
public class PreferenceHelper {

    private static final String FIRST_OPEN_KEY = "first_open";
    private static final String EMOJI_INIT_KEY = "emoji_initialization";
    private static final String SILENT_MODE_KEY = "silent_mode";

    public static final String OPEN_TYPE_KEY = "open_type";
    public static final String OPEN_UID_KEY = "open_uid";

    public static boolean isSilentMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SILENT_MODE_KEY, false);
    }

    public static void enableSilentMode(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SILENT_MODE_KEY, true).commit();
    }

    /**
     * Returns true the first time and false on every later call, because it writes false straight
     * after reading.
     */
    public static boolean consumeFirstOpen(Context context) {
        boolean flag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_OPEN_KEY, true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIRST_OPEN_KEY, false).commit();
        return flag;
    }

    /**
     * Same one-shot pattern under the separate key first_open25, so it does not depend on
     * consumeFirstOpen.
     */
    public static boolean consumeFirstOpen25(Context context) {
        boolean flag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_OPEN_KEY+"25", true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIRST_OPEN_KEY+"25", false).commit();
        return flag;
    }

    /**
     * Both emoji-init methods use the key emoji_initialization25, not the bare EMOJI_INIT_KEY.
     */
    public static boolean isEmojiInitialized(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(EMOJI_INIT_KEY+"25", false);
    }

    public static void setEmojiInitialized(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(EMOJI_INIT_KEY+"25", flag).commit();
    }

    /**
     * A missing key gives "". getStringOrDefault lets the caller choose the fallback, including
     * null.
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Stores json.toString(), which getJson parses back. A null json throws NullPointerException.
     */
    public static void putJson(Context context, String key, JSONObject json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, json.toString()).commit();
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void remove(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }

    public static int getInt(Context context, String key, int defaultValue){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }


    /**
     * Returns null when the key is absent or empty, or when the stored string does not parse as a
     * JSON object. The parse error is only printed.
     */
    public static JSONObject getJson(Context context, String key) {
        try {
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
            if (!TextUtils.isEmpty(json)) {
                return new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void removeWithoutCommit(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

}
