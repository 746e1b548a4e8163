package com.ixvonix.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {

    private static final String ALGORITHM = "MD5";

    /**
     * The MD5 of the file's bytes in lower-case hex: the key that tells one video from another.
     */
    public static String hashFile(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            is.close();
        }
        return AppUtils.toHex(digest.digest());
    }

    /**
     * The same hash as hashFile, so a local file's hash matches the uniqueKey it was uploaded with.
     */
    public static String computeHash(File file) throws NoSuchAlgorithmException, IOException {
        return hashFile(file);
    }

    public static String hashString(String text) throws NoSuchAlgorithmException {
        try {
            return AppUtils.toHex(MessageDigest.getInstance(ALGORITHM).digest(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
