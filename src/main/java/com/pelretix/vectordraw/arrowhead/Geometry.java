/*
 * Bare mutable holders with public fields and no behaviour: a Point starts at (0, 0) and a
 * Segment's ends start null until they are assigned.
 */
package com.pelretix.vectordraw.arrowhead;

/**
 * Plain point and segment holders for the vector helpers in {@link VectorMath}.
 */
public class Geometry {

    /** A point in the plane. */
    public static class Point {
        public float x, y;
    }

    /** A straight segment from start to end. */
    public static class Segment {
        public Point start, end;
    }
}
