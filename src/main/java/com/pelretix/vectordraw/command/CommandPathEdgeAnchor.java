/*
 * Command that drags one point of a path item, chosen by index, to a stored x,y position. apply
 * and redo pass the values to tryDragPoint, and undo passes the same values to commitDrag.
 * recordBefore and recordAfter work on an EdgeSnapshot plus three point snapshots. recordAfter
 * captures those snapshots at the point before, at and after LinePath.halfIndex(index).
 * updateSegment lets a continued drag of the same index refresh the stored coordinates through
 * tryDragHandle.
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

public class CommandPathEdgeAnchor extends DocumentCommand {
    private final EdgeSnapshot startEdges = new EdgeSnapshot();
    private final PointSnapshot firstHandles = new PointSnapshot();
    private final PointSnapshot secondHandles = new PointSnapshot();
    private final PointSnapshot thirdHandles = new PointSnapshot();

    private ItemSingle path;
    private int index;
    private float x;
    private float y;

    public CommandPathEdgeAnchor(DrawModePath drawMode, ItemSingle item, int index, float x, float y) {
        super(drawMode);
        this.path = item;
        this.index = index;
        this.x = x;
        this.y = y;
    }

    @Override
    public void apply() {
        // The constructor accepts any item, so the null and type checks happen here and again in
        // undo.
        App.check(null != path);
        App.check(path.getPaintable() instanceof PaintablePath);
        PaintablePath pp = (PaintablePath) this.path.getPaintable();
        // The boolean result of tryDragPoint is ignored, and commitChanges runs whether or not the
        // drag took effect.
        pp.tryDragPoint(this.path, index, x, y, this);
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
        pp.commitDrag(this.path, index, x, y, this);
        commitChanges();
    }

    public void recordBefore(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        startEdges.save(itemSelected, absBounds, pathData);
        // The middle snapshot uses the flag true and its two neighbours use false, matching the
        // flags used when recordAfter captured them.
        firstHandles.restoreChecked(pathData, false);
        secondHandles.restoreChecked(pathData, true);
        thirdHandles.restoreChecked(pathData, false);
    }

    public void recordAfter(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        startEdges.restore(itemSelected, absBounds, pathData);
        // index is converted with halfIndex before capture, and the neighbour indexes are passed
        // on unadjusted: when pointIndex is 0, the first snapshot is given -1.
        int pointIndex = LinePath.halfIndex(index);
        firstHandles.captureChecked(pathData, pointIndex - 1, false);
        secondHandles.captureChecked(pathData, pointIndex, true);
        thirdHandles.captureChecked(pathData, pointIndex + 1, false);
    }

    public boolean updateSegment(ItemSingle itemSelected, int index, float x1, float y1) {
        App.check(path == itemSelected);
        // A different index returns false and leaves both the path and the stored point untouched.
        if (this.index != index) return false;
        PaintablePath pp = (PaintablePath) this.path.getPaintable();
        if (pp.tryDragHandle(this.path, this.index, x1, y1, this)) {
            this.x = x1;
            this.y = y1;
            return true;
        } else return false;
    }

}
