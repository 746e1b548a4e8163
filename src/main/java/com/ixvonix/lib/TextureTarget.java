/*
 * Builds a shader program that draws one texture as a triangle strip, using an MVP matrix for
 * positions and a texture matrix for coordinates. The constructor picks the texture kind, compiles
 * and links, and looks up the uniform and attribute locations once. draw binds all of it, draws,
 * and then unbinds, so no state carries over into other GL code. release deletes the program.
 */
package com.ixvonix.lib;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws one texture, a 2D one or an external (camera) one, through a texture
 * matrix. Made and used on the thread whose EGL context is current.
 */
public class TextureTarget {
    /**
     * TEXTURE_EXT is the external OES kind that a SurfaceTexture fills; TEXTURE_2D is an ordinary
     * GL texture.
     */
    public enum Target { TEXTURE_2D, TEXTURE_EXT }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final int textureTarget;
    private int programId;
    /**
     * Looked up once, after linking, and reused by every draw.
     */
    private final int mvpMatrixLoc, texMatrixLoc, positionLoc, textureCoordLoc;

    public TextureTarget(Target target) {
        String fragmentShader = FRAGMENT_SHADER;
        // For external textures the same shader body is reused: the extension line is put first
        // and the sampler type is swapped.
        if (target == Target.TEXTURE_EXT) {
            textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            fragmentShader = "#extension GL_OES_EGL_image_external : require\n"
                    + FRAGMENT_SHADER.replace("sampler2D", "samplerExternalOES");
        } else {
            textureTarget = GLES20.GL_TEXTURE_2D;
        }
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(programId, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(programId);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; construction still completes.
        if (status[0] != GLES20.GL_TRUE) {
            Logger.error("TextureTarget", "could not link program: " + GLES20.glGetProgramInfoLog(programId));
        }
        mvpMatrixLoc = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(programId, "uTexMatrix");
        positionLoc = GLES20.glGetAttribLocation(programId, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(programId, "aTextureCoord");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void release() {
        GLES20.glDeleteProgram(programId);
        // Set to -1 after the program is deleted.
        programId = -1;
    }

    /** Draws vertexCount vertices (2 floats each) with their texture coordinates as a strip. */
    public void draw(float[] mvpMatrix, FloatBuffer vertices, int vertexCount, int textureId,
                     float[] texMatrix, FloatBuffer texCoords) {
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // A stride of 8 bytes is two floats, so vertices and texCoords must each be tightly packed
        // x,y pairs.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // E.g. a quad is 4 vertices, 8 floats in each buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // Attributes, texture and program are unbound so that later GL calls start from a clear
        // state.
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
