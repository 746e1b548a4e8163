/*
 * Wraps one GL framebuffer name. It is made in the constructor, bound with bind while textures are
 * attached and drawn into, checked with isComplete, and freed with delete. Each GL call is
 * followed by GlUtil.checkGlError with a label naming the call, and the static members act on
 * whatever framebuffer is bound.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

//This is the utility to manage the framebuffer.
//A framebuffer must be bound using glBindFramebuffer before being operated on.
//Before a framebuffer object is bound, the bound default framebuffer is an
//object with the name 0.
public final class GlFramebuffer {
    /**
     * Element 0 is the framebuffer name that bind, delete and the error labels use.
     */
    private int[] framebufferId;

    public GlFramebuffer() {
        // One-element array because glGenFramebuffers writes the name into an array.
        framebufferId = new int[1];

        //Generate a framebuffer id
        GLES20.glGenFramebuffers(1, framebufferId, 0);
        GlUtil.checkGlError("glGenFramebuffers");
    }

    //Delete a framebuffer object
    public final void delete() {
        // Binds the default framebuffer 0 whichever framebuffer was bound, then frees this name.
        unbind();
        GLES20.glDeleteFramebuffers(1, framebufferId, 0);
        GlUtil.checkGlError("glDeleteFramebuffers");
    }

    //Bind a framebuffer to a framebuffer target
    public final void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);
        // The label carries the name, as in "glBindFramebuffer 3", so an error points to this
        // framebuffer.
        GlUtil.checkGlError("glBindFramebuffer " + framebufferId[0]);
    }

    public static void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError("glBindFramebuffer 0");
    }

    /**
     * Reports on the framebuffer that is bound now, not on any particular instance.
     */
    public static int checkStatus() {
        // The check runs against the GL_FRAMEBUFFER target; after unbind it reports on the default
        // framebuffer.
        int val = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GlUtil.checkGlError("glCheckFramebufferStatus");
        return val;
    }

    public final boolean isComplete() {
        // Only meaningful right after bind, since it checks the bound framebuffer.
        return checkStatus() == GLES20.GL_FRAMEBUFFER_COMPLETE;
    }
}
