/*
 * Command that applies a value at one index of a path item, with an optional labelSource object.
 * getLabel formats labelSource when it is a LinePath.Length or LinePath.Angle. apply and redo pass
 * index, labelSource and x,y to tryUpdateValue, and undo passes the same arguments to commitValue.
 * recordBefore and recordAfter handle an EdgeSnapshot and seven point snapshots gathered around
 * index, from index - 2 to index + 1. updatePoint refreshes the stored x,y during an interaction,
 * but only when tryUpdateValueAt accepts them.
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;
import com.pelretix.vectordraw.pathsnapshot.SinglePointSnapshot;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.menu.DrawModePath;

public class CommandPathEdgeMarker extends DocumentCommand {
    final EdgeSnapshot edgeSnapshot = new EdgeSnapshot();
    final PointSnapshot handleSnapshot = new PointSnapshot();
    final PointSnapshot endHandleSnapshot = new PointSnapshot();
    final SinglePointSnapshot indexSnapshotA = new SinglePointSnapshot();
    final SinglePointSnapshot indexSnapshotB = new SinglePointSnapshot();
    final SinglePointSnapshot indexSnapshotC = new SinglePointSnapshot();
    final PointSnapshot pointSnapshot = new PointSnapshot();
    final PointSnapshot endPointSnapshot = new PointSnapshot();

    ItemSingle path;
    int index;
    float x;
    float y;
    Object labelSource;

    public CommandPathEdgeMarker(DrawModePath drawMode, ItemSingle item, int index, float x, float y) {
        // This constructor passes a null labelSource, so getLabel returns null for commands built
        // with it.
        this(drawMode, item, index, null, x, y);
    }

    public CommandPathEdgeMarker(DrawModePath drawMode, ItemSingle item, int index, Object labelSource, float x, float y) {
        super(drawMode);
        this.labelSource = labelSource;
        this.path = item;
        this.index = index;
        this.x = x;
        this.y = y;
    }

    @Override
    public void apply() {
        // The constructors perform no checks, so item validity is first tested here and again in
        // undo.
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);
        PaintablePath pathItem = (PaintablePath) path.getPaintable();
        // The boolean result of tryUpdateValue is ignored, and commitChanges runs regardless.
        pathItem.tryUpdateValue(path, index, labelSource, x, y, this);
        commitChanges();
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);
        PaintablePath pathItem = (PaintablePath) path.getPaintable();
        pathItem.commitValue(path, index, labelSource, x, y, this);
        commitChanges();
    }

    public void recordBefore(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        edgeSnapshot.save(itemSelected, absBounds, pathData);
        // Each snapshot written back here is the one filled in recordAfter; only indexSnapshotA
        // uses the plain restore, matching its plain capture at index.
        indexSnapshotB.restoreChecked(pathData, false);
        indexSnapshotC.restoreChecked(pathData, false);
        indexSnapshotA.restore(pathData);
        handleSnapshot.restoreChecked(pathData, false);
        endHandleSnapshot.restoreChecked(pathData, false);
        pointSnapshot.restoreChecked(pathData, false);
        endPointSnapshot.restoreChecked(pathData, false);
    }

    public void recordAfter(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        edgeSnapshot.restore(itemSelected, absBounds, pathData);
        // For index 5, B covers 4, C covers 6, A covers 5, handleSnapshot covers 3,
        // endHandleSnapshot covers 4, pointSnapshot covers 5 and endPointSnapshot covers 6; for
        // index 0 or 1, index - 2 is negative and goes to captureChecked unchanged.
        indexSnapshotB.captureChecked(pathData, index - 1, false);
        indexSnapshotC.captureChecked(pathData, index + 1, false);
        indexSnapshotA.capture(pathData, index);
        handleSnapshot.captureChecked(pathData, index - 2, false);
        endHandleSnapshot.captureChecked(pathData, index - 1, false);
        pointSnapshot.captureChecked(pathData, index, false);
        endPointSnapshot.captureChecked(pathData, index + 1, false);
    }

    public String getLabel() {
        // Any other labelSource, including null, falls through and returns null.
        if (labelSource instanceof LinePath.Length) return ((LinePath.Length) labelSource).format();
        else if (labelSource instanceof LinePath.Angle) return ((LinePath.Angle) labelSource).format();
        return null;
    }

    public boolean updatePoint(ItemSingle itemSelected, int index, float x, float y) {
        App.check(path == itemSelected);
        // In CommandPathEdgeAnchor.updateSegment a different index returns false, but here a
        // mismatched index fails the check.
        App.check(this.index == index);
        PaintablePath pathData = (PaintablePath) path.getPaintable();
        // x and y are stored only when tryUpdateValueAt succeeds; otherwise the command keeps its
        // previous point.
        if (pathData.tryUpdateValueAt(path, this.index, labelSource, x, y, this)) {
            this.x = x;
            this.y = y;
            return true;
        } else return false;
    }
}
