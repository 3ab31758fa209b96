/*
 * Command that opens or closes a path item: apply and redo require the item to be filled and call
 * tryToggleClosed. undo asks commitTypedSegment for a segment of the type held in endHandles.
 * recordBefore and recordAfter both require pathData.isClosed(). recordAfter captures the point
 * before the last, the last point and point 0, and recordBefore restores them along with the edge
 * state.
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.menu.DrawModePath;

public class CommandPathOpen extends DocumentCommand {
    final EdgeSnapshot edgeSnapshot = new EdgeSnapshot();
    final PointSnapshot startHandles = new PointSnapshot();
    final PointSnapshot endHandles = new PointSnapshot();
    final PointSnapshot pointSnapshot = new PointSnapshot();
    private final ItemSingle path;

    public CommandPathOpen(DrawModePath drawMode, ItemSingle path) {
        super(drawMode);
        App.check(null != path);
        App.check(path.getPaintable() instanceof PaintablePath);
        this.path = path;
    }

    @Override
    public void apply() {
        App.check(null != path);
        App.check(path.getPaintable() instanceof PaintablePath);
        PaintablePath pp = (PaintablePath) this.path.getPaintable();
        // apply requires the item to be filled, while undo requires it to be selectable.
        App.check(pp.isFilled(this.path));
        // A failed toggle is only logged, and commitChanges still runs.
        if (!pp.tryToggleClosed(path, this)) App.log("Command History", "Execute Failed: CommandPathOpen");
        commitChanges();
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        App.check(null != path);
        App.check(path.getPaintable() instanceof PaintablePath);
        PaintablePath pp = (PaintablePath) this.path.getPaintable();
        App.check(pp.isSelectable(this.path));
        // getType reads the type that recordAfter captured in endHandles from the point at
        // lastIndex().
        if (!pp.commitTypedSegment(this.path, endHandles.getType(), this))
                App.log("Command History", "Undo Failed: CommandPathOpen");
        commitChanges();
    }

    public void recordBefore(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        // Both hooks check only that the path is closed; unlike the other commands, they do not
        // compare itemSelected with the stored path.
        App.check(pathData.isClosed());
        edgeSnapshot.save(itemSelected, absBounds, pathData);
        startHandles.restore(pathData);
        endHandles.restore(pathData);
        pointSnapshot.restore(pathData);
    }

    public void recordAfter(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(pathData.isClosed());
        edgeSnapshot.restore(itemSelected, absBounds, pathData);
        // For a closed path whose lastIndex() is 4, these captures cover points 3, 4 and 0.
        startHandles.capture(pathData, pathData.lastIndex() - 1);
        endHandles.capture(pathData, pathData.lastIndex());
        pointSnapshot.capture(pathData, 0);
    }
}
