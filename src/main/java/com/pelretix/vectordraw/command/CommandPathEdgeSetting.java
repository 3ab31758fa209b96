/*
 * Command that applies a Polyline.PointArray to a path item: apply and redo pass it to tryReshape,
 * and undo passes the same array to tryAppendBlock. recordBefore saves an EdgeSnapshot and
 * restores the last-point snapshot. recordAfter restores the edge state and captures the point at
 * lastIndex().
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.arrowhead.Polyline;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.menu.DrawModePath;

public class CommandPathEdgeSetting extends DocumentCommand {
    ItemSingle path;
    Polyline.PointArray attribute;
    private final EdgeSnapshot startEdges = new EdgeSnapshot();
    private final PointSnapshot endEdges = new PointSnapshot();

    public CommandPathEdgeSetting(DrawModePath drawMode, ItemSingle path, Polyline.PointArray attribute) {
        super(drawMode);
        App.check(null != path);
        // apply and undo cast getPaintable() to PaintablePath without checking, and rely on this
        // check.
        App.check(path.getPaintable() instanceof PaintablePath);
        this.path = path;
        this.attribute = attribute;
    }

    @Override
    public void apply() {
        PaintablePath pathItem = (PaintablePath) this.path.getPaintable();
        // The boolean result of tryReshape is ignored; commitChanges runs either way.
        pathItem.tryReshape(this.path, attribute, this);
        commitChanges();
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        PaintablePath pathItem = (PaintablePath) this.path.getPaintable();
        // Only the reference to attribute is held, so any change made to that array after
        // construction also changes what apply and undo pass.
        pathItem.tryAppendBlock(this.path, this.attribute, this);
        commitChanges();
    }

    public void recordBefore(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        startEdges.save(itemSelected, absBounds, pathData);
        // The last-point snapshot written back here is the one captured by recordAfter at
        // lastIndex().
        endEdges.restore(pathData);
    }

    public void recordAfter(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        startEdges.restore(itemSelected, absBounds, pathData);
        endEdges.capture(pathData, pathData.lastIndex());
    }

}
