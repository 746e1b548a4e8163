/*
 * Loads every binary mesh the effects use and checks that the counts agree: one texture pair and
 * one normal triple per vertex, whole triangles, and indices within range.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.torberio.liveemoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {

    /** Every model the effects load has texture coordinates and normals for each vertex. */
    @Test
    public void binaryMeshesReadWhole() {
        Context context = RuntimeEnvironment.getApplication();
        int[] meshes = {R.raw.boxhead, R.raw.eyebow, R.raw.clownhat, R.raw.clownnose, R.raw.emoji, R.raw.pig_face,
                R.raw.pig_left_ear, R.raw.pig_right_ear, R.raw.pig_nose, R.raw.pinocchio, R.raw.poop_body,
                R.raw.poop_left_eye, R.raw.poop_right_eye, R.raw.poop_mouth};
        for (int id : meshes) {
            ObjMeshLoader.MeshData mesh = new ObjMeshLoader().loadBinaryMesh(context, id);
            // vertexCount counts floats, three per vertex, as its equality with vertices.length
            // shows.
            int vertices = mesh.vertexCount / 3;
            assertEquals(mesh.vertexCount, mesh.vertices.length);
            assertEquals(vertices * 2, mesh.texCoordCount);
            assertEquals(vertices * 3, mesh.normalCount);
            assertEquals(0, mesh.indexCount % 3);
            // A negative index, or one at or past the vertex count, would point outside the vertex
            // arrays.
            for (short index : mesh.indices) {
                assertTrue(index >= 0 && index < vertices);
            }
        }
        // BlinkEffect moves the eyelid vertices up to 851.
        assertTrue(new ObjMeshLoader().loadBinaryMesh(context, R.raw.boxhead).vertexCount / 3 > 851);
    }
}
