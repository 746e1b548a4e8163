/*
 * Holds frame-rate figures that the render loop fills in: fps and face count per second, plus two
 * ten-slot ring buffers of draw and face-detect times whose write indices the caller advances.
 * toString averages each ring and prints it in milliseconds.
 */
package com.ixvonix.lib;

import java.util.Locale;

public final class FpsStats {
    public static final int SAMPLE_COUNT = 20;
    public static final long NANOS_PER_SECOND = 1000000000;
    public int fps;
    public int faceCountPerSecond;
    public long[] drawTimesNanos = new long[SAMPLE_COUNT / 2];
    public int drawIndex = 0;
    public long[] faceDetectTimesNanos = new long[SAMPLE_COUNT / 2];
    public int faceIndex = 0;

    @Override
    public final String toString() {
        return String.format(Locale.ENGLISH,
                "FPS: %d\n" +
                "Face Count Per Second: %d\n" +
                "Draw time (ms): %.02f\n" +
                "Face detect time (ms): %.02f",
                fps,
                faceCountPerSecond,
                average(drawTimesNanos) / 1e6,
                average(faceDetectTimesNanos) / 1e6);
    }

    /**
     * Integer mean over all ten slots; slots not yet written count as zero until the ring has
     * filled once.
     */
    public static long average(long[] values) {
        long sum = 0;
        for (long value : values) {
            sum += value;
        }
        return sum / values.length;
    }
}
