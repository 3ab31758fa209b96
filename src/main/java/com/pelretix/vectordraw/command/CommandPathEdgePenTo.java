/*
 * Command that moves the end of a path item's last segment as a Linear, Quad or Cubic edge, with
 * the edge type chosen by which constructor is used. apply can first stamp a corner style on the
 * last point, then calls tryMoveEndpoint, tryMoveCurve or tryCurveTo; undo calls tryFinishCurve,
 * and redo repeats apply. While the pointer moves, changeCurve upgrades the segment from Linear to
 * Quad to Cubic through tryConvertSegment and keeps the stored controls in step. recordBefore and
 * recordAfter share pendingCorner, so the corner type read at the first capture is written back on
 * restore.
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.menu.DrawModePath;

public class CommandPathEdgePenTo extends DocumentCommand {
    ItemSingle path;
    LinePath.EdgeType curveType;
    float control1X;
    float control1Y;
    float control2X;
    float control2Y;
    float endX;
    float endY;
    ArrowTypes.ArrowStyle corner = null;
    boolean smooth = true;
    private final EdgeSnapshot startEdges = new EdgeSnapshot();
    private final PointSnapshot startHandles = new PointSnapshot();
    /**
     * Corner read from the last point in the first recordAfter and written back in recordBefore;
     * a redo sets the new corner before recordAfter, so only the first read is the old one.
     */
    private ArrowTypes.ArrowStyle pendingCorner = null;

    public CommandPathEdgePenTo(DrawModePath drawMode, ItemSingle item, float x1, float y1) {
        super(drawMode);
        App.check(null != item);
        // Every later cast of getPaintable() to PaintablePath depends on this check.
        App.check(item.getPaintable() instanceof PaintablePath);
        this.path = item;
        // Only the end point is set here; the control fields stay 0 until changeCurve turns the
        // command into a Quad.
        this.curveType = LinePath.EdgeType.Linear;
        this.endX = x1;
        this.endY = y1;
    }

    public CommandPathEdgePenTo(DrawModePath drawMode, ItemSingle item, float control1X, float control1Y, float control2X, float control2Y, float x1, float y1) {
        super(drawMode);
        App.check(null != item);
        App.check(item.getPaintable() instanceof PaintablePath);
        this.path = item;
        this.curveType = LinePath.EdgeType.Cubic;
        this.control1X = control1X;
        this.control1Y = control1Y;
        this.control2X = control2X;
        this.control2Y = control2Y;
        this.endX = x1;
        this.endY = y1;
    }

    /**
     * With smooth false, apply marks the last point as a Corner after a successful quad;
     * changeCurve resets smooth to true.
     */
    public CommandPathEdgePenTo(DrawModePath drawMode, ItemSingle item, float control1X, float control1Y, float x1, float y1, boolean smooth) {
        super(drawMode);
        App.check(null != item);
        App.check(item.getPaintable() instanceof PaintablePath);
        this.path = item;
        this.curveType = LinePath.EdgeType.Quad;
        this.control1X = control1X;
        this.control1Y = control1Y;
        this.endX = x1;
        this.endY = y1;
        this.smooth = smooth;
    }

    @Override
    public void apply() {
        PaintablePath pp = (PaintablePath) this.path.getPaintable();
        // A corner picked in changeCurve is set again on the last point before the segment call,
        // so redo reproduces that style.
        if (null != this.corner)
            pp.getPathData().lastPoint().setType(corner);
        switch (curveType) {
            case Linear:
                if (!pp.tryMoveEndpoint(this.path, this.endX, this.endY, this))
                        App.log("Command History", "Execute Failed: CommandPathEdgePenTo Linear");
                break;
            case Quad:
                // The Corner type is applied only when tryMoveCurve succeeded and smooth is false;
                // a failed quad is just logged.
                if (!pp.tryMoveCurve(this.path,
                        this.control1X, this.control1Y, this.endX, this.endY, this))
                        App.log("Command History", "Execute Failed: CommandPathEdgePenTo Quad");
                else if (!this.smooth)
                    pp.getPathData().lastPoint().setType(ArrowTypes.ArrowStyle.Corner);
                break;
            // Cubic is the last case, so it needs no break.
            case Cubic:
                if (!pp.tryCurveTo(this.path, this.control1X, this.control1Y,  this.control2X, this.control2Y, this.endX, this.endY, this))
                        App.log("Command History", "Execute Failed: CommandPathEdgePenTo Cubic");
        }
        // commitChanges runs even after a logged failure in any branch.
        commitChanges();
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        // An undo failure is only logged, not thrown, and commitChanges still follows.
        if (!((PaintablePath) this.path.getPaintable()).tryFinishCurve(this.path, this))
                App.log("Command History", "Undo Failed: CommandPathEdgePenTo");
        commitChanges();
    }

    public void recordBefore(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        startEdges.save(itemSelected, absBounds, pathData);
        startHandles.restore(pathData);
        // pendingCorner stays null until recordAfter first runs, so a recordBefore before that
        // writes no corner.
        if (null != pendingCorner)
            pathData.lastPoint().setType(pendingCorner);
    }

    public void recordAfter(ItemSingle itemSelected, Bounds absBounds, LinePath pathData) {
        App.check(itemSelected == this.path);
        startEdges.restore(itemSelected, absBounds, pathData);
        // The last point is captured at whatever lastIndex() is after the change.
        startHandles.capture(pathData, pathData.lastIndex());
        if (null == pendingCorner)
            pendingCorner = pathData.lastPoint().getType();
    }

    public boolean changeCurve(boolean createCurve, float mouseX, float mouseY, ArrowTypes.ArrowStyle corner) {
        PaintablePath pathItem = (PaintablePath) this.path.getPaintable();
        // A null corner leaves the stored corner and the path untouched; a non-null one is set on
        // the start node of the last edge at once and kept for apply.
        if (null != corner) {
            this.corner = corner;
            pathItem.getPathData().lastEdge().startNode.setType(this.corner);
        }
        if (createCurve) {
            // On a Linear command, one createCurve call makes it Quad with control1 at the mouse;
            // a second call makes it Cubic with control2 at the mouse; a third returns false.
            if (curveType == LinePath.EdgeType.Linear) {
                // linear endpoint becomes a quad control
                if (!pathItem.tryConvertSegment(path, LinePath.EdgeType.Quad, mouseX, mouseY, this))
                    return false;
                // The curve type and controls change only after tryConvertSegment succeeds, so a
                // refused conversion leaves them as they were.
                curveType = LinePath.EdgeType.Quad;
                control1X = mouseX;
                control1Y = mouseY;
            } else if (curveType == LinePath.EdgeType.Quad) {
                // quad endpoint becomes a cubic control2
                if (!pathItem.tryConvertSegment(path, LinePath.EdgeType.Cubic, mouseX, mouseY, this))
                    return false;
                curveType = LinePath.EdgeType.Cubic;
                control2X = mouseX;
                control2Y = mouseY;
            } else {
                return false;
            }
            // Each successful change sets smooth back to true, so a Quad built with smooth false
            // no longer gets the Corner type in apply.
            smooth = true;
            return true;
        }

        // mouseX/mouseY represent the control (quad→control1, cubic→control2)
        if (!pathItem.tryConvertSegment(path, curveType, mouseX, mouseY, this))
            return false;
        if (curveType == LinePath.EdgeType.Quad) {
            control1X = mouseX;
            control1Y = mouseY;
        } else if (curveType == LinePath.EdgeType.Cubic) {
            control2X = mouseX;
            control2Y = mouseY;
        }
        smooth = true;
        return true;
    }

}
