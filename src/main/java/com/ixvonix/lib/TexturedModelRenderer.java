/*
 * Draws a textured, unlit triangle mesh loaded from a binary mesh resource, placed by the frame's
 * projection times transformMatrix. setContext with a context builds position and
 * texture-coordinate streams if no mesh exists, loads textures and creates buffer objects.
 * setContext(null) releases the mesh and program, and the next non-null call builds the mesh
 * again. applyFilter sets the uniforms, binds only the streams that exist and issues one indexed
 * draw. setResourceId must come before the mesh is built, because loading happens only while mesh
 * is null.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixvonix.lib.ObjMeshLoader.MeshData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TexturedModelRenderer extends BaseFilterProgram {
    private int resourceId = -1;
    public void setResourceId(int id) {
        resourceId = id;
    }

    // Uniforms.
    private int mvpLocation;
    /**
     * stLocation receives stMatrix, which is reset to identity in setContext, and alphaLocation
     * receives a fixed 1 in applyFilter.
     */
    private int stLocation;
    private int alphaLocation;
    private int textureLocation;

    // Attributes.
    private int positionLocation;
    private int texCoordLocation;

    // Matrices.
    private float[] mvpMatrix = new float[16];

    private float[] stMatrix = new float[16];

    // Mesh buffers.
    private MeshBuffers mesh;

    /**
     * When true, applyFilter blocks all color writes for the draw and afterwards turns red, green
     * and blue back on with alpha writes left off.
     */
    private boolean colorMaskEnabled = false;
    public void setColorMaskEnabled(boolean enabled) {
        colorMaskEnabled = enabled;
    }

    @Override
    protected final void createProgram(String vertexShader, String fragmentShader) {
        super.createProgram(vertexShader, fragmentShader);
        mvpLocation = GLES20.glGetUniformLocation(programId, "u_MVPMatrix");
        stLocation = GLES20.glGetUniformLocation(programId, "u_STMatrix");

        alphaLocation = GLES20.glGetUniformLocation(programId, "u_Alpha");

        GLES20.glGetUniformLocation(programId, "u_Time");

        textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");

        positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
    }

    public TexturedModelRenderer(Context context, MediaConfig config) {
        super(context, config);
    }

    @Override
    public final void setContext(Context context) {
        super.setContext(context);
        if (context != null) {
            // The mesh is built again after setContext(null) has released it. uploaded is reset so
            // the new streams get buffer objects below.
            if (mesh == null) {
                uploaded = false;
                if (resourceId >= 0) {
                    MeshData meshData = new ObjMeshLoader().loadBinaryMesh(context, resourceId);

                    // The loader's counts are float counts, 3 per position and 2 per texture
                    // coordinate, so 30 position floats make 10 vertices and a texCoordCount of 20
                    // >> 1 also makes 10.
                    final int vertexCount = meshData.vertexCount / 3;
                    VertexStream positions = new VertexStream(vertexCount, new VertexLayout().addField(new PositionField()), config.isUseVbo(),GLES20.GL_STATIC_DRAW);
                    positions.putFloats(AttributeSemantic.Position, meshData.vertices, 0, 0, vertexCount);
                    VertexStream texCoords = null;
                    if (meshData.texCoordCount > 0) {
                        texCoords = new VertexStream(meshData.texCoordCount >> 1, new VertexLayout().addField(new TexCoordAttribute()), config.isUseVbo(),GLES20.GL_STATIC_DRAW);
                        texCoords.putFloats(AttributeSemantic.TexCoords, meshData.texCoords, 0, 0, meshData.texCoordCount >> 1);
                    }
                    // Two bytes per 16-bit index in native byte order, with the position rewound
                    // to 0 so that reading starts at the first index.
                    ByteBuffer indexData = ByteBuffer.allocateDirect(meshData.indexCount * 2).order(ByteOrder.nativeOrder());
                    ((Buffer) indexData.asShortBuffer().put(meshData.indices)).position(0);
                    IndexBuffer indices = new IndexBuffer(indexData, config.isUseVbo(),GLES20.GL_DYNAMIC_DRAW);

                    // No normal stream is built here, and indexCount / 3 gives the triangle count:
                    // 30 indices make 10 triangles.
                    mesh = new MeshBuffers(positions, texCoords, null, indices, meshData.indexCount / 3);
                }
            }

            loadTextures(false);
            // Buffer objects are created once per built mesh; the normals branch never runs for a
            // mesh built above.
            if (!uploaded) {
                if (mesh.positions != null) {
                    mesh.positions.createVbo();
                }
                if (mesh.texCoords != null) {
                    mesh.texCoords.createVbo();
                }
                if (mesh.normals != null) {
                    mesh.normals.createVbo();
                }
                uploaded = true;
            }

            // Reset on each non-null setContext; nothing in this class changes it afterwards.
            Matrix.setIdentityM(stMatrix, 0);
        } else {
            releaseMesh();
        }
    }

    /**
     * Frees the mesh buffers and the program; clearing mesh makes the next non-null setContext
     * reload the resource.
     */
    private void releaseMesh() {
        mesh.release();
        mesh = null;
        releaseProgram();
    }

    private boolean uploaded = false;
    /**
     * Returns the stored position floats of element vertex.
     */
    public float[] getPositions(int vertex)  {
        return mesh.positions.getFloats(AttributeSemantic.Position,vertex);
    }
    /**
     * Writes one position element at index vertex, taken from the start of data.
     */
    public void setPositions(int vertex,float[] data)  {
        mesh.positions.putFloats(AttributeSemantic.Position,data,0,vertex,1);
    }

    @Override
    public final void applyFilter(RenderFrame frame) {
        GLES20.glUseProgram(programId);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glDisable(GLES20.GL_BLEND);
        if (colorMaskEnabled) {
            GLES20.glColorMask(false, false, false, false);
        }
        // Each stream is enabled only if it exists, and matching checks disable it after the draw,
        // so a mesh without texture coordinates still draws.
        if (mesh.positions != null) {
            GLES20.glEnableVertexAttribArray(positionLocation);
            GlUtil.checkGlError("glEnableVertexAttribArray");
            mesh.positions.enableAttribute(positionLocation, AttributeSemantic.Position);
            GlUtil.checkGlError("glSetupAttribute");
        }
        if (mesh.texCoords != null) {
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GlUtil.checkGlError("glEnableVertexAttribArray");
            mesh.texCoords.enableAttribute(texCoordLocation, AttributeSemantic.TexCoords);
            GlUtil.checkGlError("glSetupAttribute");
        }

        // mvp = projection × transform, so transformMatrix is applied to vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, frame.projectionMatrix, 0, transformMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stLocation, 1, false, stMatrix, 0);
        GLES20.glUniform1f(alphaLocation, 1.f);
        GlUtil.checkGlError("glUniformMatrix");
        // Texture unit 0 is bound and handed to the sampler only when files exist; the same check
        // unbinds it after the draw.
        if (hasFiles()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            bindTexture();
            GLES20.glUniform1i(textureLocation, 0);
        }

        mesh.indexBuffer.bind();
        GlUtil.checkGlError("glMakeCurrent");

        // Draws all triangleCount * 3 indices as 16-bit values, starting at offset 0.
        mesh.indexBuffer.draw(GLES20.GL_TRIANGLES, mesh.triangleCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        GlUtil.checkGlError("glDrawElements");

        if (hasFiles()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            unbindTexture();
        }
        if (mesh.positions != null) {
            GLES20.glDisableVertexAttribArray(positionLocation);
            GlUtil.checkGlError("glDisableVertexAttribArray");
        }
        if (mesh.texCoords != null) {
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GlUtil.checkGlError("glDisableVertexAttribArray");
        }

        // Vertex and index buffer bindings are cleared, so this draw leaves none bound.
        GlVertexBuffer.unbind();
        GlUtil.checkGlError("VertexBuffer.makeNothingCurrent");

        IndexBuffer.unbind();
        GlUtil.checkGlError("IndexBuffer.makeNothingCurrent");

        // Only red, green and blue writes come back; alpha writes remain off.
        if (colorMaskEnabled) {
            GLES20.glColorMask(true, true, true, false);
        }

        GLES20.glFlush();
        GlUtil.checkGlError("glFlush");
    }
}
