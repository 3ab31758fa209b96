package com.pelretix.vectordraw.arrowhead;

/** Static math utilities for vector operations, interpolation, and geometry calculations. */
public class VectorMath {

    /** Euclidean distance between two points. Uses double precision internally. */
    public static float distance(float x1, float y1, float x2, float y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Euclidean distance between two points, clamped to the given maximum. Avoids sqrt when distance exceeds maxDistance. */
    public static float clampedDistance(float x1, float y1, float x2, float y2, float maxDistance) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double distSquared = dx * dx + dy * dy;
        // Squares are compared to skip the sqrt. For example, dx=3, dy=4 and max 4 gives 25 >= 16,
        // so the result is 4.
        if (distSquared >= maxDistance * maxDistance) {
            return maxDistance;
        }
        return (float) Math.sqrt(distSquared);
    }

    /** Length of a segment (distance from start to end). */
    public static float segmentLength(Geometry.Segment seg) {
        return distance(seg.start.x, seg.start.y, seg.end.x, seg.end.y);
    }

    /** Linear interpolation between a and b. */
    public static float lerp(float a, float b, float t) {
        // This form returns exactly a at t=0 and exactly b at t=1. A t outside [0,1] extrapolates.
        return a * (1.0f - t) + b * t;
    }

    /**
     * Computes the unit direction vector from (x1,y1) to (x2,y2).
     * Writes result into the out array [dx, dy].
     */
    public static void direction(float x1, float y1, float x2, float y2, float[] out) {
        out[0] = x2 - x1;
        out[1] = y2 - y1;
        // A zero-length input leaves out as (0,0).
        normalize(out);
    }

    /**
     * The miter direction for joining two line segments through point p2.
     * Given: p1 --(seg in)--> p2 --(seg out)--> p3
     * Returns the unit bisector of the two segment directions, or the perpendicular of the
     * outgoing direction if the two directions nearly cancel out.
     * Writes result into the out array, which also serves as scratch space.
     */
    public static void miterNormal(Geometry.Point p1, Geometry.Point p2, Geometry.Point p3, float[] out) {
        direction(p1.x, p1.y, p2.x, p2.y, out);
        // The incoming direction is copied out here because the next call overwrites out with the
        // outgoing direction.
        float inX = out[0];
        float inY = out[1];
        direction(p2.x, p2.y, p3.x, p3.y, out);

        // Sum the two directions to get the bisector
        float avgX = inX + out[0];
        float avgY = inY + out[1];
        float lenSq = avgX * avgX + avgY * avgY;

        float nx, ny;
        // Compares the squared length, so the cutoff is a bisector shorter than about 0.032.
        // Opposite unit directions, such as (1,0) and (-1,0), sum to (0,0) and take this branch.
        if (lenSq < 0.001f) {
            // Near-180-degree joint (spike vertex): bisector collapses to zero.
            // Fall back to the outgoing direction's perpendicular.
            nx = -out[1];
            ny = out[0];
        } else {
            float invLen = (float) (1.0 / Math.sqrt(lenSq));
            nx = avgX * invLen;
            ny = avgY * invLen;
        }
        // The result is written only now because out held the outgoing direction until the branch
        // above read it.
        out[0] = nx;
        out[1] = ny;
    }

    /**
     * Direction from point p1 to point p2, as the unit vector.
     * Writes into out [dx, dy].
     */
    public static void directionBetween(Geometry.Point p1, Geometry.Point p2, float[] out) {
        direction(p1.x, p1.y, p2.x, p2.y, out);
    }

    /** Normalizes a vector [x, y] in-place. No-op if length is zero. */
    public static void normalize(float[] v) {
        // Squaring in double keeps large float components from overflowing to infinity.
        double len = Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
        if (len > 0) {
            v[0] = (float)(v[0] / len);
            v[1] = (float)(v[1] / len);
        }
    }

    /** Scales a vector [x, y] in-place to the given length. Returns false if the vector is zero-length. */
    public static boolean scaleToLength(float[] v, float targetLength) {
        double len = Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
        if (len > 0) {
            v[0] = (float)(v[0] / len * targetLength);
            v[1] = (float)(v[1] / len * targetLength);
            return true;
        }
        return false;
    }

    /** Distance from point (px, py) to the line segment (x1,y1)-(x2,y2). */
    public static float distanceToSegment(float px, float py, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lenSq = dx * dx + dy * dy;
        // A zero-length segment is a point. Returning here also avoids dividing by len = 0 below.
        if (lenSq == 0) {
            return distance(px, py, x1, y1);
        }
        float len = (float) Math.sqrt(lenSq);
        float ux = dx / len;
        float uy = dy / len;
        // proj is in the same units as len because ux, uy form a unit vector, so the tests against
        // 0 and len clamp to the endpoints.
        float proj = (px - x1) * ux + (py - y1) * uy;
        if (proj < 0) return distance(px, py, x1, y1);
        if (proj > len) return distance(px, py, x2, y2);
        float closestX = x1 + proj * ux;
        float closestY = y1 + proj * uy;
        float dpx = px - closestX;
        float dpy = py - closestY;
        return (float) Math.sqrt(dpx * dpx + dpy * dpy);
    }

    /**
     * Perpendicular distance from point (px, py) to an offset line segment.
     * Returns maxDistance immediately if the offset line segment has zero length.
     * Early-exits with maxDistance if the perpendicular distance to the infinite line exceeds maxDistance.
     *
     * @param px, py the point to measure from
     * @param x1, y1 start of the base line segment
     * @param x2, y2 end of the base line segment
     * @param maxDistance the distance threshold; used as early-exit bound and zero-length return value
     * @param offset perpendicular distance from the base line to the offset line
     */
    public static float distanceToOffsetSegment(float px, float py,
                                                 float x1, float y1, float x2, float y2,
                                                 float maxDistance, float offset) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len == 0) return maxDistance;
        float ux = dx / len;
        float uy = dy / len;
        // The normal is the direction rotated +90 degrees, and a positive offset shifts the line
        // along it. For example, direction (1,0) gives normal (0,1), and offset 2 moves start
        // (0,0) to (0,2).
        float nx = -uy;
        float ny = ux;
        float ox1 = x1 + nx * offset;
        float oy1 = y1 + ny * offset;

        float relX = px - ox1;
        float relY = py - oy1;
        // The distance to the infinite offset line is a lower bound on the distance to the
        // segment. Once it reaches maxDistance, neither endpoint can be closer, so the endpoint
        // checks are skipped.
        float perpDist = Math.abs(nx * relX + ny * relY);
        if (perpDist >= maxDistance) return maxDistance;

        // This is the projection onto the line direction, measured from the offset start. Values
        // outside [0, len] mean the nearest point is an offset endpoint, not the perpendicular
        // foot.
        float along = ux * relX + uy * relY;
        if (along < 0) return clampedDistance(ox1, oy1, px, py, maxDistance);
        if (along > len) return clampedDistance(x2 + nx * offset, y2 + ny * offset, px, py, maxDistance);
        return perpDist;
    }

    /**
     * Inverse linear interpolation: given a value between a and b, return the parameter t such that
     * lerp(a, b, t) == value, clamped to [0, 1].
     */
    public static float inverseLerp(float a, float b, float value) {
        float t = (value - a) / (b - a);
        return Math.max(0f, Math.min(1f, t));
    }
}
