package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;

/**
 * The type Command path set auto smooth.
 */
public class SetAutoSmoothCommand extends DocumentCommand {

    // The previous corner type.
    private ArrowTypes.ArrowStyle previousType = null;

    // The Edge snapshot.
    final EdgeSnapshot edgeSnapshot = new EdgeSnapshot();
    /**
     * These hold the segment before the node and the segment at the node, since changing smoothing
     * can reshape both neighbouring edges.
     */
    final PointSnapshot previousPoint = new PointSnapshot();
    final PointSnapshot currentPoint = new PointSnapshot();
    // The Path.
    private final ItemSingle path;
    // The Index.
    private final int index;
    // The Auto smooth.
    private final boolean autoSmooth;

    /**
     * Instantiates a new Command path set auto smooth.
     *
     * @param state the state
     * @param path  the path
     * @param index the index
     * @param auto  the auto
     */
    public SetAutoSmoothCommand(DrawModePath state, ItemSingle path, int index, boolean auto) {
        super(state);
        this.path = path;
        this.index = index;
        this.autoSmooth = auto;
    }

    /**
     * Apply.
     */
    @Override
    public void apply() {

        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);
        PaintablePath thisPath = (PaintablePath) path.getPaintable();

        // The corner style is read and replaced only after tryMove succeeds, so a failed apply
        // keeps no stale previousType.
        if (thisPath.tryMove(path, index, autoSmooth, this)) {
            LinePath.Node point = thisPath.getPathData().getNode(index);
            if (point != null) {
                // Saved here so undo can put back the exact corner style that Straight replaces.
                previousType = point.getType();
                point.setType(ArrowTypes.ArrowStyle.Straight);
            }
        } else {
            App.log("Command History", "Execute Failed: CommandPathSetAutoSmooth");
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

        if (thisPath.tryPush(path, index, autoSmooth, this)) {
            // A null previousType means apply never changed the corner, so undo leaves the corner
            // alone.
            if (previousType != null) {
                LinePath.Node point = thisPath.getPathData().getNode(index);
                if (point != null) {
                    point.setType(previousType);
                }
            }
        } else {
            App.log("Command History", "Execute Failed: CommandPathSetAutoSmooth");
        }

        // Commit runs even after a failed undo, matching apply.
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
        // Both segments are replayed without the null check, because the first node has no segment
        // before it.
        previousPoint.restoreChecked(pathGeometry, false);
        currentPoint.restoreChecked(pathGeometry, false);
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
        // At index 0 this asks for edge -1; with checking off a missing segment is skipped, and
        // the snapshot keeps its earlier value.
        previousPoint.captureChecked(pathGeometry, index - 1, false);
        currentPoint.captureChecked(pathGeometry, index, false);
    }
}
