package com.ixvonix.lib;

public class Matrix3Util {
    /**
     * Cofactor expansion along entries 0, 3, 6 of a packed 3×3 array.
     */
    public static float determinant(final float[] array) {
        return array[0] * (array[4] * array[8] - array[7] * array[5]) - array[3] * (array[1] * array[8] - array[7] * array[2]) + array[6] * (array[1] * array[5] - array[4] * array[2]);
    }

    /**
     * Copies entries 0-2, 4-6 and 8-10 of a stride-4 array (the upper-left 3×3 of a 4×4) into a
     * packed 9-float array; the input needs at least 11 floats.
     */
    public static void transpose(final float[] array, final float[] array2) {
        array2[0] = array[0];
        array2[1] = array[1];
        array2[2] = array[2];
        array2[3] = array[4];
        array2[4] = array[5];
        array2[5] = array[6];
        array2[6] = array[8];
        array2[7] = array[9];
        array2[8] = array[10];
    }

    /**
     * Writes cofactor / determinant from offset n in the output; input is read from index 0. A
     * zero determinant yields Infinity or NaN, with no check.
     */
    public static void invert(final float[] array, final float[] array2, final int n) {
        final float determinant = determinant(array);
        array2[n + 0] = (array[4] * array[8] - array[7] * array[5]) / determinant;
        array2[n + 3] = -(array[3] * array[8] - array[6] * array[5]) / determinant;
        array2[n + 6] = (array[3] * array[7] - array[6] * array[4]) / determinant;
        array2[n + 1] = -(array[1] * array[8] - array[7] * array[2]) / determinant;
        array2[n + 4] = (array[0] * array[8] - array[6] * array[2]) / determinant;
        array2[n + 7] = -(array[0] * array[7] - array[6] * array[1]) / determinant;
        array2[n + 2] = (array[1] * array[5] - array[4] * array[2]) / determinant;
        array2[n + 5] = -(array[0] * array[5] - array[3] * array[2]) / determinant;
        array2[n + 8] = (array[0] * array[4] - array[3] * array[1]) / determinant;
    }

    /**
     * Reads a 3×3 block at offset n and writes it transposed to a packed array.
     */
    public static void transposeFromOffset(final float[] array, final int n, final float[] array2) {
        array2[0] = array[n + 0];
        array2[1] = array[n + 3];
        array2[2] = array[n + 6];
        array2[3] = array[n + 1];
        array2[4] = array[n + 4];
        array2[5] = array[n + 7];
        array2[6] = array[n + 2];
        array2[7] = array[n + 5];
        array2[8] = array[n + 8];
    }
}
