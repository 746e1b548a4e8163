/*
 * Wraps one EGLSurface of a shared GlContext and forwards each call to the context with that
 * surface. A surface must be created before makeCurrent, swapBuffers or size queries, and released
 * before another can be made.
 */
package com.ixvonix.lib;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL surface of a GlContext: the window or the encoder's input. Drawing goes to the surface
 * made current last; swapBuffers shows (or, for an encoder, submits) it.
 */
public class Renderer {
    protected GlContext mRenderContext;
    /**
     * EGL_NO_SURFACE marks that no surface exists yet or it was released.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected Renderer(GlContext renderContext) {
        mRenderContext = renderContext;
    }

    /** surface is a Surface or a SurfaceTexture. */
    public void createWindowSurface(Object surface) {
        // Only one surface per instance; release it before creating another.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = mRenderContext.createWindowSurface(surface);
    }

    public void releaseEglSurface() {
        mRenderContext.releaseSurface(eglSurface);
        // Reset, so createWindowSurface may be called again.
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void makeCurrent() {
        mRenderContext.makeCurrent(eglSurface);
    }

    /** Draws to this surface and reads from readSurface. */
    public void makeCurrentReadFrom(Renderer readSurface) {
        // Separate draw and read surfaces, so pixels read or copied come from readSurface.
        mRenderContext.makeCurrent(eglSurface, readSurface.eglSurface);
    }

    public boolean swapBuffers() {
        return mRenderContext.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        mRenderContext.setPresentationTime(eglSurface, nsecs);
    }

    public int getWidth() {
        // Asked of EGL each time; nothing is cached.
        return mRenderContext.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return mRenderContext.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }
}
