/*
 * Keeps named string values in a static in-memory map. setSecret stores a value, and the typed
 * getters read one back. Both go through methods synchronized on the class, so a value set on one
 * thread is visible to reads on another.
 */
package com.torberio.liveemoji.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's secrets. They are a setting, set by whoever starts the app; each one is empty until
 * it is set.
 */
public class Auth {

    /**
     * These constants are the names used as map keys, not the values.
     */
    public static final String SIGNATURE_SECRET = "signature_secret";
    public static final String UID_SECRET = "uid_secret";
    public static final String PASSWORD_SECRET = "password_secret";
    public static final String AWS_ACCESS_KEY = "aws_access_key";
    public static final String AWS_SECRET_KEY = "aws_secret_key";

    /**
     * HashMap is not thread-safe itself; every access goes through the two synchronized methods
     * below.
     */
    private static final Map<String, String> secrets = new HashMap<String, String>();

    public static synchronized void setSecret(String name, String value) {
        // Setting the same name again replaces the earlier value.
        secrets.put(name, value);
    }

    private static synchronized String get(String name) {
        String value = secrets.get(name);
        // Getters never return null: an unset name, or one set to null, reads as an empty string.
        return value == null ? "" : value;
    }

    public static String getSignatureSecret() {
        return get(SIGNATURE_SECRET);
    }

    public static String getUidSecret() {
        return get(UID_SECRET);
    }

    public static String getPasswordSecret() {
        return get(PASSWORD_SECRET);
    }

    public static String getAWSAccessKey() {
        return get(AWS_ACCESS_KEY);
    }

    public static String getAWSSecretKey() {
        return get(AWS_SECRET_KEY);
    }
}
