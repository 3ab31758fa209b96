/*
 * Two axes whose methods read the min, centre or max coordinate of an Extent along that axis;
 * index is the array slot Anchor uses.
 */
package com.pelretix.vectordraw.anchor2;

import com.pelretix.vectordraw.bounds.Extent;

public enum Axis {
    X(0),
    Y(1);

    public int index;

    private Axis(int index) {
        this.index = index;
    }

    public double min(Extent i) {
        switch (this) {
            case X:
                return i.getMinX();
            case Y:
                return i.getMinY();
        }
        // Reached by no constant, since each switch covers both X and Y.
        return 0;
    }

    public double mid(Extent i) {
        switch (this) {
            case X:
                return i.getCenterX();
            case Y:
                return i.getCenterY();
        }
        return 0;
    }

    public double max(Extent i) {
        switch (this) {
            case X:
                return i.getMaxX();
            case Y:
                return i.getMaxY();
        }
        return 0;
    }

    /**
     * Gives the point that lies the given fraction of the way from min to max; for min 10, max 30
     * and fraction 0.25 it gives 10 + 0.25 * 20 = 15.
     */
    public double interpolate(Extent extent, double fraction) {
        double min = min(extent);
        double max = max(extent);
        return min + (fraction * (max - min));
    }
}
