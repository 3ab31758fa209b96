/*
 * Wraps flattening one path item's transform as an undoable document command. Both apply and undo
 * hand the work to the item's PaintablePath and pass this command along, so the path can use its
 * two snapshots: one for edge placement and bounds, one for point data. After the path is done,
 * the change is committed through the base class.
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointDataSnapshot;

/**
 * Moves a path item's rotation and flip into its points, so its bounding box lines up with the
 * page again; undo puts the placement and the points back.
 */
public class FlattenTransformCommand extends DocumentCommand {
    /**
     * Each command owns its snapshots, so several flatten steps in the undo history keep separate
     * states.
     */
    final EdgeSnapshot edgeSnapshot = new EdgeSnapshot();
    final PointDataSnapshot pointSnapshot = new PointDataSnapshot();
    private final ItemSingle path;

    public FlattenTransformCommand(DrawModePath state, ItemSingle path) {
        super(state);
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);
        this.path = path;
    }

    @Override
    public void apply() {
        // Checked again here, because the cast on the next line only holds if the item still has a
        // path.
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);
        ((PaintablePath) path.getPaintable()).tryFlattenTransform(path, this);
        // Commits only after the path has finished reading and writing the snapshots.
        super.commitChanges();
    }

    @Override
    public void undo() {
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);
        ((PaintablePath) path.getPaintable()).commitFlattenTransform(path, this);
        super.commitChanges();
    }

    /**
     * Puts back the placement, bounds and points kept by restoreState.
     */
    public void saveState(ItemSingle path, Bounds savedState, LinePath pathGeometry) {
        edgeSnapshot.save(path, savedState, pathGeometry);
        pointSnapshot.restore(path, pathGeometry);
    }

    /**
     * Keeps the placement (with its rotation and flip), bounds and points before the change.
     */
    public void restoreState(ItemSingle path, Bounds savedState, LinePath pathGeometry) {
        edgeSnapshot.restore(path, savedState, pathGeometry);
        pointSnapshot.capture(path, pathGeometry);
    }
}
