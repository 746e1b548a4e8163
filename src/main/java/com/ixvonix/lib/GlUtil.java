/*
 * Logs one pending GL error in hex with the caller's label; glGetError clears the flag it returns,
 * so call this right after the operation being checked.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

/**
 * The GL error check: logs the pending GL error, if any, with the operation that raised it.
 */
public class GlUtil {

    private static final String TAG = "GlUtil";

    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.error(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
