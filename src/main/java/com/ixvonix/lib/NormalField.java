/*
 * Describes a normal vertex attribute of three GL_FLOAT components.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

public class NormalField extends VertexAttribute {

	public NormalField() {
		this.semantic = AttributeSemantic.Normal;
		this.type = GLES20.GL_FLOAT;
		this.count = 3;
	}

}
