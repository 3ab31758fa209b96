/*
 * Six getters, so any implementing box can be measured the same way.
 */
package com.pelretix.vectordraw.bounds;

/**
 * An axis-aligned box read through its edges and centre, as the aligner measures items and scopes.
 */
public interface Extent {
    double getMinX();

    double getMaxX();

    double getMinY();

    double getMaxY();

    double getCenterX();

    double getCenterY();
}
