/*
 * Element array buffer that draws indexed primitives from a VBO or from client memory.
 */
package com.ixvonix.lib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public final class IndexBuffer extends GlBuffer {

	public IndexBuffer(ByteBuffer data, boolean useVbo, int usage) {
		super(data, useVbo, usage, GLES20.GL_ELEMENT_ARRAY_BUFFER);
	}

	/**
	 * With a VBO, offset is a byte offset into the bound buffer; otherwise it moves the position
	 * of the client buffer, which then stays moved after the call.
	 */
	public final void draw(int mode, int count, int type, int offset) {
		bind();
		
		if (useVbo) {
			GLES20.glDrawElements(mode, count, type, offset);
		} else {
			// For vertex array
			this.data.position(offset);
			GLES20.glDrawElements(mode, count, type, this.data);
		}
		
		GlUtil.checkGlError("glDrawElements");
	}

	/**
	 * Unbinds the element array buffer.
	 */
	public static void unbind() {
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GlUtil.checkGlError("glBindBuffer 0");
	}

}
