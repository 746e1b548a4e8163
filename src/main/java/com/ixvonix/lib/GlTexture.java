/*
 * Creates a GL texture name with linear filtering and edge clamping. It is then filled from a
 * decoded bitmap (a file or a resource) or given raw storage by allocateStorage, and its size is
 * recorded in width and height. Every setter and upload binds the texture first, so each call
 * leaves it bound to its target. attachToFramebuffer acts on the bound framebuffer instead. The
 * target is 2D unless external is requested.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;

/**
 * One GL texture: a 2D texture, or the external (OES) texture that the camera's SurfaceTexture
 * fills. The name is generated in the constructor, so a GL context must be current.
 */
public class GlTexture {

    /**
     * A one-element array because glGenTextures writes the name into an array; textureIds[0] is
     * the name.
     */
    public int[] textureIds = new int[1];
    public int width;
    public int height;
    /**
     * True once a bitmap is uploaded: its pixels reach GL with premultiplied alpha.
     */
    public boolean premultiplied;

    /**
     * GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES; every bind and parameter call goes to this target.
     */
    private final int target;

    public GlTexture(boolean external) {
        target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glGenTextures(1, textureIds, 0);
        GlUtil.checkGlError("glGenTextures");
        // setFilter binds the texture, so the constructor leaves it bound.
        setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        setWrapClamp(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Loads an image file; mirrored flips it left to right, mipmap adds mipmaps. A file that cannot
     * be decoded leaves the texture empty, 0 x 0.
     */
    public void loadFile(Context context, String path, boolean mirrored, boolean mipmap) {
        upload(BitmapFactory.decodeFile(path), mirrored, mipmap);
    }

    public void loadResource(Context context, int drawableResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // inScaled = false keeps the image's own pixel size instead of scaling it for the screen
        // density.
        upload(BitmapFactory.decodeResource(context.getResources(), drawableResId, options), false, false);
    }

    private void upload(Bitmap bitmap, boolean mirrored, boolean mipmap) {
        // A null bitmap returns early and leaves width, height and premultiplied as they were.
        if (bitmap == null) {
            return;
        }
        if (mirrored) {
            Matrix flip = new Matrix();
            flip.setScale(-1, 1);
            // The -1 scale in x flips the copy left to right; the original is recycled because
            // only the copy is uploaded.
            Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
            bitmap.recycle();
            bitmap = flipped;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        bind();
        GLUtils.texImage2D(target, 0, bitmap, 0);
        GlUtil.checkGlError("texImage2D");
        // GLES 2 builds mipmaps for power-of-two sizes only.
        if (mipmap && Integer.bitCount(width) == 1 && Integer.bitCount(height) == 1) {
            GLES20.glGenerateMipmap(target);
            // The trilinear min filter is set only when mipmaps exist; otherwise the constructor's
            // linear filter stays.
            setFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
        }
        premultiplied = true;
        // GL holds its own copy after texImage2D, so the bitmap can be recycled.
        bitmap.recycle();
    }

    public void setFilter(int min, int mag) {
        bind();
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, mag);
        GlUtil.checkGlError("glTexParameteri filter");
    }

    public void setWrapClamp(int s, int t) {
        bind();
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, s);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, t);
        GlUtil.checkGlError("glTexParameteri wrap");
    }

    public void allocateStorage(int internalFormat, int format, int type, int w, int h, Buffer data) {
        width = w;
        height = h;
        bind();
        // A null data buffer allocates the storage without filling it, as for a render target.
        GLES20.glTexImage2D(target, 0, internalFormat, w, h, 0, format, type, data);
        GlUtil.checkGlError("glTexImage2D");
    }

    /**
     * Attaches this texture to the bound framebuffer.
     */
    public void attachToFramebuffer(int attachment) {
        // Attaches level 0 of this texture; a framebuffer must be bound first, for example with
        // GlFramebuffer.bind.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachment, target, textureIds[0], 0);
        GlUtil.checkGlError("glFramebufferTexture2D");
    }

    public void bind() {
        GLES20.glBindTexture(target, textureIds[0]);
        GlUtil.checkGlError("glBindTexture");
    }

    public void unbind() {
        GLES20.glBindTexture(target, 0);
    }

    public void delete() {
        // The name stays in textureIds[0] after deletion.
        GLES20.glDeleteTextures(1, textureIds, 0);
        GlUtil.checkGlError("glDeleteTextures");
    }
}
