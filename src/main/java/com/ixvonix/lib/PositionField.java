/*
 * Describes a position vertex attribute of three GL_FLOAT components.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

public final class PositionField extends VertexAttribute {

	public PositionField() {
		this.semantic = AttributeSemantic.Position;
		this.type = GLES20.GL_FLOAT;
		this.count = 3;
	}

}
