/*
 * Reads a raw resource fully into memory and decodes it as UTF-8.
 */
package com.ixvonix.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw resource (a shader source) as UTF-8 text.
 */
public class ResourceReader {

    public static String readRawText(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded only once all bytes are in, so a multi-byte character split across two
            // chunks stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // An IOException becomes an unchecked RuntimeException naming the resource id.
            throw new RuntimeException("cannot read raw resource " + resId, e);
        }
    }
}
