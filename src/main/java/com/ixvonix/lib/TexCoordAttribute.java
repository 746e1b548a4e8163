/*
 * Describes the texture-coordinate vertex attribute as two GL_FLOAT values per vertex.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

public final class TexCoordAttribute extends VertexAttribute {
    public TexCoordAttribute() {
        semantic = AttributeSemantic.TexCoords;
        type = GLES20.GL_FLOAT;
        count = 2;
    }
}
