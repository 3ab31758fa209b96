/*
 * Records each node's auto-smooth flag and type in two parallel arrays and writes them back node
 * by node, which requires the path to have the same node count as at capture.
 */
package com.pelretix.vectordraw.pathsnapshot;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;

public class SmoothFlagsSnapshot {

    int count = 0;
    boolean[] flags = null;
    ArrowTypes.ArrowStyle[] smoothModes = null;

    public void applyTo(LinePath pathGeometry) {
        final int count = pathGeometry.getNodeCount();

        App.check(count == this.count);
        App.check(count == flags.length);
        for (int i = 0; i < count; ++i) {
            LinePath.Node point = pathGeometry.getNode(i);
            if (point != null) {
                point.setAutoSmooth(flags[i]);
                point.setType(smoothModes[i]);
            }
        }
    }

    public void capture(LinePath pathGeometry) {
        this.count = pathGeometry.getNodeCount();

        // Both arrays are reallocated together, keyed on the length of flags, so their lengths
        // stay equal.
        if(this.flags == null || this.flags.length != this.count){
            this.flags = new boolean[count];
            this.smoothModes = new ArrowTypes.ArrowStyle[count];
        }

        App.check(flags != null && flags.length == count);

        for (int i = 0; i < this.count; ++i) {
            LinePath.Node point = pathGeometry.getNode(i);

            // A null node leaves its entries from an earlier capture in place.
            if (point != null) {
                flags[i] = point.isAutoSmooth();
                this.smoothModes[i] = point.getType();
            }
        }
    }
}
