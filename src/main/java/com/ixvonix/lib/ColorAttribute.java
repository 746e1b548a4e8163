/*
 * Vertex color attribute made of four float components per vertex.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

public final class ColorAttribute extends VertexAttribute {

    public ColorAttribute() {
        super();
        this.semantic = AttributeSemantic.Color;
        this.type = GLES20.GL_FLOAT;
        this.count = 4;
    }

}
