/*
 * Records every node of a line path as seven floats, plus all edge types and handles through a
 * nested SegmentSnapshot, so the geometry can be written back later; capture must run first, and
 * restore requires the node count to be unchanged since then.
 */
package com.pelretix.vectordraw.pathsnapshot;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.paintable.DrawableNode;

public class PointDataSnapshot {
    int count = 0;

    /**
     * Flat array with seven floats per node, in the order x, y, in-tangent x and y, out-tangent x
     * and y, angle; three nodes use 21 floats, and the third node sits at offsets 14 to 20.
     */
    float[] data = null;

    private final SegmentSnapshot segmentSnapshot = new SegmentSnapshot();

    public void restore(DrawableNode path, LinePath pathGeometry) {
        App.check(this.count == pathGeometry.getNodeCount());
        App.check(this.count * 7 == this.data.length);

        for (int i = 0; i < this.count; ++i) {
            LinePath.Node point = pathGeometry.getNode(i);

            int offset = i * 7;
            point.setX(data[offset]);
            point.setY(data[offset + 1]);
            point.setInTangentX(data[offset + 2]);
            point.setInTangentY(data[offset + 3]);
            point.setOutTangent(data[offset + 4], data[offset + 5], data[offset + 6]);
        }

        segmentSnapshot.applyTo(pathGeometry);
    }


    public void capture(DrawableNode path, LinePath pathGeometry) {
        this.count = pathGeometry.getNodeCount();

        // The array is reused when its length already fits, so repeated captures of a path of the
        // same size allocate nothing.
        if(this.data == null || this.data.length != this.count * 7){
            this.data = new float[this.count * 7];
        }

        App.check(data != null && data.length == this.count * 7);

        for (int i = 0; i < this.count; ++i) {
            LinePath.Node point = pathGeometry.getNode(i);

            int offset = i * 7;

            data[offset] = point.getX();
            data[offset + 1] = point.getY();
            data[offset + 2] = point.getInTangentX();
            data[offset + 3] = point.getInTangentY();
            data[offset + 4] = point.getOutTangentX();
            data[offset + 5] = point.getOutTangentY();
            data[offset + 6] = point.getAngle();
        }

        segmentSnapshot.capture(pathGeometry);
    }
}
