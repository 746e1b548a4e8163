/*
 * Static helpers for lower-case hex SHA-1 digests of strings, the default locale's text form, and
 * this app's version code and name as read from the package manager.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppUtils {

    /**
     * The SHA-1 of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String sha1Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // Every Java platform must provide SHA-1 and UTF-8, so this is reached only on a
            // broken runtime.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The SHA-1 of a value joined with a secret, so the value can't be read back.
     */
    public static String sha1Pair(String value, String secret) {
        return sha1Hex(value + secret);
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking makes the byte an int in 0..255, so every byte gives exactly two digits; for
            // example, byte -1 becomes 255 and prints as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The default locale, as "en_US".
     */
    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // An unknown package gives 0 here, while getVersionName gives null for the same case.
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
}
