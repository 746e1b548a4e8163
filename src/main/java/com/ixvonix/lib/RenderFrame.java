/*
 * Per-frame drawing state shared with effects: 4x4 matrices, the source texture, frame size, crop
 * offsets, face rectangle and scale. The constructor allocates the four matrices, starts scale at
 * 1 and leaves faceRect empty.
 */
package com.ixvonix.lib;

import android.graphics.RectF;

public final class RenderFrame {

    public final float[] projectionMatrix;

    public final float[] modelMatrix;

    public final float[] rotationMatrix;

    public final float[] scaleMatrix;

    public GlTexture texture;

    public int frameWidth;

    public int frameHeight;

    public int cropX;

    public int cropY;

    public RectF faceRect;

    public float scale;

    public RenderFrame() {
        projectionMatrix = new float[16];
        modelMatrix = new float[16];
        scale = 1;
        rotationMatrix = new float[16];
        scaleMatrix = new float[16];
        faceRect = new RectF();
    }

}
