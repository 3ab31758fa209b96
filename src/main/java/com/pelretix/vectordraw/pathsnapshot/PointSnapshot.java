/*
 * Records the type and handle offsets of one edge by index, then reapplies them to whatever edge
 * sits at that index later; when the checked variants get false, a missing edge is skipped without
 * a check.
 */
package com.pelretix.vectordraw.pathsnapshot;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.LinePath;

public class PointSnapshot {
    /**
     * Stays null until a capture finds an edge, and restore does nothing while it is null.
     */
    LinePath.EdgeType type = null;
    int index = 0;
    /**
     * Handle positions relative to their nodes: slots 0 and 1 hold the start handle against the
     * start node, slots 2 and 3 the end handle against the end node.
     */
    final float[] offsets = new float[4];

    public LinePath.EdgeType getType() {
        return this.type;
    }

    public void restore(LinePath pathGeometry) {
        this.restoreChecked(pathGeometry, true);
    }

    public void restoreChecked(LinePath pathGeometry, boolean check) {
        if(this.type == null){
            return;
        }

        LinePath.Edge segment = pathGeometry.getEdge(this.index);
        if(check) {
            App.check(segment != null);
        }
        if (segment != null) {
            App.check(segment.isValid());
            switch (this.type) {
                case Linear:
                    segment.setLinear();
                    break;
                case Quad:
                    // Adding the offsets to the current node positions keeps the handle's relative
                    // placement after a node moves: a start node at (10,5) with its handle at
                    // (14,8) stores 4 and 3, and if the node is now at (20,5) the handle comes
                    // back at (24,8).
                    segment.setQuad(segment.startNode.getX() + offsets[0], segment.startNode.getY() + offsets[1]);
                    break;
                case Cubic:
                    segment.setCubic(segment.startNode.getX() + offsets[0], segment.startNode.getY() + offsets[1], segment.endNode.getX() + offsets[2], segment.endNode.getY() + offsets[3]);
                    break;
            }
        }

    }


    public void capture(LinePath pathGeometry, int index) {
        this.captureChecked(pathGeometry, index, true);
    }

    public void captureChecked(LinePath pathGeometry, int index, boolean check) {
        LinePath.Edge segment = pathGeometry.getEdge(index);

        if(check) {
            App.check(segment != null);
        }

        if (segment != null) {
            App.check(segment.isValid());
            this.index = index;
            this.type = segment.getType();
            if(segment.startHandle != null){
                offsets[0] = segment.startHandle.getX() - segment.startNode.getX(); //x1
                offsets[1] = segment.startHandle.getY() - segment.startNode.getY(); // y1
            }
            if(segment.endHandle != null) {
                offsets[2] = segment.endHandle.getX() - segment.endNode.getX(); //x2
                offsets[3] = segment.endHandle.getY() - segment.endNode.getY(); // y2
            }
        }
    }
}
