/*
 * Sets up EGL once in the constructor: it initializes the default display, then tries GLES
 * versions from the highest allowed down to 2 and keeps the first config and context that succeed.
 * createWindowSurface reuses the chosen config, so every surface matches the context. The order of
 * calls is: create, createWindowSurface, makeCurrent, draw, swapBuffers. On teardown, detach the
 * context before calling release.
 */
package com.ixvonix.lib;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * The EGL display, config and context of the render thread. Flags: FLAG_RECORDABLE asks for a
 * config an encoder's input Surface accepts, FLAG_TRY_GLES3 tries a GLES 3 context before GLES 2.
 * Every surface made here shares the one context, so textures and programs serve them all.
 */
public final class GlContext {
    public static final int FLAG_RECORDABLE = 0x01;
    public static final int FLAG_TRY_GLES3 = 0x02;
    /**
     * The EGL_RECORDABLE_ANDROID config attribute, which chooseConfig writes into its spare
     * attribute slot.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    /** 2 or 3, the GLES version of the context. */
    public int glVersion;
    private EGLConfig config;

    public GlContext(EGLContext sharedContext, int flags) {
        // A null share means no sharing: the context gets its own textures and programs.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the EGL major and minor version into version[0] and version[1].
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Example: with FLAG_TRY_GLES3 but no GLES 3 config, v = 3 gives null and the loop moves
        // to v = 2. Once a context is made, glVersion is nonzero and the loop stops. Without the
        // flag, only 2 is tried.
        for (int v = (flags & FLAG_TRY_GLES3) != 0 ? 3 : 2; v >= 2 && glVersion == 0; v--) {
            EGLConfig c = chooseConfig(flags, v);
            if (c == null) {
                continue;
            }
            int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, v, EGL14.EGL_NONE};
            EGLContext ctx = EGL14.eglCreateContext(display, c, sharedContext, attribs, 0);
            // Besides a real handle, eglGetError must report success, or this version is skipped.
            if (ctx != null && ctx != EGL14.EGL_NO_CONTEXT && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                config = c;
                context = ctx;
                glVersion = v;
            }
        }
        // glVersion 0 means no version produced both a config and a context.
        if (glVersion == 0) {
            throw new RuntimeException("unable to create an EGL context");
        }
    }

    private EGLConfig chooseConfig(int flags, int version) {
        int renderable = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // RGBA 8888 with the renderable type for the version. The EGL_NONE, 0 pair is a spare
        // slot, and the final EGL_NONE ends the list.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            // With 13 entries, indexes 10 and 11 are the spare pair, which become
            // EGL_RECORDABLE_ANDROID, 1.
            attribs[attribs.length - 3] = EGL_RECORDABLE_ANDROID;
            attribs[attribs.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config; count[0] tells how many came back. None gives
        // null, so the constructor tries the next version.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            return null;
        }
        return configs[0];
    }

    /** surface is a Surface or a SurfaceTexture. */
    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        // Uses the config chosen in the constructor; a failure throws with the EGL error in hex.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface surface) {
        makeCurrent(surface, surface);
    }

    /** Draws to drawSurface and reads (e.g. for glBlitFramebuffer) from readSurface. */
    public void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        // Throws on failure instead of returning a flag.
        if (!EGL14.eglMakeCurrent(display, drawSurface, readSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        // Returns false when the swap fails; no exception is raised here.
        return EGL14.eglSwapBuffers(display, surface);
    }

    /** The time, in nanoseconds, that an encoder stamps on the next frame swapped to surface. */
    public void setPresentationTime(EGLSurface surface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    public int querySurface(EGLSurface surface, int what) {
        int[] value = new int[1];
        // what is an EGL attribute such as EGL14.EGL_WIDTH; value stays 0 if the query fails.
        EGL14.eglQuerySurface(display, surface, what, value, 0);
        return value[0];
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /** The context must be detached (eglMakeCurrent with no surface) first. */
    public void release() {
        // After the first call, display is EGL_NO_DISPLAY, so a second release does nothing.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
