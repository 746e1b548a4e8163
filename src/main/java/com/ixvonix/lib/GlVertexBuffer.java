package com.ixvonix.lib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Buffer bound to GL_ARRAY_BUFFER, with a helper for setting vertex attribute pointers.
 */
public final class GlVertexBuffer extends GlBuffer {

    public GlVertexBuffer(ByteBuffer data, boolean useVbo, int usage) {
        super(data, useVbo, usage, GLES20.GL_ARRAY_BUFFER);
    }

    /**
     * bind() runs first because, with a VBO, byteOffset is read relative to the buffer bound to
     * GL_ARRAY_BUFFER. Binding also uploads any pending data.
     */
    public final void setAttribPointer(int attributeLocation, int size, int type, boolean normalized, int stride,
            int byteOffset) {
        bind();
        if (useVbo) {
            GLES20.glVertexAttribPointer(attributeLocation, size, type, normalized, stride, byteOffset);
        } else {
            // Without a VBO the attribute points at client-side memory.
            data.position(byteOffset);
            GLES20.glVertexAttribPointer(attributeLocation, size, type, normalized, stride, data);
        }
        GlUtil.checkGlError("glVertexAttribPointer");
    }

    /**
     * This clears the GL_ARRAY_BUFFER binding for every instance, not just one buffer.
     */
    public static void unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlUtil.checkGlError("glBindBuffer 0");
    }

}
