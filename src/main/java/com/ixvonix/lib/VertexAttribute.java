/*
 * Describes one vertex attribute by semantic, GL component type, component count and byte offset,
 * and derives its byte size from type and count.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

/**
 * Vertex attribute class
 */
public class VertexAttribute {

    protected AttributeSemantic semantic;

    protected int type = 0;

    protected int count = 0;

    private int offset = 0;

    public final int getCount() {
        return count;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getType() {
        return type;
    }

    public final int getByteSize() {
        int returnByteSize;
        // Only GL_FLOAT has a size, 4 bytes; any other type gives 0. Example: a float attribute
        // with count 3 gives 12.
        switch (type) {
        case GLES20.GL_FLOAT:
            returnByteSize = 4;
            break;
        default:
            returnByteSize = 0;
            break;
        }
        return returnByteSize * count;
    }

}
