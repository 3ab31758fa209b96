/*
 * Captures the type of every edge in a line path and the absolute handle coordinates of its curved
 * edges into packed arrays, then writes them back onto a path with the same edge count; linear
 * edges store no coordinates.
 */
package com.pelretix.vectordraw.pathsnapshot;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.LinePath;

public class SegmentSnapshot {

    int count = 0;
    /**
     * One entry per edge, in edge order; coordinates holds two floats for each Quad edge and four
     * for each Cubic edge, in the same order.
     */
    LinePath.EdgeType[] segmentTypes = null;
    float[] coordinates = null;

    /**
     * Apply snapshot.
     *
     * @param pathGeometry the path geometry
     */
    public void applyTo(LinePath pathGeometry) {
        // An empty snapshot, whether never captured or taken from a path without edges, leaves the
        // path unchanged.
        if(this.count <= 0){
            return;
        }

        App.check(this.count == pathGeometry.getEdgeCount());

        int index = 0;
        int target = 0;
        for (int i = 0; i < this.count; ++i) {
            LinePath.Edge segment = pathGeometry.getEdge(i);
            // The closing check holds only if each type's code is half the number of coordinates
            // that type consumes; with one Quad edge and one Cubic edge, six coordinates are read,
            // so their codes must sum to three.
            target += segmentTypes[i].code;
            switch(segmentTypes[i]){
                case Quad:
                    segment.setQuad(coordinates[index++],coordinates[index++]);
                    break;
                case Cubic:
                    segment.setCubic(coordinates[index++],coordinates[index++],coordinates[index++],coordinates[index++]);
                    break;
                default:
                    break;
            }
        }

        App.check(index == target*2);
    }

    /**
     * Capture snapshot.
     *
     * @param pathGeometry the path geometry
     */
    public void capture(LinePath pathGeometry) {
        this.count = pathGeometry.getEdgeCount();
        // Returning here keeps the arrays from an earlier capture but sets count to zero, so
        // applyTo ignores them.
        if(this.count <= 0){
            return;
        }

        if(this.segmentTypes == null || this.segmentTypes.length != this.count){
            this.segmentTypes = new LinePath.EdgeType[this.count];
        }

        App.check(segmentTypes != null && segmentTypes.length == count);

        int target = 0;

        for (int i = 0; i < this.count; ++i) {
            LinePath.Edge segment = pathGeometry.getEdge(i);
            this.segmentTypes[i] = segment.getType();
            target += this.segmentTypes[i].code;
        }

        // The first pass sums the codes so this array can be sized before the second pass fills
        // it; both arrays are reused when their lengths already fit.
        if(this.coordinates == null || this.coordinates.length != target * 2){
            this.coordinates = new float[target*2];
        }

        App.check(coordinates != null && coordinates.length == target*2);
        int index = 0;
        for (int i = 0; i < this.count; ++i) {
            LinePath.Edge segment = pathGeometry.getEdge(i);
            switch(this.segmentTypes[i]){
                case Quad:
                    coordinates[index++] = segment.startHandle.getX();
                    coordinates[index++] = segment.startHandle.getY();
                    break;
                case Cubic:
                    coordinates[index++] = segment.startHandle.getX();
                    coordinates[index++] = segment.startHandle.getY();
                    coordinates[index++] = segment.endHandle.getX();
                    coordinates[index++] = segment.endHandle.getY();
                    break;
                default:
                    break;
            }
        }


        App.check(index == target*2);
    }
}
