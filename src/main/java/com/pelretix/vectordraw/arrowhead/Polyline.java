/*
 * Stores up to 200 points of a traced stroke and marks which ones survive simplification. simplify
 * and simplifyPrefix set the ends as kept and run a recursive farthest-point split over the range.
 * Reading goes through the single shared Cursor, which visits only kept points and can skip a
 * number of them first. PointArray copies those kept points into an interleaved coordinate array.
 * Points are appended through add or addSpaced and discarded from either end. A closed polyline
 * skips one extra kept point when read.
 */
package com.pelretix.vectordraw.arrowhead;

public class Polyline {
    /**
     * Fixed capacity; add and addSpaced stop storing once 200 points are held.
     */
    public final float[] xs = new float[200];
    public final float[] ys = new float[200];
    /**
     * Only points flagged here are visited by the cursor, and add and addSpaced store each new
     * point unflagged.
     */
    final boolean[] keep = new boolean[200];
    private int count = 0;
    private boolean closed = false;
    /**
     * One cursor is reused by every read, so starting a new read resets any read in progress.
     */
    public final Cursor cursor = new Cursor();

    // Recursively marks the farthest point of the range as kept while it lies
    // more than maxLength away from the segment joining the range ends.
    public static void simplifyRange(int i, int max, float maxLength, float[] xs, float[] ys, boolean[] keep) {
        // Stays 0 when the range has no interior point, and then dist stays 0, so no split happens
        // for a non-negative maxLength.
        int separator = 0;
        float dist = 0.0f;
        int j = i + 1;
        int last = max - 1;
        while (j < last) {
            float d = VectorMath.distanceToSegment(xs[j], ys[j], xs[i], ys[i], xs[last], ys[last]);
            if (d > dist) {
                dist = d;
                separator = j;
            }
            j++;
        }
        // Example: (0,0), (1,2), (2,0) with maxLength 1; the middle point lies 2 from the chord,
        // so it is kept and both halves have no interior points left.
        if (dist > maxLength) {
            keep[separator] = true;
            simplifyRange(i, separator + 1, maxLength, xs, ys, keep);
            simplifyRange(separator, max, maxLength, xs, ys, keep);
        }
    }

    /**
     * Clears every interior flag first so marks from an earlier run do not survive; returns false
     * for fewer than two points.
     */
    public boolean simplify(float maxLength) {
        if (this.count < 2) {
            return false;
        }
        boolean[] r = this.keep;
        r[0] = true;
        for (int i = 1; i < this.count - 1; i++) {
            r[i] = false;
        }
        r[this.count - 1] = true;
        simplifyRange(0, this.count, maxLength, this.xs, this.ys, r);
        return true;
    }

    public boolean simplifyPrefix(int count, float maxLength) {
        int c = count > this.count ? this.count : count;
        // The check uses the full size and also rejects a clamped c below 1, so r[c - 1] stays
        // within the buffer.
        if (this.count < 2 || c < 1) {
            return false;
        }
        boolean[] r = this.keep;
        r[0] = true;
        for (int i = 1; i < c - 1; i++) {
            r[i] = false;
        }
        r[c - 1] = true;
        simplifyRange(0, c, maxLength, this.xs, this.ys, r);
        return true;
    }

    public void clear() {
        this.count = 0;
        this.closed = false;
    }

    /**
     * Keeps only the first stored point; the coordinates past it are overwritten by later adds.
     */
    public void resetToFirst() {
        this.count = 1;
    }

    public int size() {
        return this.count;
    }

    public Cursor iterator() {
        return cursor(0, this.count);
    }

    /** Drops the last stored point, such as a hover preview that the release point replaces. */
    public void removeLast() {
        if (count > 0)
            count--;
    }

    public class Cursor {
        /**
         * end bounds the scan, i is the current index, maxCount is how many kept points to skip
         * and count is how many have been skipped so far.
         */
        public int end = 0, i = -1, maxCount = 0, count = 0;

