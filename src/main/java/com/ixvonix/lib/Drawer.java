/*
 * Draws a full-viewport quad through a TextureTarget, passing it a fixed identity MVP matrix, four
 * clip-space corners and matching texture coordinates; the caller supplies the texture and its
 * texture matrix.
 */
package com.ixvonix.lib;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with its TextureTarget program.
 */
public class Drawer {
    /**
     * Corners in the order bottom-left, bottom-right, top-left, top-right; with the identity MVP
     * they span the whole viewport.
     */
    private static final FloatBuffer VERTICES = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * One texture coordinate per corner, in the same order, so the texture's 0..1 range maps
     * across the quad.
     */
    private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);
    private final float[] mvpMatrix = new float[16];
    private TextureTarget program;

    public Drawer(TextureTarget program) {
        this.program = program;
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Direct, native-order buffer so GL can read it, at 4 bytes per float; position goes back to 0
     * after the put so reads start at the first value.
     */
    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public TextureTarget getProgram() {
        return program;
    }

    /** Releases the current program and takes the new one (null leaves none). */
    public void setProgram(TextureTarget program) {
        if (this.program != null) {
            this.program.release();
        }
        this.program = program;
    }

    /**
     * Needs a program; after setProgram(null) there is none to draw with.
     */
    public void drawTexture(int textureId, float[] texMatrix) {
        program.draw(mvpMatrix, VERTICES, 4, textureId, texMatrix, TEX_COORDS);
    }
}
