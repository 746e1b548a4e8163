/*
 * Draws a textured face mesh whose vertex positions follow tracked landmarks, one vertex per
 * landmark. Callers supply triangle indices and texture coordinates; a non-null context then loads
 * texture and shader and uploads the buffers, and a null context frees them. Each landmark update
 * rewrites the position stream, and applyFilter draws the indexed triangles with back faces culled
 * and alpha blending, then restores state.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Face2DRenderer extends BaseFilterProgram {
    private static final String TAG = "Face2DTexture";
    private boolean flipW;
    private VertexStream vertexBuffer, texCoordBuffer;
    private IndexBuffer indexBuffer;
    private ByteBuffer indexByteBuffer;
    private int indexCount;
    private float alpha;
    private float[] mvpMatrix;
    private int positionLocation;
    private int mvpMatrixLocation;
    private int textureLocation;
    private int texCoordLocation;
    private int alphaLocation;

    /**
     * Both streams are sized by landmarkCount from the superclass; loadIndices must run before a
     * non-null setContext, since initGl wraps the index bytes.
     */
    public Face2DRenderer(final Context context, final LandmarkSet landmarkSet, final MediaConfig config) {
        super(context, landmarkSet, config);
        this.landmarkSet = LandmarkSet.LANDMARKS_68;
        this.alpha = 1.0f;
        this.mvpMatrix = new float[16];
        this.landmarkSet = landmarkSet;
        this.flipW = false;
        this.vertexBuffer = new VertexStream(this.landmarkCount, new VertexLayout().addField(new PositionField()), config.isUseVbo(), GLES20.GL_STATIC_DRAW);
        this.texCoordBuffer = new VertexStream(this.landmarkCount, new VertexLayout().addField(new TexCoordAttribute()), config.isUseVbo(), GLES20.GL_STATIC_DRAW);
    }

    public Face2DRenderer(final Context context, MediaConfig config) {
        // Defaults to the 75-point landmark set.
        this(context, LandmarkSet.LANDMARKS_75, config);
    }

    public final void loadIndices(final short[] indices) {
        ((Buffer) (this.indexByteBuffer = ByteBuffer.allocateDirect(indices.length << 1).order(ByteOrder.nativeOrder())).asShortBuffer().put(indices)).position(0);
        this.indexCount = indices.length;
    }

    public final void loadTexCoords(final double[] texCoords) {
        // One pair of doubles per landmark vertex, so 75 landmarks take 150 doubles.
        this.texCoordBuffer.putDoubles(AttributeSemantic.TexCoords, texCoords, 0, texCoords.length / 2);
    }

    @Override
    public void updateLandmarks(FaceData faceData, int index) {
        super.updateLandmarks(faceData, index);
    }


    @Override
    public final void setContext(final Context context) {
        super.setContext(context);
        // A non-null context builds GL objects; null releases them and resets the index bytes
        // through release.
        if (context != null) {
            this.initGl(context);
        }
        else {
            this.release();
        }
    }

    /**
     * Unlike the quad renderer, the streams are not rebuilt here, so texture coordinates loaded
     * earlier remain and are uploaded below.
     */
    private void initGl(Context context) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        this.loadTextures(this.flipW);
        this.loadProgram(ResourceReader.readRawText(context, R.raw.face2d_v), ResourceReader.readRawText(context, R.raw.face2d_f));
        this.texCoordBuffer.createVbo();
        this.vertexBuffer.createVbo();
        // indexByteBuffer is whatever loadIndices last filled; release clears its position and
        // limit but not its contents, so the same indices upload again when a context returns.
        this.indexBuffer = new IndexBuffer(this.indexByteBuffer, config.isUseVbo(), GLES20.GL_DYNAMIC_DRAW);
    }

    private void loadProgram(final String vertexShaderSource, final String fragmentShaderSource) {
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
        if (this.indexBuffer != null) {
            this.indexBuffer.delete();
        }
        ((Buffer) this.indexByteBuffer).clear();
        this.releaseProgram();
    }

    @Override
    public void onLandmarks(final FaceData faceData) {
        // Copies landmarkCount positions for this face's index from the landmark buffer into the
        // position stream, so each update moves the mesh before the next draw.
        this.vertexBuffer.putFloats(AttributeSemantic.Position, getLandmarkBuffer(faceData.index), 0, 0, this.landmarkCount);
    }

    @Override
    public void applyFilter(RenderFrame frame) {
        // Culling is on here, unlike the quad, so the winding order of the supplied indices
        // decides which triangles show.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(this.programId);
        // After glUseProgram, so the uniforms reach this program.
        this.setupDrawState(frame);
        this.indexBuffer.draw(GLES20.GL_TRIANGLES, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        this.unbindTexture();
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GlUtil.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GlUtil.checkGlError("glDisableVertexAttribArray");
        GlVertexBuffer.unbind();
        GlUtil.checkGlError("VertexBuffer.makeNothingCurrent");
        IndexBuffer.unbind();
        GlUtil.checkGlError("IndexBuffer.makeNothingCurrent");
        // Blend and culling are turned off so the next filter starts without them.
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
        // The transform is applied to landmark positions before the frame projection.
        Matrix.multiplyMM(mvpMatrix, 0, frame.projectionMatrix, 0, this.transformMatrix, 0);
        GLES20.glUniformMatrix4fv(this.mvpMatrixLocation, 1, false, this.mvpMatrix, 0);
        GLES20.glUniform1f(this.alphaLocation, alpha);
    }

    /**
     * Read only when initGl loads textures, so it applies on the next non-null context.
     */
    public void setFlipW(final boolean flipW) {
        this.flipW = flipW;
    }

    /**
     * Sent as u_Transparency on each draw.
     */
    public void setAlpha(final float alpha) {
        this.alpha = alpha;
    }
}
