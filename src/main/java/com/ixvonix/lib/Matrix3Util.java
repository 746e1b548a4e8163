package com.ixvonix.lib;

public class Matrix3Util {
    /**
     * Cofactor expansion along entries 0, 3, 6 of a packed 3×3 array.
     */
    public static float determinant(final float[] m) {
        return m[0] * (m[4] * m[8] - m[7] * m[5]) - m[3] * (m[1] * m[8] - m[7] * m[2]) + m[6] * (m[1] * m[5] - m[4] * m[2]);
    }

    /**
     * Copies entries 0-2, 4-6 and 8-10 of a stride-4 array (the upper-left 3×3 of a 4×4) into a
     * packed 9-float array; the input needs at least 11 floats.
     */
    public static void copyUpperLeft3x3(final float[] m, final float[] out) {
        out[0] = m[0];
        out[1] = m[1];
        out[2] = m[2];
        out[3] = m[4];
        out[4] = m[5];
        out[5] = m[6];
        out[6] = m[8];
        out[7] = m[9];
        out[8] = m[10];
    }

    /**
     * Writes cofactor / determinant into out from offset on; m is read from index 0. A
     * zero determinant yields Infinity or NaN, with no check.
     */
    public static void invert(final float[] m, final float[] out, final int offset) {
        final float determinant = determinant(m);
        out[offset + 0] = (m[4] * m[8] - m[7] * m[5]) / determinant;
        out[offset + 3] = -(m[3] * m[8] - m[6] * m[5]) / determinant;
        out[offset + 6] = (m[3] * m[7] - m[6] * m[4]) / determinant;
        out[offset + 1] = -(m[1] * m[8] - m[7] * m[2]) / determinant;
        out[offset + 4] = (m[0] * m[8] - m[6] * m[2]) / determinant;
        out[offset + 7] = -(m[0] * m[7] - m[6] * m[1]) / determinant;
        out[offset + 2] = (m[1] * m[5] - m[4] * m[2]) / determinant;
        out[offset + 5] = -(m[0] * m[5] - m[3] * m[2]) / determinant;
        out[offset + 8] = (m[0] * m[4] - m[3] * m[1]) / determinant;
    }

    /**
     * Reads a 3×3 block of m at offset and writes it transposed to a packed array.
     */
    public static void transposeFromOffset(final float[] m, final int offset, final float[] out) {
        out[0] = m[offset + 0];
        out[1] = m[offset + 3];
        out[2] = m[offset + 6];
        out[3] = m[offset + 1];
        out[4] = m[offset + 4];
        out[5] = m[offset + 7];
        out[6] = m[offset + 2];
        out[7] = m[offset + 5];
        out[8] = m[offset + 8];
    }
}
