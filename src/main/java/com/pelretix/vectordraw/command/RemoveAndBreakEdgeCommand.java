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
 * The type Command path remove and break edge.
 */
public class RemoveAndBreakEdgeCommand extends DocumentCommand {
    // The Edge snapshot.
    final EdgeSnapshot edgeSnapshot = new EdgeSnapshot();
    // The Point snapshot.
    final PointSnapshot pointSnapshot = new PointSnapshot();
    // The Path.
    private final ItemSingle path;
    // The Index.
    private final int edgeIndex;

    /**
     * Instantiates a new Command path remove and break edge.
     *
     * @param document the state
     * @param path     the path
     * @param index    the index
     */
    public RemoveAndBreakEdgeCommand(DrawModePath document, ItemSingle path, int index) {
        super(document);
        this.path = path;
        this.edgeIndex = index;
    }

    /**
     * Apply.
     */
    @Override
    public void apply() {

        // Both checks must hold before the cast below; a path detached from a PaintablePath parent
        // cannot be edited by this command.
        App.check(this.path != null);
        App.check(this.path.getPaintable() instanceof PaintablePath);

        PaintablePath thisPath = (PaintablePath) this.path.getPaintable();

        // The command passes itself so the path can call back into saveState and restoreState
        // around the edit; a false result is logged and the changes are still committed.
        if (!thisPath.tryRemoveSegment(path, edgeIndex, this)) {
            App.log("Command History", "Execute Failed: CommandPathRemoveAndBreakEdge");
        }

        // Commit runs whether or not the removal succeeded, so listeners are always told the
        // document may have changed.
        super.commitChanges();
    }

    /**
     * Redo.
     */
    @Override
    public void redo() {
        // Redo replays apply, so the edit must give the same result when run again on the restored
        // path.
        this.apply();
    }

    /**
     * Undo.
     */
    @Override
    public void undo() {
        App.check(this.path != null);
        App.check(this.path.getPaintable() instanceof PaintablePath);


        PaintablePath thisPath = (PaintablePath) this.path.getPaintable();

        // Undo goes through the same parent path and edge index that apply used; the index is
        // fixed at construction.
        if (!thisPath.commitRemove(path, edgeIndex, this)) {
            App.log("Command History", "Undo Failed: CommandPathRemoveAndBreakEdge");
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

        // The edge snapshot is handled before the point snapshot, so the point data is applied to
        // the geometry after the bounds and placement.
        edgeSnapshot.save(path, savedState, pathGeometry);
        pointSnapshot.restore(pathGeometry);
    }


    /**
     * Restore state.
     *
     * @param path        the path
     * @param savedState  the saved pathState
     * @param pathGeometry the path geometry
     */
    public void restoreState(ItemSingle path, Bounds savedState, LinePath pathGeometry) {

        // The point snapshot records only the segment at edgeIndex, so the recorded edge must
        // still be at that position when it is replayed.
        edgeSnapshot.restore(path, savedState, pathGeometry);
        pointSnapshot.capture(pathGeometry, this.edgeIndex);
    }
}
