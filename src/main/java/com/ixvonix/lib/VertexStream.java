/*
 * Stores vertex data interleaved by a VertexLayout in a direct, native-order byte buffer. Floats
 * are written and read per semantic at stride-based positions. createVbo wraps the buffer in a
 * GlVertexBuffer, which enableAttribute then uses to set up a GL attribute pointer.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class VertexStream {
    private ByteBuffer buffer;
    private boolean useVbo;
    private int usage;
    private int vertexCount;
    private GlVertexBuffer vbo;
    private VertexLayout layout;

    public VertexStream(int vertexCount, VertexLayout layout,
                        boolean useVbo, int usage) {
        this.useVbo = useVbo;
        this.usage = usage;
        this.vertexCount = vertexCount;
        this.layout = layout;
        allocateBuffer();
    }

    private void allocateBuffer() {
        // The size is fixed here from the stride at that moment, vertexCount vertices of stride
        // bytes each.
        buffer = ByteBuffer.allocateDirect(vertexCount * layout.getStride()).order(ByteOrder.nativeOrder());
    }

    /**
     * length counts vertices, and offset is the first destination vertex. For vertex i, reading
     * starts in source at i times the component count.
     */
    public final void putFloats(AttributeSemantic semantic, float[] source, int start, int offset, int length) {
        VertexAttribute field = layout.getField(semantic);

        if (field.getType() != GLES20.GL_FLOAT) {
            throw new RuntimeException("field type for " + semantic.toString() + " should be GL_FLOAT");
        }

        // The source must hold count times length floats. For example, three components for four
        // vertices need 12 floats.
        if (source.length < field.getCount() * length) {
            throw new RuntimeException("VertexStream.putFloat: source array out of bounds");
        }

        // The write must end inside the buffer, so (offset + length) times stride must not exceed
        // the capacity.
        if (buffer.capacity() < (offset + length) * layout.getStride()) {
            throw new RuntimeException("VertexStream.putFloat: destination array out of bounds");
        }


        for (int i = 0; i < length; ++i) {
            // For example, with stride 20, field offset 12 and offset + i = 2, writing starts at
            // byte 52.
            buffer.position((offset + i) * layout.getStride() + field.getOffset());
            for (int j = 0; j < field.getCount(); ++j) {
                buffer.putFloat(source[i * field.getCount() + j]);
            }
        }

        // Any buffer object that already exists is told its data changed. Before createVbo there
        // is none.
        if (vbo != null) vbo.markDirty();
    }

    /**
     * Returns the field's components for vertex elem. This moves the shared buffer position.
     */
    public final float[] getFloats(AttributeSemantic semantic, int elem) {
        VertexAttribute field = layout.getField(semantic);
        buffer.position(layout.getStride() * elem + field.getOffset());

        float[] ret = new float[field.getCount()];

        for (int i = 0; i < field.getCount(); ++i) {
            ret[i] = buffer.getFloat();
        }

        return ret;
    }

    /**
     * Reads doubles from index 0, count times the component count of them, and converts them to
     * floats. offset is only the destination vertex.
     */
    public final void putDoubles(AttributeSemantic semantic, double[] doubles, int offset, int count) {
        VertexAttribute field = layout.getField(semantic);

        float[] floats = new float[field.getCount() * count];

        for (int i = 0; i < floats.length; ++i) {
            floats[i] = (float) doubles[i];
        }

        putFloats(semantic, floats, 0, offset, count);
    }

    /**
     * Must run before enableAttribute, which dereferences vbo.
     */
    public final void createVbo() {
        vbo = new GlVertexBuffer(buffer, useVbo, usage);
    }

    public final void deleteVbo() {
        if (vbo != null) {
            vbo.delete();
        }
    }

    public final void enableAttribute(int index, AttributeSemantic semantic) {
        VertexAttribute field = layout.getField(semantic);

        if (field == null) {
            throw new RuntimeException("no field with semantic " + semantic.toString() + " found");
        }

        // The attribute pointer uses the layout stride and the field offset, so interleaved
        // attributes in one buffer can be read.
        vbo.setAttribPointer(index, field.count, field.type, false, layout.getStride(), field.getOffset());
    }
}
