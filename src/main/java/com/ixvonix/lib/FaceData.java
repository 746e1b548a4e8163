/*
 * The arrays are flat: landmarks and points3d hold x, y, z of point j at 3j, points2d holds x, y
 * at 2j, and matrix is indexed column*4+row.
 */
package com.ixvonix.lib;

/**
 * One tracked face: the tracker's raw output (rotation, translation, landmarks) and what the
 * effects read from it: the 68 image points, the 68 model-space points and the model-to-camera
 * pose matrix (column-major). {@link #index} is the face's slot, which selects its landmark buffer.
 */
public class FaceData {

    public int index;

    public float[] rotation = new float[3];
    public float[] translation = new float[3];
    public float[] landmarks = new float[68 * 3];

    public float[] points2d = new float[68 * 2];
    public float[] points3d = new float[68 * 3];
    public float[] matrix = new float[16];
}
