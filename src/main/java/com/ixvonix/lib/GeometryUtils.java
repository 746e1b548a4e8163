/*
 * Static plane geometry helpers: Euclidean distance and midpoint for integer points, float points
 * and raw coordinates, a clamp, and the length of a 3D vector.
 */
package com.ixvonix.lib;

import android.graphics.Point;
import android.graphics.PointF;

public class GeometryUtils {

    public static int distance(Point p1, Point p2) {
        double distance = Math.sqrt( Math.pow((p2.x - p1.x), 2 ) + Math.pow( (p2.y - p1.y), 2 ) );
        // The cast truncates toward zero, so (0,0) to (1,1) gives 1.414 and returns 1.
        return (int)distance;
    }

    public static float distance(PointF p1, PointF p2) {
        double distance = Math.sqrt( Math.pow((p2.x - p1.x), 2 ) + Math.pow( (p2.y - p1.y), 2 ) );
        return (float)distance;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    public static Point midpoint(Point p1, Point p2) {
        // Integer division truncates toward zero: x values 1 and 2 give 1, while -1 and -2 give
        // -1.
        int midX = (p1.x + p2.x) / 2;
        int midY = (p1.y + p2.y) / 2;

        return new Point(midX, midY);
    }

    public static PointF midpoint(PointF p1, PointF p2) {
        float midX = (p1.x + p2.x) / 2f;
        float midY = (p1.y + p2.y) / 2f;

        return new PointF(midX, midY);
    }

    public static PointF midpoint(float x1, float y1, float x2, float y2) {
        return new PointF((x1 + x2) / 2, (y1 + y2) / 2);
    }

    /**
     * Clamp a float point number between min and max
     *
     * @param v the value to clamp
     * @param min lower bound
     * @param max upper bound
     * @return the clamped value
     */
    public static float clamp( float v, float min, float max ) {
        // If min exceeds max the result is always max; clamp(5, 10, 3) gives max(5,10)=10, then
        // min(10,3)=3.
        return Math.min( Math.max( v, min ), max );
    }

    public static float magnitude(float x, float y, float z) {
        return (float) Math.sqrt( x * x + y * y + z * z );
    }
}
