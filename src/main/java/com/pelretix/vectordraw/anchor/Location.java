/*
 * Pairs a base point with an anchor's offset from it; toString prints both.
 */
package com.pelretix.vectordraw.anchor;

public final class Location {
    public final Point point;
    public final Offset offset;

    public Location(Point point, Offset offset) {
        this.point = point;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "{ P: " + point.toString() + ", RV: " + offset.toString() + " }";
    }
}
