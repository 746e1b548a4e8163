/*
 * Uses OpenGL ES 2.0 to turn a decoded video frame into a Bitmap. setSurfaceTexture must run
 * first. It creates the EGL display, context and window surface and leaves them current on the
 * calling thread, and every later call needs that same thread. createTexture gives the OES texture
 * that a decoder's SurfaceTexture fills. updateFrame latches a frame and draws it as a
 * full-viewport quad, and readFrame then copies the drawn pixels out. release tears EGL down and
 * can be called again harmlessly.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a video frame from an external (OES) texture into an EGL window surface made on a
 * SurfaceTexture, on the calling thread, and reads it back as a Bitmap.
 */
public class TextureRenderer {
    /**
     * Positions pass through unchanged; texture coordinates go through the SurfaceTexture's
     * transform matrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uStMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uStMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * The extension line has to come first for samplerExternalOES to compile.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * The clip-space corners bottom-left, bottom-right, top-left, top-right, in triangle-strip
     * order, so two triangles cover the viewport.
     */
    private static final float[] POSITIONS = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Pairs with POSITIONS vertex by vertex, with the texture's (0,0) at the bottom-left corner.
     */
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};
    /** Upside down, so that glReadPixels, which starts at the bottom row, gives the top row first. */
    private static final float[] TEX_COORDS_INVERTED = {0, 1, 1, 1, 0, 0, 1, 0};

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private int program;
    /**
     * Reused for every frame and refilled by getTransformMatrix.
     */
    private final float[] stMatrix = new float[16];

    /**
     * Makes the EGL context and a window surface on target, and makes them current.
     */
    public void setSurfaceTexture(SurfaceTexture target) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version are written to version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);
        // 8 bits each for RGBA, to match the GL_RGBA and GL_UNSIGNED_BYTE read in readFrame.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config and uses it for both the context and the surface.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], target, new int[]{EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL setup failed: " + EGL14.eglGetError());
        }
        // From here on, GL calls on this thread go to this context; the program below is built in
        // it.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    /**
     * Returns a new external texture for a decoder's SurfaceTexture.
     */
    public int createTexture() {
        // Needs the context that setSurfaceTexture made current, so it must be called after that.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Latches the newest frame of source and draws it upright for readFrame.
     */
    public void updateFrame(SurfaceTexture source, int textureId) {
        // updateTexImage binds the newest frame to the texture and needs this thread's current
        // context.
        source.updateTexImage();
        drawFrame(source, textureId, true);
    }

    /**
     * invert picks TEX_COORDS_INVERTED for a top-row-first read, or TEX_COORDS otherwise.
     */
    void drawFrame(SurfaceTexture source, int textureId, boolean invert) {
        int[] size = new int[2];
        // The surface size is read on each draw so that the viewport always matches the surface.
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, size, 1);
        GLES20.glViewport(0, 0, size[0], size[1]);
        // The matrix belongs to the frame just latched, so it is read after updateTexImage.
        source.getTransformMatrix(stMatrix);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uStMatrix"), 1, false, stMatrix, 0);
        setAttribute("aPosition", POSITIONS);
        setAttribute("aTexCoord", invert ? TEX_COORDS_INVERTED : TEX_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until drawing is done, so a following readFrame sees the finished frame.
        GLES20.glFinish();
    }

    /**
     * Reads the drawn width x height pixels into a new ARGB_8888 bitmap.
     */
    public Bitmap readFrame(int width, int height) {
        // 4 bytes per pixel, e.g. 1280x720 needs 3 686 400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bytes go into the bitmap unchanged; ARGB_8888 memory is laid out R, G, B, A per
        // pixel, which matches the GL_RGBA read.
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    public void release() {
        // The guard skips the EGL calls before setup or after an earlier release; the fields are
        // reset either way.
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before its surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }

    private void setAttribute(String name, float[] values) {
        // A new direct buffer on each call, 4 bytes per float, read as 2 floats per vertex.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
