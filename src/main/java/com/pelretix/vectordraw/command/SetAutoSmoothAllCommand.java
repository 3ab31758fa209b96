package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.SegmentSnapshot;
import com.pelretix.vectordraw.pathsnapshot.SmoothFlagsSnapshot;

/**
 * The type Command path set auto smooth all.
 */
public class SetAutoSmoothAllCommand extends DocumentCommand {
    // The Edge snapshot.
    final EdgeSnapshot edgeSnapshot = new EdgeSnapshot();
    // The Segment info.
    final SegmentSnapshot segmentSnapshot = new SegmentSnapshot();
    /**
     * Holds the smooth flag and corner style of every node, since this command touches the whole
     * path and not one index.
     */
    final SmoothFlagsSnapshot smoothFlagsSnapshot = new SmoothFlagsSnapshot();
    // The Path.
    private final ItemSingle path;
    // The Smooth.
    private final boolean smooth;

    /**
     * Instantiates a new Command path set auto smooth all.
     *
     * @param state  the state
     * @param path   the path
     * @param smooth the smooth
     */
    public SetAutoSmoothAllCommand(DrawModePath state, ItemSingle path, boolean smooth) {
        super(state);
        this.path = path;
        this.smooth = smooth;
    }

    /**
     * Apply.
     */
    @Override
    public void apply() {

        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);

        PaintablePath thisPath = (PaintablePath) path.getPaintable();

        // The command passes itself in so the path can snapshot all segments and node flags around
        // the change.
        if (!thisPath.tryReverse(path, smooth, this)) {
            App.log("Command History", "Execute Failed: CommandPathSetAutoSmoothAll");
        }

        super.commitChanges();
    }

    /**
     * Redo.
     */
    @Override
    public void redo() {
        this.apply();
    }

    /**
     * Undo.
     */
    @Override
    public void undo() {
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);

        PaintablePath thisPath = (PaintablePath) path.getPaintable();

        // A false result is only logged; the changes are committed below either way.
        if (!thisPath.forceApply(path, smooth, this)) {
            App.log("Command History", "Execute Failed: CommandPathSetAutoSmoothAll");
        }

        super.commitChanges();
    }


    /**
     * Save state.
     *
     * @param path        the path
     * @param savedState  the saved pathState
     * @param pathGeometry the path geometry
     */
    public void saveState(ItemSingle path, Bounds savedState, LinePath pathGeometry) {

        edgeSnapshot.save(path, savedState, pathGeometry);
        // Segment control points go back before the node flags, in the same order as the capture
        // below.
        segmentSnapshot.applyTo(pathGeometry);
        smoothFlagsSnapshot.applyTo(pathGeometry);
    }


    /**
     * Restore state.
     *
     * @param path        the path
     * @param savedState  the saved pathState
     * @param pathGeometry the path geometry
     */
    public void restoreState(ItemSingle path, Bounds savedState, LinePath pathGeometry) {

        edgeSnapshot.restore(path, savedState, pathGeometry);
        // Captures every edge, so the snapshot grows or shrinks with the path's current edge
        // count.
        segmentSnapshot.capture(pathGeometry);
        smoothFlagsSnapshot.capture(pathGeometry);
    }
}
