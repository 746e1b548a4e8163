/*
 * Generates one OpenGL renderbuffer name into renderbufferIds and checks for GL errors, so it
 * needs a current GL context.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

public final class RenderBuffer {
    int [] renderbufferIds;

    public RenderBuffer() {
        renderbufferIds = new int[1];
        GLES20.glGenRenderbuffers(1, renderbufferIds, 0);
        GlUtil.checkGlError("glGenRenderbuffers");
    }
}
