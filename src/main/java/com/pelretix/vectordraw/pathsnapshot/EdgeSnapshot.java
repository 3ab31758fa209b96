/*
 * Holds one Bounds and one ItemPlacement per snapshot; save copies the held Bounds out into the
 * caller's object, restore copies the caller's Bounds in, and each hands pathState to the item's
 * placement-copy method.
 */
package com.pelretix.vectordraw.pathsnapshot;

import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemPlacement;

public class EdgeSnapshot {

    private final Bounds state = new Bounds();
    private final ItemPlacement pathState = new ItemPlacement();

    public void save(DrawableNode path, Bounds savedState, LinePath pathGeometry) {
        savedState.set(state);
        path.copyPlacement(pathState);
    }

    public void restore(DrawableNode path, Bounds savedState, LinePath pathGeometry) {
        state.set(savedState);
        path.copyPlacementTo(pathState);
    }
}
