package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;

/**
 * The type Command path split edge.
 */
public class SplitEdgeCommand extends DocumentCommand {
    // The Edge snapshot.
    final EdgeSnapshot edgeSnapshot = new EdgeSnapshot();
    /**
     * Three neighbouring segments are kept because a split touches the edge before, the edge at,
     * and the edge after the index.
     */
    final PointSnapshot previousPoint = new PointSnapshot();
    final PointSnapshot splitPoint = new PointSnapshot();
    final PointSnapshot nextPoint = new PointSnapshot();
    // The Path.
    private final ItemSingle path;
    // The Index.
    private final int index;

    /**
     * Instantiates a new Command path split edge.
     *
     * @param state the state
     * @param path  the path
     * @param index the index
     */
    public SplitEdgeCommand(DrawModePath state, ItemSingle path, int index) {
        super(state);
        this.path = path;
        this.index = index;
    }

    /**
     * Apply.
     */
    @Override
    public void apply() {
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);

        PaintablePath thisPath = (PaintablePath) path.getPaintable();


        // Apply and undo both work on the index given at construction, so the index must stay
        // valid across history steps.
        if (!thisPath.tryRemovePoint(path, index, this)) {
            App.log("Command History", "Execute Failed: CommandPathSplitEdge");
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

        if (!thisPath.tryRestorePoint(path, index, this)) {
            App.log("Command History", "Undo Failed: CommandPathSplitEdge");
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
        // Checking is off because the index-1 or index+1 edge may not exist at either end of the
        // path.
        previousPoint.restoreChecked(pathGeometry, false);
        splitPoint.restoreChecked(pathGeometry, false);
        nextPoint.restoreChecked(pathGeometry, false);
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
        // Out-of-range neighbours return no segment and are skipped, leaving that snapshot's
        // earlier data in place.
        previousPoint.captureChecked(pathGeometry, index - 1, false);
        splitPoint.captureChecked(pathGeometry, index, false);
        nextPoint.captureChecked(pathGeometry, index + 1, false);
    }
}
