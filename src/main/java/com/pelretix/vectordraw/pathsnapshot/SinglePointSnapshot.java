/*
 * Keeps a full copy of one node in a Node owned by this snapshot and copies it back onto whichever
 * node sits at the recorded index; passing false to the checked variants skips a missing node
 * instead of checking for it.
 */
package com.pelretix.vectordraw.pathsnapshot;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.LinePath;

public class SinglePointSnapshot {
    private int index;
    private LinePath.Node pointData = new LinePath.Node();

    public void restore(LinePath pathGeometry) {
        this.restoreChecked(pathGeometry, true);
    }

    public void restoreChecked(LinePath pathGeometry, boolean check) {
        LinePath.Node point = pathGeometry.getNode(this.index);
        if(check) {
            App.check(point != null);
        }
        if (point != null) {
            point.copyFrom(this.pointData);
        }
    }


    public void capture(LinePath pathGeometry, int index) {
        this.captureChecked(pathGeometry, index, true);
    }

    public void captureChecked(LinePath pathGeometry, int index, boolean check) {
        // The index is recorded even when no node is found, so a later restore still targets it
        // and copies whatever pointData last held.
        this.index = index;
        LinePath.Node point = pathGeometry.getNode(this.index);
        if(check) {
            App.check(point != null);
        }
        if (point != null) {
            this.pointData.copyFrom(point);
        }
    }
}
