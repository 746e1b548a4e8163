/*
 * Links filterImpl's shaders when a context is set and looks up the attribute and uniform
 * locations by name. Callers set texture, vertices, texture coordinates, alpha and the texture
 * matrix. applyFilter then draws one blended textured quad as a triangle fan and restores the GL
 * state it changed. Nothing draws until both a texture is set and a program is linked.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one texture on a quad given in clip space (the whole viewport by default) with
 * filterImpl's shaders: the camera picture through the SurfaceTexture's matrix (getStMatrix), or
 * the watermark. RecordState calls applyFilter directly.
 */
public class ShaderFilter extends BaseFilterProgram {
    /** The camera quad's texture coordinates, in the vertex order of setVertices. */
    public static float[] QUAD_TEX_COORDS = {1, 1, 0, 1, 0, 0, 1, 0};

    public GlTexture texture;
    /**
     * Starts as identity; filled in place through getStMatrix.
     */
    private final float[] stMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Corners (-1,-1), (-1,1), (1,1), (1,-1) at z 0, in fan order, covering the whole viewport.
     */
    private FloatBuffer vertices = floats(-1, -1, 0, -1, 1, 0, 1, 1, 0, 1, -1, 0);
    /**
     * Paired with the vertices, (-1,-1) samples (1,1) and (-1,1) samples (0,1): screen x runs
     * along texture v and screen y along u.
     */
    private FloatBuffer texCoords = floats(QUAD_TEX_COORDS);
    /**
     * Sent as u_Alpha on every draw.
     */
    private float alpha = 1;
    /**
     * glGetAttribLocation and glGetUniformLocation return -1 for a name the program does not use.
     */
    private int positionLocation, texCoordLocation, mvpMatrixLocation, stMatrixLocation, textureLocation, alphaLocation;

    public ShaderFilter(Context context, MediaConfig config) {
        super(context, config);
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    private static FloatBuffer floats(float... values) {
        // 4 bytes per float in a direct, native-order buffer, as GL reads client arrays; after put
        // the position is rewound to 0 so GL starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(values)).position(0);
        return buffer;
    }

    /**
     * The GL context must be current; createProgram sets programId before the locations are looked
     * up from it.
     */
    protected void linkProgram(String vertexShaderSource, String fragmentShaderSource) {
        createProgram(vertexShaderSource, fragmentShaderSource);
        positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_MVPMatrix");
        stMatrixLocation = GLES20.glGetUniformLocation(programId, "u_STMatrix");
        textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
        alphaLocation = GLES20.glGetUniformLocation(programId, "u_Alpha");
    }

    /** A context links the program; null releases it. */
    @Override
    public void setContext(Context ctx) {
        // The base class is updated first, so filterImpl's shaders are in place before linking.
        super.setContext(ctx);
        if (ctx != null) {
            linkProgram(filterImpl.getVertexShader(), filterImpl.getFragmentShader());
        } else {
            releaseProgram();
        }
    }

    /** The texture matrix, which SurfaceTexture.getTransformMatrix fills in place. */
    public float[] getStMatrix() {
        // The field itself, not a copy, so a caller's writes reach the next draw.
        return stMatrix;
    }

    /** Four x, y, z corners. */
    public void setVertices(float[] xyz) {
        // A draw reads 4 vertices × 3 floats, so xyz needs at least 12 values.
        vertices = floats(xyz);
    }

    /** Four u, v pairs, one per corner. */
    public void setTexCoords(float[] uv) {
        // A draw reads 4 × 2 floats, so uv needs at least 8 values.
        texCoords = floats(uv);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void applyFilter(RenderFrame frame) {
        // Nothing is drawn without a texture, or while programId is -1.
        if (texture == null || programId == -1) {
            return;
        }
        GLES20.glUseProgram(programId);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending: the source is added as is and the destination is scaled by
        // 1 − source alpha. Example: source (0.5, a 0.5) over destination 1.0 gives 0.5 + 0.5 ×
        // 1.0 = 1.0.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture.bind();
        // The sampler reads texture unit 0, the unit just bound.
        GLES20.glUniform1i(textureLocation, 0);
        // mvpMatrix is set to identity in the constructor, so the vertices act as clip-space
        // corners.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Stride 12 = 3 floats × 4 bytes.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // Stride 8 = 2 floats × 4 bytes.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // A fan of 4 vertices makes two triangles, (0,1,2) and (0,2,3).
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GlUtil.checkGlError("ShaderFilter draw");
        // The attributes, blending and program are turned off again so later draws start from the
        // default state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        texture.unbind();
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }
}