        public float x() {
            return xs[i];
        }

        public float y() {
            return ys[i];
        }

        // Moves to the next kept point; the first maxCount kept points are skipped.
        public boolean next() {
            // Example: flags T F T T with maxCount 1 and end 4; the calls stop at indices 2, then
            // 3, then return false at 4.
            int next = i + 1;
            while (next < end && next < keep.length) {
                if (keep[next]) {
                    if (count == maxCount) {
                        break;
                    }
                    ++count;
                }
                ++next;
            }
            i = next;
            return (next < end);
        }

        /**
         * Clamping to the stored count keeps reads away from stale entries past the last point.
         */
        public void setEnd(int end) {
            this.end = end;
            if (this.end > Polyline.this.count) {
                this.end = Polyline.this.count;
            }
            i = -1;
            this.count = 0;
        }

        /**
         * Restarts the scan with the same end and skip count.
         */
        public void rewind() {
            setEnd(this.end);
        }
    }

    public static class PointArray {
        public final int size;
        public final float[] coords;

        /**
         * Counts kept points in a first pass, then rewinds and copies them, so coords holds x and
         * y in alternation; with no kept point coords is null.
         */
        PointArray(Cursor c) {
            int n = 0;
            while (c.next())
                n++;
            size = n;
            if (size == 0)
                coords = null;
            else {
                coords = new float[size * 2];
                c.rewind();
                int i = 0;
                while (c.next()) {
                    coords[i++] = c.x();
                    coords[i++] = c.y();
                }
            }
        }
    }

    public Cursor cursor(int start, int end) {
        // A closed polyline skips one more kept point than the start asks for.
        cursor.maxCount = start + (closed ? 1 : 0);
        cursor.setEnd(end);
        return cursor;
    }

    public PointArray points() {
        return points(0);
    }

    public PointArray points(int first) {
        return new PointArray(cursor(first, count));
    }

    public PointArray points(int first, int end) {
        return new PointArray(cursor(first, end));
    }

    /**
     * Returns false both for an exact repeat of the last point and when the buffer is full.
     */
    public boolean add(float x, float y) {
        if (count > 0 && xs[count - 1] == x && ys[count - 1] == y)
            return false;
        if (count < xs.length) {
            xs[count] = x;
            ys[count] = y;
            keep[count] = false;
            count++;
            return true;
        }
        return false;
    }

    /**
     * Stores the point only when it lies closer than minLength to (lastX, lastY); an exact repeat
     * of the last point reports true without storing.
     */
    public boolean addSpaced(float x, float y, float minLength, float lastX,
            float lastY) {
        float dx = lastX - x, dy = lastY - y;
        if ((float) Math.sqrt(dx * dx + dy * dy) < minLength) {
            if (count > 0 && xs[count - 1] == x && ys[count - 1] == y)
                return true;
            if (count < xs.length) {
                xs[count] = x;
                ys[count] = y;
                keep[count] = false;
                count++;
                return true;
            }
        }
        return false;
    }

    /**
     * Offers a copy of the first point under the same distance rule; returns false when nothing is
     * stored.
     */
    public boolean addSpacedFromStart(float minLength, float lastX, float lastY) {
        return count > 0 ? addSpaced(xs[0], ys[0], minLength, lastX, lastY)
                : false;
    }

    /**
     * Example: with 5 points, removing 2 moves indices 2, 3 and 4 down to 0, 1 and 2 and leaves 3
     * points. Only a partial removal clears the closed flag.
     */
    public void removeFirst(int count) {
        if (count > this.count)
            count = this.count;
        if (count == this.count)
            this.count = 0;
        else {
            int offset = this.count - count;
            for (int i = 0; i < offset; i++) {
                xs[i] = xs[count];
                ys[i] = ys[count];
                keep[i] = keep[count];
                count++;
            }
            this.count = offset;
            closed = false;
        }
    }

    /**
     * Affects only reading; the stored points are not changed.
     */
    public void close() {
        closed = true;
    }
}
