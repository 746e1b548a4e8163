/*
 * Draws one textured quad, centred on the origin and sized to its texture, blended over the
 * current frame. Construction fills index and texture-coordinate data. A non-null context rebuilds
 * those streams, loads texture and shader, uploads the buffers and writes corner positions, while
 * a null context frees them. applyFilter binds everything, multiplies the frame projection by the
 * transform, draws two triangles and then restores blend and attribute state.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DecorationRenderer extends BaseFilterProgram {
    /**
     * One (u, v) pair per quad corner, in the same corner order that updateVertexPositions uses
     * for positions.
     */
    private static final double[] TEX_COORDS = new double[] { 0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0 };
    /**
     * Two triangles, 0-1-2 and 0-2-3, share the diagonal from corner 0 to corner 2 and together
     * cover the quad.
     */
    private static final short[] INDICES = { 0, 1, 2, 0, 2, 3 };
    /**
     * Eight coordinates at two per vertex gives four vertices.
     */
    private static final int VERTEX_COUNT = TEX_COORDS.length / 2;
    /**
     * Scratch matrix reused by every draw to hold projection times transform.
     */
    private float[] mvpMatrix;
    private boolean flipX;
    private int indexCount;
    private IndexBuffer indexBuffer;
    private VertexStream texCoordBuffer, vertexBuffer;
    private ByteBuffer indexByteBuffer;
    private float alpha;
    private int positionLocation;
    private int mvpMatrixLocation;
    private int textureLocation;
    private int texCoordLocation;
    private int alphaLocation;

    public DecorationRenderer(Context context, MediaConfig config) {
        super(context, LandmarkSet.LANDMARKS_75, config);
        this.mvpMatrix = new float[16];
        this.flipX = false;
        this.alpha = 1.0f;
        this.createStreams();
    }
    
    public void createStreams() {
        this.vertexBuffer = new VertexStream(VERTEX_COUNT, new VertexLayout().addField(new PositionField()), config.isUseVbo(), GLES20.GL_STATIC_DRAW);
        this.texCoordBuffer = new VertexStream(VERTEX_COUNT, new VertexLayout().addField(new TexCoordAttribute()), config.isUseVbo(), GLES20.GL_STATIC_DRAW);
        this.loadIndices(INDICES);
        this.loadTexCoords(TEX_COORDS);
    }
    
    private void loadIndices(final short[] indices) {
        ((Buffer) (this.indexByteBuffer = ByteBuffer.allocateDirect(indices.length << 1).order(ByteOrder.nativeOrder())).asShortBuffer().put(indices)).position(0);
        this.indexCount = indices.length;
    }
    
    private void loadTexCoords(final double[] texCoords) {
        // Counts vertices as pairs, so eight doubles fill four vertices.
        this.texCoordBuffer.putDoubles(AttributeSemantic.TexCoords, texCoords, 0, texCoords.length / 2);
    }
    
    private void updateVertexPositions() {
        // Integer halves: a 200 by 100 texture gives corners (-100,-50), (100,-50), (100,50),
        // (-100,50), and an odd width such as 201 still gives 100.
        final int halfWidth = this.getTextureWidth() / 2;
        final int halfHeight = this.getTextureHeight() / 2;
        this.setVertexPositions(new float[] { -halfWidth, -halfHeight, halfWidth, -halfHeight, halfWidth, halfHeight, -halfWidth, halfHeight });
    }
    
    /**
     * Expects eight floats, x and y for four corners in the TEX_COORDS order; corner i lands at
     * floats 3i to 3i+2, so corner 1 fills indices 3, 4 and 5.
     */
    public void setVertexPositions(final float[] corners) {
        // expand the four 2D corners to xyz with z = 0
        final float[] floats = new float[12];
        for (int i = 0; i < 4; ++i) {
            floats[i * 3] = corners[i * 2];
            floats[i * 3 + 1] = corners[i * 2 + 1];
            floats[i * 3 + 2] = 0.0f;
        }
        this.vertexBuffer.putFloats(AttributeSemantic.Position, floats, 0, 0, 4);
    }

    @Override
    public final void setContext(final Context context) {
        super.setContext(context);
        if (context != null) {
            this.initGl(context);
            // Must follow initGl, which replaces the streams through createStreams; positions
            // written before that would be lost.
            this.updateVertexPositions();
        }
        else {
            this.release();
        }
    }

    /**
     * Read only by initGl, so a change takes effect on the next non-null setContext.
     */
    public void setFlipX(final boolean flipX) {
        this.flipX = flipX;
    }

    private void initGl(Context context) {
        // Replaces both streams and refills indices and texture coordinates before they are
        // uploaded below.
        this.createStreams();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        this.loadTextures(this.flipX);
        this.loadProgram(ResourceReader.readRawText(this.context, R.raw.decoration_v), ResourceReader.readRawText(this.context, R.raw.decoration_f));
        this.texCoordBuffer.createVbo();
        this.vertexBuffer.createVbo();
        // Wraps the bytes filled by loadIndices, so createStreams must run before this line.
        this.indexBuffer = new IndexBuffer(this.indexByteBuffer, config.isUseVbo(), GLES20.GL_DYNAMIC_DRAW);
    }
    
    /**
     * Caches attribute and uniform locations by name; the names must match those in the decoration
     * shader sources, or the lookups return -1.
     */
    protected final void loadProgram(final String vertexShaderSource, final String fragmentShaderSource) {
        super.createProgram(vertexShaderSource, fragmentShaderSource);
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "a_Position");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "a_TexCoordinate");
        this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId, "u_MVPMatrix");
        this.textureLocation = GLES20.glGetUniformLocation(this.programId, "u_Texture");
        this.alphaLocation = GLES20.glGetUniformLocation(this.programId, "u_Transparency");
    }
    
    private void release() {
        this.texCoordBuffer.deleteVbo();
        this.vertexBuffer.deleteVbo();
        // The index buffer exists only after initGl, so a release without an earlier non-null
        // context skips it.
        if (this.indexBuffer != null) {
            this.indexBuffer.delete();
        }
        this.releaseProgram();
    }

    @Override
    public void applyFilter(RenderFrame frame) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is added at full weight over the destination scaled by one minus source
        // alpha, which suits premultiplied colour.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(this.programId);
        // Must follow glUseProgram, since the uniforms set there go to the current program.
        this.setupDrawState(frame);
        indexBuffer.draw(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        // Unwinding texture, attributes, buffers and blend leaves no state for the next filter to
        // inherit.
        this.unbindTexture();
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GlUtil.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GlUtil.checkGlError("glDisableVertexAttribArray");
        GlVertexBuffer.unbind();
        GlUtil.checkGlError("VertexBuffer.makeNothingCurrent");
        IndexBuffer.unbind();
        GlUtil.checkGlError("IndexBuffer.makeNothingCurrent");
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    private void setupDrawState(RenderFrame frame) {
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        this.vertexBuffer.enableAttribute(this.positionLocation, AttributeSemantic.Position);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        this.texCoordBuffer.enableAttribute(this.texCoordLocation, AttributeSemantic.TexCoords);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        this.bindTexture();
        GLES20.glUniform1i(this.textureLocation, 0);
        // Projection times transform, so the transform acts on the vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, frame.projectionMatrix, 0, this.transformMatrix, 0);
        GLES20.glUniformMatrix4fv(this.mvpMatrixLocation, 1, false, this.mvpMatrix, 0);
        GLES20.glUniform1f(this.alphaLocation, alpha);
    }
}
