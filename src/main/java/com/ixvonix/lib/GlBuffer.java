/*
 * Wraps a ByteBuffer of GL data that is either copied into a GL buffer object or, with useVbo
 * false, left in client memory. Uploads are lazy: construction, delete and markDirty set a dirty
 * flag, and the next bind copies the whole buffer before binding it. A current GL context is
 * needed from construction on, since the constructor already creates the buffer name.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Buffer class
 */
public class GlBuffer {

    protected boolean useVbo = false;

    protected ByteBuffer data = null;

    private int target = 0;

    private int[] bufferIds = new int[1];

    private int usage;

    /**
     * True until the next bind has uploaded data; subclasses call markDirty after changing data so
     * it is sent again.
     */
    private boolean dirty;

    public GlBuffer(ByteBuffer data, boolean useVbo, int usage, int target) {
        this.useVbo = useVbo;
        this.usage = usage;
        this.data = data;
        this.target = target;
        dirty = true;

        if (this.useVbo) {
            GLES20.glGenBuffers(1, bufferIds, 0); // because 1 == bufferIds.length
            GlUtil.checkGlError("glGenBuffers");
        }
    }

    public final void delete() {
        if (useVbo && GLES20.glIsBuffer(bufferIds[0])) {
            GLES20.glDeleteBuffers(1, bufferIds, 0);
            GlUtil.checkGlError("glDeleteBuffers");
        }
        dirty = true;
    }

    protected final void markDirty() {
        dirty = true;
    }

    private final void upload() {
        if (dirty) {
            dirty = false;
            if (useVbo) {
                // Rewinds the position, since glBufferData reads from it; the size given is
                // capacity, so the whole buffer is sent regardless of its limit.
                data.position(0);
                GLES20.glBindBuffer(target, bufferIds[0]);
                GlUtil.checkGlError("glBindBuffer GL_ARRAY_BUFFER");
                GLES20.glBufferData(target, data.capacity(), data, usage);
                GlUtil.checkGlError("glBufferData");
                // Unbinds after the upload; bind() binds the buffer again right after.
                GLES20.glBindBuffer(target, 0);
                GlUtil.checkGlError("glBindBuffer GL_ARRAY_BUFFER");
            }
        }
    }

    public final void bind() {
        upload();
        if (useVbo) {
            GLES20.glBindBuffer(target, bufferIds[0]);
            GlUtil.checkGlError("glBindBuffer");
        }
    }

}
