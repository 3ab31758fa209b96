/*
 * Builds a smooth closed outline through a list of points. addPoint appends to parallel arrays
 * that share one index and the size count. computeTangents finds, for each point, the difference
 * between its two neighbours, a unit tangent and the corner angle. drawTo turns each edge into a
 * cubic Bezier whose control points blend between the neighbour-difference point and the tangent
 * point by corner angle, then closes and normalizes the path. clear resets the count but keeps the
 * arrays.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import java.util.Arrays;

public class SmoothPath {
    /**
     * drawTo multiplies the edge length by this to get how far a control point sits along the
     * tangent.
     */
    public static final double KAPPA = (float) (0.551915024494 / Math.sqrt(2.0));

    /**
     * All seven arrays start at 16 entries and are doubled together in ensureCapacity.
     */
    private double[] xs = new double[16];
    private double[] ys = new double[16];
    private double[] tangentX = new double[16];
    private double[] tangentY = new double[16];
    private double[] deltaX = new double[16];
    private double[] deltaY = new double[16];
    private double[] angles = new double[16];
    private int size = 0;

    /**
     * p of 0 gives t1 and p of 1 gives t2.
     */
    public static double lerp(double t1, double t2, double p) {
        return t1 * (1.0f - p) + t2 * p;
    }

    /**
     * Clamped to 0..1. For example, min 45, max 90 and value 67.5 give 0.5.
     */
    public static double inverseLerp(double min, double max, double value) {
        return Math.max(0.0f, Math.min(1.0f, (value - min) / (max - min)));
    }

    public void addPoint(double x, double y) {
        ensureCapacity(1);
        xs[size] = x;
        ys[size] = y;
        size++;
    }

    /**
     * Treats the points as a closed loop: point 0's neighbours are the last point and point 1.
     */
    public void computeTangents() {

        for (int i = 0; i < size; i++) {
            // Java's % keeps the dividend's sign, so for i 0, (-1) % size is -1, and adding size
            // gives the last index.
            int ip = (i - 1) % size;
            if (ip < 0)
                ip += size;

            int in = (i + 1) % size;
            double x1 = xs[ip];
            double y1 = ys[ip];
            double x2 = xs[i];
            double y2 = ys[i];
            double x3 = xs[in];
            double y3 = ys[in];

            double dx = x3 - x1;
            double dy = y3 - y1;

            // difference between the neighbouring points
            deltaX[i] = dx;
            deltaY[i] = dy;

            // left side
            double nx = x2 - x1;
            double ny = y2 - y1;
            double nl = nx * nx + ny * ny;
            // The guard skips normalizing when two points coincide, leaving a zero vector.
            if (nl > 0) {
                double ninv = (float) (1.0 / Math.sqrt(nl));
                nx *= ninv;
                ny *= ninv;
            }

            // right side
            dx = x3 - x2;
            dy = y3 - y2;
            double dl = dx * dx + dy * dy;
            double dinv = 0;
            if (dl > 0) {
                dinv = (float) (1.0 / Math.sqrt(dl));
                dx *= dinv;
                dy *= dinv;
            }

            // angle between
            double a = Math.acos(Math.min(1.0f, Math.max(-1.0f, nx * -dx + ny * -dy)));
            angles[i] = Math.toDegrees(a);

            // The sum of the incoming and outgoing unit directions bisects the corner. For a
            // straight run, (1,0) plus (1,0) normalizes to (1,0).
            double tx = nx + dx;
            double ty = ny + dy;
            double tl = tx * tx + ty * ty;
            // When the path doubles back, the two directions cancel, so the perpendicular of the
            // outgoing direction is used instead.
            if (tl < 0.001f) {
                tx = -dy;
                ty = dx;
            } else {
                double tinv = 1.0f / Math.sqrt(tl);
                tx = tx * tinv;
                ty = ty * tinv;
            }

            tangentX[i] = tx;
            tangentY[i] = ty;
        }
    }

    public void clear() {
        size = 0;
    }

    /**
     * Grows by a single doubling, which is enough for the one slot addPoint asks for.
     */
    public void ensureCapacity(int length) {
        length += size;
        if (length > xs.length) {
            xs = Arrays.copyOf(xs, xs.length * 2);
            ys = Arrays.copyOf(ys, ys.length * 2);
            tangentX = Arrays.copyOf(tangentX, tangentX.length * 2);
            tangentY = Arrays.copyOf(tangentY, tangentY.length * 2);
            deltaX = Arrays.copyOf(deltaX, deltaX.length * 2);
            deltaY = Arrays.copyOf(deltaY, deltaY.length * 2);
            angles = Arrays.copyOf(angles, angles.length * 2);
        }
    }

    /**
     * The size parameter is the output square and hides the field, so the loop uses this.size for
     * the point count.
     */
    public boolean drawTo(VectorPath vectorPath, double size) {
        computeTangents();

        vectorPath.resetSquare(Path.FillType.WINDING, size);
        // Corners of 45 degrees or sharper use the neighbour-difference control point, and corners
        // of 90 degrees or wider use the tangent point. In between they blend; for example, 67.5
        // degrees gives half of each.
        final double p1Min = 45.0f;
        final double p1Max = 90.0f;
        final double tangentFactor = 0.24999999254941963;

        double vx = xs[0];
        double vy = ys[0];
        vectorPath.moveTo(vx, vy);
        // Edge i runs to point i+1, and the last edge wraps back to point 0.
        for (int i = 0; i < this.size; i++) {
            double x1 = xs[i];
            double y1 = ys[i];

            int ix = (i + 1) % this.size;
            double x2 = xs[ix];
            double y2 = ys[ix];

            double dx = x2 - x1;
            double dy = y2 - y1;
            double len = Math.sqrt(dx * dx + dy * dy);
            double offset = len * KAPPA;
            double angle = angles[i];
            double p1 = inverseLerp(p1Min, p1Max, angle);

            double ax = x1 + deltaX[i] * tangentFactor;
            double ay = y1 + deltaY[i] * tangentFactor;
            double bx = x1 + tangentX[i] * offset;
            double by = y1 + tangentY[i] * offset;

            double cx = lerp(ax, bx, p1);
            double cy = lerp(ay, by, p1);

            double p2 = inverseLerp(p1Min, p1Max, angles[ix]);
            // The end control point mirrors the start one by subtracting, so the curve arrives
            // along the end point's tangent.
            ax = x2 - deltaX[ix] * tangentFactor;
            ay = y2 - deltaY[ix] * tangentFactor;
            bx = x2 - tangentX[ix] * offset;
            by = y2 - tangentY[ix] * offset;
            double cx2 = lerp(ax, bx, p2);
            double cy2 = lerp(ay, by, p2);

            vectorPath.cubicTo(cx, cy, cx2, cy2, x2, y2);
        }

        vectorPath.close();
        vectorPath.updateBounds();
        // After the bounds are updated, the path is scaled to a size-by-size square; the method
        // always returns true.
        vectorPath.normalizeTo(size, size);
        return true;
    }
}
