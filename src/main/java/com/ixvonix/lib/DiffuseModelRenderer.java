/*
 * Draws a lit, textured triangle mesh loaded from a binary mesh resource, using a diffuse shader
 * program read from raw resources. setContext with a context builds the mesh streams if none
 * exist, loads textures, compiles the program and creates buffer objects. setContext(null)
 * releases the mesh and program, so the next non-null call builds everything again. applyFilter
 * draws from this shared state: the mesh, the light set by setLight, and transformMatrix combined
 * with the frame's rotation and scale. setResourceId must come before the mesh is built, because
 * loading happens only while mesh is null.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixvonix.lib.ObjMeshLoader.MeshData;

import com.torberio.liveemoji.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DiffuseModelRenderer extends BaseFilterProgram
{
    /**
     * Raw resource id of the binary mesh; -1 means none is set, and setContext then skips loading.
     */
    private int resourceId = -1;
    public void setResourceId(int id) {
        resourceId = id;
    }

    private float ambientValue;
    /**
     * Stores the light position sent as u_LightPos and the ambient term sent as u_Ambient on every
     * applyFilter; until this is called both default to zero, so the light sits at the origin with
     * no ambient term.
     */
    public void setLight(float x,float y,float z,float ambient) {
        lightPos[0] = x;
        lightPos[1] = y;
        lightPos[2] = z;
        ambientValue = ambient;
    }

    // Uniforms.
    private int mvpLocation;
    private float lightPos[] = new float[3];

    private int mvLocation;
    private int lightPosLocation;
    private int ambientLocation;
    private int textureLocation;

    // Attributes.
    private int positionLocation;
    private int normalLocation;
    private int texCoordLocation;

    // Matrices.
    private float[] mvMatrix = new float[16];
    private float[] mvpMatrix = new float[16];

    private float[] modelMatrix = new float[16];

    // Mesh buffers.
    private MeshBuffers mesh;

    /**
     * When true, applyFilter turns off all color writes for the draw, then turns red, green and
     * blue back on with alpha writes left off.
     */
    private boolean colorMaskEnabled = false;
    public void setColorMaskEnabled(boolean enabled) {
        colorMaskEnabled = enabled;
    }

    @Override
    public final void createProgram( String vertexShader, String fragmentShader ) {
        super.createProgram(vertexShader, fragmentShader);
        // The locations are looked up after super.createProgram has set programId; a name the
        // linked shader does not use yields -1.
        positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        normalLocation = GLES20.glGetAttribLocation(programId, "a_Normal");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");

        mvpLocation = GLES20.glGetUniformLocation(programId, "u_MVPMatrix");
        mvLocation = GLES20.glGetUniformLocation(programId, "u_MVMatrix");
        lightPosLocation = GLES20.glGetUniformLocation(programId, "u_LightPos");
        ambientLocation = GLES20.glGetUniformLocation(programId, "u_Ambient");
        textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
    }

    public DiffuseModelRenderer(Context context, MediaConfig config) {
        super(context, config);
    }

    @Override
    public final void setContext(Context context) {
        super.setContext(context);
        if (context != null) {
            // The mesh is built only while none exists, so repeated non-null calls reuse it;
            // uploaded is cleared so the new streams get buffer objects below.
            if (mesh == null) {
                uploaded = false;
                if (resourceId >= 0) {
                    MeshData meshData = new ObjMeshLoader().loadBinaryMesh(context, resourceId);
                    // The loader's counts are float counts: positions use 3 floats per vertex, so
                    // 36 floats give 12 vertices; texture coordinates use 2, so a texCoordCount of
                    // 24 >> 1 also gives 12.
                    final int vertexCount = meshData.vertexCount / 3;
                    VertexStream positions = new VertexStream(vertexCount, new VertexLayout().addField(new PositionField()), config.isUseVbo(),GLES20.GL_STATIC_DRAW);
                    positions.putFloats(AttributeSemantic.Position, meshData.vertices, 0, 0, vertexCount);
                    VertexStream texCoords = null;
                    if (meshData.texCoordCount > 0) {
                        texCoords = new VertexStream(meshData.texCoordCount >> 1, new VertexLayout().addField(new TexCoordAttribute()), config.isUseVbo(),GLES20.GL_STATIC_DRAW);
                        texCoords.putFloats(AttributeSemantic.TexCoords, meshData.texCoords, 0, 0, meshData.texCoordCount >> 1);
                    }

                    // Indices are 16-bit, so the direct buffer takes 2 bytes per index in native
                    // byte order; the position is reset to 0 after put so that reading starts at
                    // the first index.
                    ByteBuffer indexData = ByteBuffer.allocateDirect(meshData.indexCount * 2).order(ByteOrder.nativeOrder());
                    ((Buffer) indexData.asShortBuffer().put(meshData.indices)).position(0);
                    IndexBuffer indices = new IndexBuffer(indexData, config.isUseVbo(),GLES20.GL_DYNAMIC_DRAW);

                    VertexStream normals = null;
                    if (meshData.normalCount > 0) {
                        normals = new VertexStream(meshData.normalCount / 3, new VertexLayout().addField(new NormalField()), config.isUseVbo(),GLES20.GL_STATIC_DRAW);
                        normals.putFloats(AttributeSemantic.Normal, meshData.normals, 0, 0, meshData.normalCount / 3);
                    }

                    // Each triangle uses three indices, so an indexCount of 36 gives 12 triangles,
                    // and applyFilter draws triangleCount * 3 indices.
                    mesh = new MeshBuffers(positions, texCoords, normals, indices, meshData.indexCount / 3);
                }
            }

            loadTextures(false);
            createProgram(ResourceReader.readRawText(context, R.raw.diffuse_v), ResourceReader.readRawText(context, R.raw.diffuse_f));
            // Buffer objects are created once per built mesh; the null checks cover meshes without
            // texture coordinates or normals.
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

            Matrix.setIdentityM(modelMatrix, 0);
        } else {
            releaseMesh();
        }
    }

    /**
     * Releases the mesh buffers and the program; clearing mesh makes the next non-null setContext
     * load the resource again.
     */
    private void releaseMesh() {
        mesh.release();
        mesh = null;
        releaseProgram();
    }

    private boolean uploaded = false;
    /**
     * Returns the stored position floats of element vertex from the position stream.
     */
    public float[] getPositions(int vertex)  {
        return mesh.positions.getFloats(AttributeSemantic.Position,vertex);
    }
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

        // multiplyMM puts the left operand first, so mv = rotation × transform and mvp = scale ×
        // mv: a vertex is moved by transformMatrix, then rotated, then scaled. mv is also sent on
        // its own as u_MVMatrix.
        Matrix.multiplyMM(mvMatrix, 0, frame.rotationMatrix, 0, transformMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, frame.scaleMatrix, 0, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvLocation,  1, false, mvMatrix,  0);
        GLES20.glUniform3fv(lightPosLocation, 1, lightPos, 0);
        GLES20.glUniform1f(ambientLocation,ambientValue);
        GlUtil.checkGlError("glUniforms");

        GLES20.glEnableVertexAttribArray(positionLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        mesh.positions.enableAttribute(positionLocation,AttributeSemantic.Position);
        GlUtil.checkGlError("glSetupAttribute");

        // Texture coordinates and normals are bound here without a null check, so this draw needs
        // a mesh that has both.
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        mesh.texCoords.enableAttribute(texCoordLocation,AttributeSemantic.TexCoords);
        GlUtil.checkGlError("glSetupAttribute");

        GLES20.glEnableVertexAttribArray(normalLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        mesh.normals.enableAttribute(normalLocation,AttributeSemantic.Normal);
        GlUtil.checkGlError("glSetupAttribute");

        // Texture unit 0 is bound and the sampler is pointed at it only when files are present;
        // the same check unbinds it after the draw.
        if (hasFiles()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            bindTexture();
            GLES20.glUniform1i(textureLocation,0);
        }
        GlUtil.checkGlError("glUniformMatrix");

        mesh.indexBuffer.bind();
        GlUtil.checkGlError("glMakeCurrent");

        mesh.indexBuffer.draw(GLES20.GL_TRIANGLES, mesh.triangleCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        GlUtil.checkGlError("glDrawElements");

        if (hasFiles()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            unbindTexture();
        }
        // Attribute arrays and buffer bindings are cleared after the draw, so later draws on this
        // context start without this mesh's arrays and buffers bound.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GlUtil.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GlUtil.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(normalLocation);
        GlUtil.checkGlError("glDisableVertexAttribArray");

        GlVertexBuffer.unbind();
        GlUtil.checkGlError("VertexBuffer.makeNothingCurrent");

        IndexBuffer.unbind();
        GlUtil.checkGlError("IndexBuffer.makeNothingCurrent");

        // Only red, green and blue writes come back; alpha writes stay off after this.
        if (colorMaskEnabled) {
            GLES20.glColorMask(true, true, true, false);
        }

        GLES20.glFlush();
        GlUtil.checkGlError("glFlush");
    }
}
