/*
 * Holds one mesh's vertex streams, index buffer and triangle count, and frees their GL buffer
 * objects together.
 */
package com.ixvonix.lib;

/**
 * The GL buffers of one mesh; texCoords and normals may be null.
 */
public class MeshBuffers {

    public VertexStream positions;
    public VertexStream texCoords;
    public VertexStream normals;
    public IndexBuffer indexBuffer;
    /**
     * Number of triangles to draw from indexBuffer.
     */
    public int triangleCount;

    public MeshBuffers(VertexStream positions, VertexStream texCoords, VertexStream normals,
                       IndexBuffer indexBuffer, int triangleCount) {
        this.positions = positions;
        this.texCoords = texCoords;
        this.normals = normals;
        this.indexBuffer = indexBuffer;
        this.triangleCount = triangleCount;
    }

    /**
     * Deletes the buffer objects; the client-side data stays, so the next bind uploads it again.
     */
    public void release() {
        // positions and indexBuffer are dereferenced without a check, so they must be non-null.
        positions.deleteVbo();
        if (texCoords != null) {
            texCoords.deleteVbo();
        }
        if (normals != null) {
            normals.deleteVbo();
        }
        indexBuffer.delete();
    }
}
