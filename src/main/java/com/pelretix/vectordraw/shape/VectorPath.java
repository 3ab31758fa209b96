/*
 * Stores a path as three parallel arrays, holding a verb code plus an x and a y per entry,
 * together with a bounding box and a fill type, and converts it to an Android Path or a LinePath.
 * A curve takes consecutive entries: a quad start plus one verb-4 entry, or a cubic start plus
 * two, and close entries carry NaN coordinates. Paths are built by reset followed by moveTo,
 * lineTo, cubicTo, addOval and close, or read from a stream, and are then reshaped in place by the
 * rotate, fit and normalize methods. Two static one-slot pools, guarded by a single lock, each
 * hand out and take back a spare instance.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.BezierMath;
import com.pelretix.vectordraw.arrowhead.LinePath;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class VectorPath {
    /**
     * Each slot holds at most one spare instance.
     */
    private static VectorPath recycledFirst;
    private static VectorPath recycledSecond;
    private static final Object poolLock = new Object();
    // Verb codes: 0 move, 1 line, 2 quad start, 3 cubic start, 4 further control/end point, 5 close
    private int[] p;
    private double[] x;
    private double[] y;
    /**
     * Count of used entries; the arrays may be longer, and only indices below n are read.
     */
    private int n = 0;
    private Path.FillType fillType = Path.FillType.WINDING;

    // Bounds of the points
    private double minX = Double.POSITIVE_INFINITY;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double minY = Double.POSITIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;

    /**
     * Created lazily by getExtras; copyFrom does not copy it and read leaves it null.
     */
    SmoothPath extras = null;

    public SmoothPath getExtras() {
        if (this.extras == null) {
            this.extras = new SmoothPath();
        }
        return extras;
    }

    public int size() {
        return n;
    }

    public int getVerb(int i) {
        return p[i];
    }

    public double getX(int i) {
        return this.x[i];
    }

    public Path.FillType getFillType() {
        return fillType;
    }

    public double getY(int i) {
        return this.y[i];
    }

    // firstPath
    public static VectorPath obtainFirst() {
        synchronized (poolLock) {
            // Empties the slot so two callers never get the same instance. A recycled path keeps
            // its old entries, bounds and fill type, because nothing here clears them.
            VectorPath path = recycledFirst;
            if (path == null) {
                path = new VectorPath();
            } else {
                recycledFirst = null;
            }
            return path;
        }
    }

    public VectorPath() {
        // Starting capacity 16; addPoint doubles it as needed.
        p = new int[16];
        x = new double[16];
        y = new double[16];
        n = 0;
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
    }

    // secondPath
    public static VectorPath obtainSecond() {
        synchronized (poolLock) {
            VectorPath path = recycledSecond;
            if (path == null) {
                path = new VectorPath();
            } else {
                recycledSecond = null;
            }
            return path;
        }
    }

    public static void releaseFirst(VectorPath path) {
        synchronized (poolLock) {
            // Releasing while the slot is already full drops the path instead of replacing the
            // spare.
            if (recycledFirst == null) recycledFirst = path;
        }
    }

    public static VectorPath read(DataInputStream in) throws IOException {
        // Stream layout: count, then minX, maxX, minY, maxY, then count verbs, then count x
        // values, then count y values. The fill type is not stored, so the result keeps WINDING.
        int sn = in.readInt();
        if (sn < 0) {
            throw new IOException("Invalid point count: " + sn);
        }
        double sminX = in.readDouble();
        double smaxX = in.readDouble();
        double sminY = in.readDouble();
        double smaxY = in.readDouble();
        // Grow while reading so the allocation follows the data actually present
        int[] sp = new int[Math.min(sn, 1024)];
        for (int i = 0; i < sn; i++) {
            if (i == sp.length) {
                sp = Arrays.copyOf(sp, (int) Math.min((long) sn, (long) sp.length * 2));
            }
            sp[i] = in.readInt();
        }
        double[] sx = new double[sn];
        double[] sy = new double[sn];
        for (int i = 0; i < sn; i++) sx[i] = in.readDouble();
        for (int i = 0; i < sn; i++) sy[i] = in.readDouble();
        // Runs after every value has been read, so a path rejected here still consumes its whole
        // record from the stream.
        checkVerbs(sp, sn);
        return new VectorPath(sn, sminX, smaxX, sminY, smaxY, sp, sx, sy);
    }

    /**
     * Checks only that each quad or cubic start has room for its trailing entries. For example,
     * verbs [0,3,4,4] with count 4 pass (i goes 0, 1, 4), while [0,3,4] with count 3 throws at
     * index 1 because 1 + 3 > 3.
     */
    private static void checkVerbs(int[] verbs, int count) throws IOException {
        for (int i = 0; i < count; ) {
            int step = verbs[i] == 2 ? 2 : (verbs[i] == 3 ? 3 : 1);
            if (i + step > count) {
                throw new IOException("Incomplete curve segment at index " + i);
            }
            i += step;
        }
    }

    public static void releaseSecond(VectorPath path) {
        synchronized (poolLock) {
            if (recycledSecond == null) recycledSecond = path;
        }
    }

    /**
     * Keeps the given arrays themselves as storage; p, x and y must each be at least n long.
     */
    public VectorPath(
            int n, double minX, double maxX, double minY, double maxY,
            int[] p, double[] x, double[] y
    ) {
        this.n = n;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.p = p;
        this.x = x;
        this.y = y;
    }

    /**
     * Clears entries by setting n to 0 without shrinking the arrays, and sets the bounds to the
     * given box rather than computing them from points.
     */
    public void reset(Path.FillType fillType, double left, double right, double top, double bottom) {
        this.fillType = fillType;
        n = 0;
        minX = left;
        maxX = right;
        minY = top;
        maxY = bottom;
    }

    // Resets with square bounds of the given size centred on the origin
    public void resetSquare(Path.FillType fillType, double size) {
        double half = size * 0.5;
        reset(fillType, -half, half, -half, half);
    }

    // Resets with bounds symmetric around the origin
    public void resetSymmetric(Path.FillType fillType, double halfWidth, double halfHeight) {
        reset(fillType, -halfWidth, halfWidth, -halfHeight, halfHeight);
    }

    public void moveTo(double x, double y) {
        addPoint(0, x, y);
    }

    /**
     * Recomputes the bounds from the entries, replacing any box set by reset. Curves add their end
     * point plus any interior extremum points, not their control points.
     */
    public void updateBounds() {
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;

        // Starting pen position used when the first entry is a curve rather than a move.
        double lastX = x[0];
        double lastY = y[0];

        for (int i = 0; i < n; ) {
            int v = p[i];
            if (v == 0) {
                lastX = x[i];
                lastY = y[i];
                includePoint(lastX, lastY);
                i++;
            } else if (v == 1) {
                lastX = x[i];
                lastY = y[i];
                includePoint(lastX, lastY);
                i++;
            } else if (v == 2) {
                double cx = x[i], cy = y[i];
                double ex = x[i + 1], ey = y[i + 1];
                i += 2;

                // End point
                includePoint(ex, ey);

                // Internal extrema in x
                float ax = (float) lastX, ay = (float) lastY;
                float bx = (float) cx, by = (float) cy;
                float cxv = (float) ex, cyv = (float) ey;

                float tx = BezierMath.quadraticExtremumT(ax, bx, cxv);
                if (tx > 0 && tx < 1) {
                    double xt = BezierMath.quadPoint(tx, ax, bx, cxv);
                    double yt = BezierMath.quadPoint(tx, ay, by, cyv);
                    includePoint(xt, yt);
                }

                // Internal extrema in y
                float ty = BezierMath.quadraticExtremumT(ay, by, cyv);
                if (ty > 0 && ty < 1) {
                    double xt = BezierMath.quadPoint(ty, ax, bx, cxv);
                    double yt = BezierMath.quadPoint(ty, ay, by, cyv);
                    includePoint(xt, yt);
                }

                lastX = ex;
                lastY = ey;
            } else if (v == 3) {
                double c1x = x[i], c1y = y[i];
                double c2x = x[i + 1], c2y = y[i + 1];
                double ex = x[i + 2], ey = y[i + 2];
                i += 3;

                includePoint(ex, ey);

                float ax = (float) lastX, ay = (float) lastY;
                float bx = (float) c1x, by = (float) c1y;
                float cxv = (float) c2x, cyv = (float) c2y;
                float dx = (float) ex, dy = (float) ey;

                // Holds up to two parameters per axis from cubicRoots; only parameters inside 0..1
                // are turned into points on the curve.
                float[] roots = new float[2];
                int nx = BezierMath.cubicRoots(ax, bx, cxv, dx, roots);
                for (int j = 0; j < nx && j < roots.length; j++) {
                    float t = roots[j];
                    if (t > 0 && t < 1) {
                        double xt = BezierMath.cubicPoint(t, ax, bx, cxv, dx);
                        double yt = BezierMath.cubicPoint(t, ay, by, cyv, dy);
                        includePoint(xt, yt);
                    }
                }

                int ny = BezierMath.cubicRoots(ay, by, cyv, dy, roots);
                for (int j = 0; j < ny && j < roots.length; j++) {
                    float t = roots[j];
                    if (t > 0 && t < 1) {
                        double xt = BezierMath.cubicPoint(t, ax, bx, cxv, dx);
                        double yt = BezierMath.cubicPoint(t, ay, by, cyv, dy);
                        includePoint(xt, yt);
                    }
                }

                lastX = ex;
                lastY = ey;
            } else {
                i++;
            }
        }
    }

    /**
     * Does not touch the bounds; call updateBounds or includePoint to keep them current.
     */
    public void addPoint(int type, double xVal, double yVal) {
        growIfNeeded(1);
        p[n] = type;
        x[n] = xVal;
        y[n] = yVal;
        n++;
    }

    /**
     * Grows to exactly minCapacity and never shrinks; entries below n are kept.
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > p.length) {
            int newCapacity = minCapacity;
            p = Arrays.copyOf(p, newCapacity);
            x = Arrays.copyOf(x, newCapacity);
            y = Arrays.copyOf(y, newCapacity);
        }
    }

    /**
     * Doubles all three arrays together so that their indices stay aligned, e.g. the 17th point
     * grows them from 16 to 32.
     */
    public void growIfNeeded(int additional) {
        if (n + additional > p.length) {
            p = Arrays.copyOf(p, p.length * 2);
            x = Arrays.copyOf(x, x.length * 2);
            y = Arrays.copyOf(y, y.length * 2);
        }
    }

    /**
     * Appends src's entries rotated about the origin, keeping each verb so curve groups stay
     * intact; the bounds of this path are not updated.
     */
    public void appendRotated(VectorPath src, double rotationDegrees) {
        // Prepare rotation
        double radians = Math.toRadians(rotationDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);

        for (int i = 0; i < src.n; i++) {
            int verb = src.p[i];

            if (verb == 5) {
                addPoint(5, Double.NaN, Double.NaN);
            } else {

                double dx = src.x[i];
                double dy = src.y[i];

                // Standard 2D rotation: at 90 degrees, (1, 0) becomes about (0, 1), since cos
                // comes out as a tiny nonzero value instead of exactly 0.
                double rx = dx * cos - dy * sin;
                double ry = dx * sin + dy * cos;

                this.addPoint(verb, rx, ry);
            }
        }
    }

    // Rotates all points (except close markers) around the origin, then offsets them
    public void rotateAndTranslate(double degrees, double offsetX, double offsetY) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        for (int i = 0; i < n; i++) {
            // Skipping close entries leaves their NaN coordinates as they are; the bounds are not
            // rotated or moved.
            if (p[i] != 5) {
                double px = x[i];
                double py = y[i];
                x[i] = px * cos - py * sin + offsetX;
                y[i] = px * sin + py * cos + offsetY;
            }
        }
    }

    // Scales the points so the bounds span width by height, then offsets them
    public void fitTo(double offsetX, double offsetY, double width, double height) {
        // Scales about the origin, not about minX, so the result spans width only measured from
        // offset plus the scaled bounds. For example, bounds -1..1 with width 10 and offsetX 5
        // give sx 5, and x -1 maps to 0 while x 1 maps to 10.
        double sx = width / (maxX - minX);
        double sy = height / (maxY - minY);
        for (int i = 0; i < n; i++) {
            x[i] *= sx;
            x[i] += offsetX;
            y[i] *= sy;
            y[i] += offsetY;
        }
        minX = minX * sx + offsetX;
        maxX = maxX * sx + offsetX;
        minY = minY * sy + offsetY;
        maxY = maxY * sy + offsetY;
    }

    public void includePoint(double ix, double iy) {
        minX = Math.min(minX, ix);
        maxX = Math.max(maxX, ix);
        minY = Math.min(minY, iy);
        maxY = Math.max(maxY, iy);
    }

    public void lineTo(double x, double y) {
        addPoint(1, x, y);
    }

    // Centres the path on the origin and scales it to the given width and height
    public void normalizeTo(double width, double height) {
        // Translates first, then scales. For example, x bounds 2..6 with width 2 give cx -4 and sx
        // 0.5, so 2 maps to -1 and 6 maps to 1.
        double cx = -(minX + maxX) * .5;
        double cy = -(minY + maxY) * .5;
        double sx = width / (maxX - minX);
        double sy = height / (maxY - minY);

        for (int i = 0; i < n; i++) {
            x[i] += cx;
            x[i] *= sx;
            y[i] += cy;
            y[i] *= sy;
        }
        minX += cx;
        minX *= sx;
        maxX += cx;
        maxX *= sx;
        minY += cy;
        minY *= sy;
        maxY += cy;
        maxY *= sy;
    }

    // Centres and shrinks each axis that exceeds maxSize; bounds become a maxSize square around the origin
    public void fitWithin(float maxSizef) {

        double maxSize = maxSizef;
        // For example, x bounds 0..20 with maxSize 10 give cx -10 and sx 0.5, mapping 0 to -5 and
        // 20 to 5. An axis within maxSize is neither moved nor scaled.
        if (Math.abs(maxX - minX) > maxSize) {
            double cx = -(minX + maxX) * .5;
            double sx = maxSize / (maxX - minX);

            for (int i = 0; i < n; i++) {
                x[i] += cx;
                x[i] *= sx;
            }
        }
        if (Math.abs(maxY - minY) > maxSize) {
            double cy = -(minY + maxY) * .5;
            double sy = maxSize / (maxY - minY);

            for (int i = 0; i < n; i++) {
                y[i] += cy;
                y[i] *= sy;
            }
        }
        double half = maxSizef * .5f;
        minX = -half;
        maxX = half;
        minY = -half;
        maxY = half;
    }

    /**
     * Appends to the given Path without resetting it, so a reused Path must be cleared by the
     * caller first.
     */
    public void toAndroidPath(Path path) {
        path.setFillType(fillType);

        for (int i = 0; i < n; ) {
            int v = p[i];

            switch (v) {
                case 0:
                    path.moveTo((float) x[i], (float) y[i]);
                    i++;
                    break;

                case 1:
                    path.lineTo((float) x[i], (float) y[i]);
                    i++;
                    break;

                case 2:
                    // Consumes the verb-4 entry after the quad start as its end point; the cubic
                    // case consumes two.
                    path.quadTo((float) x[i], (float) y[i], (float) x[i + 1], (float) y[i + 1]);
                    i += 2;
                    break;

                case 3:
                    path.cubicTo((float) x[i], (float) y[i],
                            (float) x[i + 1], (float) y[i + 1],
                            (float) x[i + 2], (float) y[i + 2]);
                    i += 3;
                    break;

                case 5:
                    path.close();
                    i++;
                    break;

                default:
                    i++;
                    break;
            }
        }
    }

    /**
     * NaN marks the entry as carrying no position; every method that transforms or measures points
     * skips verb 5 or, as with scaling, leaves the NaN unchanged.
     */
    public void close(){
        addPoint(5, Double.NaN, Double.NaN);
    }

    public void cubicTo(double c1x, double c1y, double c2x, double c2y, double ex, double ey) {
        // Stored as three entries, the first control point under verb 3 and the second control
        // point and end under verb 4, which is the layout checkVerbs, updateBounds and
        // toAndroidPath expect.
        addPoint(3, c1x, c1y);
        addPoint(4, c2x, c2y);
        addPoint(4, ex, ey);
    }

    // Appends an ellipse approximated by four cubic segments
    public void addOval(double cx, double cy, double rx, double ry) {
        // Fraction of each radius used as the control-handle length. The ellipse takes 14 entries
        // (a move, four cubics of three entries each, and a close) and starts at the point (cx +
        // rx, cy); the bounds are not updated.
        final double KAPPA = 0.5519150495529175;
        double kx = rx * KAPPA;
        double ky = ry * KAPPA;

        double x0 = cx + rx, y0 = cy;
        moveTo(x0, y0);
        cubicTo(x0, cy - ky, cx + kx, cy - ry, cx, cy - ry);
        cubicTo(cx - kx, cy - ry, cx - rx, cy - ky, cx - rx, cy);
        cubicTo(cx - rx, cy + ky, cx - kx, cy + ry, cx, cy + ry);
        cubicTo(cx + kx, cy + ry, cx + rx, cy + ky, cx + rx, cy);
        close();
    }

    public void copyFrom(VectorPath other){
        // Grows to the other path's capacity so its n entries fit. Bounds and fill type are copied
        // too, while extras are left as they were.
        ensureCapacity(other.p.length);
        n = other.n;
        for (int i=0;i<n;++i){
            p[i] = other.p[i];
            x[i] = other.x[i];
            y[i] = other.y[i];
        }
        minX = other.minX;
        maxX = other.maxX;
        minY = other.minY;
        maxY = other.maxY;
        fillType = other.fillType;
    }

    public LinePath toShapeGeometry() {
        int startIdx;
        LinePath result = null;
        // Expects at least two entries, a move first and a close last; a shorter path yields null.
        if (n < 2) return null;
        App.check(p[0] == 0);
        App.check(p[n-1] == 5);

        // The first segment sets both the LinePath constructor and where the loop resumes: after a
        // line at index 2, after a quad at 3, after a cubic at 4.
        switch (p[1]) {
            case 1:
                startIdx = 2;
                result = new LinePath((float) x[0], (float) y[0], (float) x[1], (float) y[1]);
                break;
            case 2:
                startIdx = 3;
                result = new LinePath((float) x[0], (float) y[0], (float) x[1], (float) y[1], (float) x[2], (float) y[2]);
                break;
            case 3:
                startIdx = 4;
                result = new LinePath((float) x[0], (float) y[0], (float) x[1], (float) y[1], (float) x[2], (float) y[2], (float) x[3], (float) y[3]);
                break;
            default:{
                // A first segment that is not a line or curve leaves result null, so the method
                // returns null.
                startIdx = 2;
                break;
            }
        }
        if (result == null) return null;

        result.setFillType(this.getFillType());

        // Later move and close entries add nothing to result, and closeLoopShared runs once after
        // all segments have been added.
        for (int i = startIdx; i < n; ) {
            int v = p[i];
            switch (v) {
                case 0:
                    i++;
                    break;

                case 1:
                    result.lineTo((float) x[i], (float) y[i]);
                    i++;
                    break;

                case 2:
                    result.quadLineTo((float) x[i], (float) y[i], (float) x[i + 1], (float) y[i + 1]);
                    i += 2;
                    break;

                case 3:
                    result.cubicTo(
                            (float) x[i], (float) y[i],
                            (float) x[i + 1], (float) y[i + 1],
                            (float) x[i + 2], (float) y[i + 2]
                    );
                    i += 3;
                    break;

                case 5:
                    i++;
                    break;

                default:
                    i++;
                    break; // unknown verb = skip
            }
        }
        result.closeLoopShared();
        return result;
    }
}
