/*
 * Command that moves one path item to a stored target point and edge type by handing itself to the
 * item's PaintablePath. apply and redo pass the point to tryMoveAnchor, and undo calls
 * tryCloseShape. recordBefore and recordAfter take the item's bounds and LinePath and work on an
 * EdgeSnapshot plus a PointSnapshot taken at the last index. moveTo lets a drag update the stored
 * point, but only when tryPlacePoint accepts it.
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

public class CommandItemPathEdgeTo extends DocumentCommand {
    private final EdgeSnapshot startEdges = new EdgeSnapshot();
    private final PointSnapshot endEdges = new PointSnapshot();
    ItemSingle path;
    float x;
    float y;
    private LinePath.EdgeType edgeType;

    public CommandItemPathEdgeTo(DrawModePath drawMode, ItemSingle item, float x1, float y1, LinePath.EdgeType edgeType) {
        super(drawMode);
        App.check(null != item);
        // This check runs once here; apply, undo and moveTo later cast getPaintable() to
        // PaintablePath without checking again.
        App.check(item.getPaintable() instanceof PaintablePath);
        this.path = item;
        this.x = x1;
        this.y = y1;
        this.edgeType = edgeType;
    }

    @Override
    public void apply() {
        // A failed move is only logged, and commitChanges below runs either way.
        if (!((PaintablePath) this.path.getPaintable()).tryMoveAnchor(this.path, this.x, this.y, this.edgeType, this))
            App.log("Command History", "Execute Failed: CommandItemPathEdgeTo");
        commitChanges();
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        if (!((PaintablePath) this.path.getPaintable()).tryCloseShape(this.path, this))
            App.log("Command History", "Undo Failed: CommandItemPathEdgeTo");
        commitChanges();
    }

    public void recordBefore(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        // The current edge state is saved first, then the last-point snapshot that recordAfter
        // filled is written back into pathData.
        startEdges.save(itemSelected, absBounds, pathData);
        endEdges.restore(pathData);
    }

    public void recordAfter(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        startEdges.restore(itemSelected, absBounds, pathData);
        // The capture uses lastIndex() at call time, so it follows whichever point is last after
        // the change.
        endEdges.capture(pathData, pathData.lastIndex());
    }

    public boolean moveTo(float mouseX, float mouseY) {
            // x and y change only when tryPlacePoint returns true, so after a refused drag, apply
            // and redo replay the last accepted point.
            if (((PaintablePath) this.path.getPaintable()).tryPlacePoint(this.path, mouseX, mouseY)) {
                this.x = mouseX;
                this.y = mouseY;
                return true;
            } else return false;
    }
}
