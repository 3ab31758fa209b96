/*
 * Grows a union box over every Extent passed to include, widening min and max per axis, and
 * reports that box and its midpoint through the Extent getters.
 */
package com.pelretix.vectordraw.bounds;

/**
 * Tracks the total bounds of the list of items added.
 */
public class BoundsTracker implements Extent {
    /**
     * Starts inverted so the first include sets all four edges; before any include, each center is
     * 0 and each max lies below its min.
     */
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;

    @Override
    public double getCenterX() {
        return (minX + maxX) * 0.5;
    }

    @Override
    public double getMaxY() {
        return maxY;
    }

    @Override
    public double getMinY() {
        return minY;
    }

    @Override
    public double getCenterY() {
        return (minY + maxY) * 0.5;
    }

    @Override
    public double getMaxX() {
        return maxX;
    }

    @Override
    public double getMinX() {
        return minX;
    }

    public void include(Extent paintable) {
        minX = Math.min(minX, paintable.getMinX());
        maxX = Math.max(maxX, paintable.getMaxX());
        minY = Math.min(minY, paintable.getMinY());
        maxY = Math.max(maxY, paintable.getMaxY());
    }

}
