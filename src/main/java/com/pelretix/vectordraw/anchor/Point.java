package com.pelretix.vectordraw.anchor;

import android.os.Bundle;

/**
 * A point is like an {@link Offset}, but is always an *absolute*
 * location on the current canvas. Additionally, points can be
 * saved to bundles.
 */
public class Point extends Offset {

    public Point() {
        super();
    }

    public Point(final float x, final float y) {
        super(x, y);
    }

    /**
     * A missing X or Y gives null. Because NaN is the marker, a point saved with a NaN coordinate
     * cannot be restored.
     */
    public static Point restore(String prefix, Bundle bundle) {
        final float x = bundle.getFloat(prefix + ".X", Float.NaN);
        final float y = bundle.getFloat(prefix + ".Y", Float.NaN);
        if (Float.isNaN(x) || Float.isNaN(y)) {
            return null;
        }
        return new Point(x, y);
    }

    /**
     * Uses the same ".X" and ".Y" suffixes that restore reads.
     */
    public void save(String prefix, Bundle b) {
        b.putFloat(prefix + ".X", first);
        b.putFloat(prefix + ".Y", second);
    }
}
