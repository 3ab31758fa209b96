/*
 * Wraps a LinePath as a drawable item and keeps it in step with the ItemSingle that places it.
 * Points are stored in a frame whose bounding-box center may sit away from zero; atOrigin records
 * whether it does, and subtractOrigin and addOrigin convert between stored points and the item's
 * zero-centered local frame. Most edit methods let a command restore or record the points, change
 * pathData in stored coordinates, call applyBounds so the item's position and size follow the new
 * extent, and then rebuild renderPath; the matching commit methods save state and resize the item.
 * Every coordinate conversion goes through the one static scratchPoint buffer.
 */
package com.pelretix.vectordraw.paintable;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Shader;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.arrowhead.Polyline;
import com.pelretix.vectordraw.arrowhead.VectorMath;
import com.pelretix.vectordraw.command.ChangeEdgeTypeCommand;
import com.pelretix.vectordraw.command.ClosePathCommand;
import com.pelretix.vectordraw.command.ClosePathMergeCommand;
import com.pelretix.vectordraw.command.CommandItemPathEdgeTo;
import com.pelretix.vectordraw.command.CommandPathEdgeAnchor;
import com.pelretix.vectordraw.command.CommandPathEdgeMarker;
import com.pelretix.vectordraw.command.CommandPathEdgePenTo;
import com.pelretix.vectordraw.command.CommandPathEdgeSetting;
import com.pelretix.vectordraw.command.CommandPathOpen;
import com.pelretix.vectordraw.command.DeletePointCommand;
import com.pelretix.vectordraw.command.FlattenTransformCommand;
import com.pelretix.vectordraw.command.GroupCommand;
import com.pelretix.vectordraw.command.PathAddCommand;
import com.pelretix.vectordraw.command.RemoveAndBreakEdgeCommand;
import com.pelretix.vectordraw.command.SetAutoSmoothAllCommand;
import com.pelretix.vectordraw.command.SetAutoSmoothCommand;
import com.pelretix.vectordraw.command.SplitEdgeCommand;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.menu.DrawModePath.PenDragState;

import java.io.IOException;

/**
 *<p>A paintable vector path.</p>
 */
public class PaintablePath extends PaintableBase {
    
    /**
     * The points being edited and drawn; setPathData rejects null through App.check, and the
     * constructor goes through it, so every other method assumes a value is present.
     */
    protected LinePath pathData = null;
    
    /**
     * Filled from pathData by appendPoints; its center is the offset between stored point
     * coordinates and the item's local frame, and its width and height are the sizes pushed into
     * the item.
     */
    private final Bounds bounds = new Bounds();
    /**
     * True when the bounds center is exactly (0,0); the conversion helpers and both draw methods
     * then skip the center offset. The constructor sets it again through setPathData.
     */
    private boolean atOrigin = true;

    /**
     * Android Path built from pathData by refreshRender and drawn by draw; it is rewound and
     * refilled, not rebuilt, on each refresh.
     */
    private Path renderPath = new Path();
    /**
     * Static, so one buffer is shared by every instance; each conversion leaves its result here,
     * and callers copy [0] and [1] out before the next conversion overwrites them.
     */
    static final float [] scratchPoint = new float [2];

    /**
     * Turns a stored point into the item's zero-centered frame: with bounds center (10,4), stored
     * (12,5) becomes (2,1). With atOrigin set the point is left as is.
     */
    private void subtractOrigin(float [] pt) {
        if (!atOrigin) {
            pt[0] -= bounds.getCenterX();
            pt[1] -= bounds.getCenterY();
        }
    }

    /**
     * Stored point to parent coordinates, with the result left in scratchPoint; emitSegments uses
     * it for each point it reads.
     */
    private void mapPoint(ItemSingle item, float x, float y) {
        scratchPoint[0] = x;
        scratchPoint[1] = y;
        subtractOrigin(scratchPoint);
        item.mapToParent(scratchPoint);
    }

    /**
     * Inverse of subtractOrigin: with bounds center (10,4), local (2,1) becomes stored (12,5).
     * Every method that takes a point in parent coordinates runs mapToLocal and then this.
     */
    private void addOrigin(float [] pt) {
        if (!atOrigin) {
            pt[0] += bounds.getCenterX();
            pt[1] += bounds.getCenterY();
        }
    }

    /**
     * Factory method to instantiate a {@link PaintablePath} by reading new instance data from 
     * the given reader.  An exception is thrown if the closing brace is missing.
     * @param reader a {@link TokenReader} to parse data from.
     * @return the new instance created from the input data, or null if no path could be read. 
     */
    public static PaintablePath parse(TokenReader reader) throws IOException {
        // Reads the layout writeTo produces: '{', width, ',', height, ',', the LinePath, '}'. A
        // missing opening brace or an unreadable LinePath yields null, a missing closing brace
        // throws, and a malformed number makes Float.parseFloat throw NumberFormatException.
        if (!reader.acceptChar('{'))
            return null;
        // These two values become the width and height given to the constructor, not a position.
        float x = Float.parseFloat(reader.readUntil(',')); 
        float y = Float.parseFloat(reader.readUntil(','));
        LinePath data = LinePath.readLinePath(reader);
        if (data == null)
            return null;
        if (!reader.acceptChar('}'))
            throw new IOException("Parse Error: PaintablePath");
        
        return new PaintablePath(x, y, data);
    }
    
    /**
     * Constructor.
     * @param pathData the path data implementation used by this item.
     */
    public PaintablePath(float width, float height, LinePath pathData) {
        // The base class keeps the stored size; setPathData then finds the origin flag and builds
        // renderPath, so a new instance is ready to draw.
        super(width,height);
        setPathData(pathData);
    }

    /**
     * appendPoints fills bounds from the points, then the center is compared to zero exactly, so a
     * center of (0.001,0) already counts as off origin and turns on the offset in draw and in
     * every conversion.
     */
    private void updateOriginFlag() {
        pathData.appendPoints(bounds);
        atOrigin = bounds.getCenterX() == 0 && bounds.getCenterY() == 0;
    }

    /**
     * Keeps the item fixed on screen while the stored points change. With rebaseAll, points are
     * shifted so their center becomes zero and the item moves by the old center turned through
     * rotateVector: center (10,4) with no rotation moves points by (-10,-4) and an item at
     * (100,50) to (110,54). Otherwise the points stay put and only the item follows the change of
     * center.
     */
    private void applyTransform(ItemSingle item, boolean rebaseAll) {
        if (rebaseAll) {
            float x = item.getX();
            float y = item.getY();
            // Bounds are filled first so the center used for the shift matches the current points.
            pathData.appendPoints(bounds);
            float ctrx = bounds.getCenterX();
            float ctry = bounds.getCenterY();
            scratchPoint[0] = ctrx;
            scratchPoint[1] = ctry;
            item.rotateVector(scratchPoint);
            // Points and bounds are moved by the same amount, so bounds stay valid without a
            // second appendPoints pass.
            pathData.translate(-ctrx, -ctry);
            bounds.offset(-ctrx, -ctry);
            item.setPosition(x + scratchPoint[0], y + scratchPoint[1],
                    bounds.getWidth(), bounds.getHeight());
            atOrigin = true;
        } else {
            // Center and size are saved before updateOriginFlag refills bounds, so the change can
            // be measured.
            boolean wasAtOrigin = atOrigin;
            float oldCtrx = bounds.getCenterX();
            float oldCtry = bounds.getCenterY();
            float oldWidth = bounds.getWidth();
            float oldHeight = bounds.getHeight();

            updateOriginFlag();

            // True unless the center was zero both before and after; if either side is off origin,
            // the item moves by the change of center. Example: center (0,0) becomes (3,0) after a
            // point is added, so the item moves by (3,0) after rotateVector.
            boolean movedOrigin = !(wasAtOrigin && atOrigin); 
            if (movedOrigin) {
                float dx = bounds.getCenterX() - oldCtrx;
                float dy = bounds.getCenterY() - oldCtry;
                scratchPoint[0] = dx;
                scratchPoint[1] = dy;
                // The delta is in the item's unrotated frame, so it is turned by the item's
                // rotation before being added to the parent position.
                item.rotateVector(scratchPoint);
                dx = scratchPoint[0];
                dy = scratchPoint[1];
                item.setPosition(
                        item.getX() + dx, item.getY() + dy, 
                        bounds.getWidth(), bounds.getHeight());
            } else {
                // Center stayed at zero, so only a size change is passed on, and setSize is
                // skipped when width and height are unchanged.
                float w = bounds.getWidth();
                float h = bounds.getHeight();
                if (w != oldWidth || h != oldHeight) {
                    item.setSize(w, h);
                }
            }
        }
    }

    /**
     * The non-rebasing mode of applyTransform; called after each successful point change so
     * position and size follow the new extent.
     */
    private void applyBounds(ItemSingle item) {
        applyTransform(item, false);
    }

    /**
     * Bakes the item's flip and rotation into the points. A given command first puts back its
     * saved points, so repeated calls start from the same data. applyDelta and rotate both pivot
     * on the current bounds center, so they run before applyBounds recomputes it; the item's flip
     * and rotation are cleared so the transform is not applied twice.
     */
    public void tryFlattenTransform(ItemSingle item, FlattenTransformCommand command) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        if (command != null)
            command.restoreState(item, bounds, pathData);
        // move the item's flip and rotation into the path data itself
        applyDelta(item.getFlip());
        item.setFlip(ItemPlacement.Flip.None);
        rotate(item.getRotation());
        item.setRotation(0f);
        applyBounds(item);
        refreshRender();
    }

    /**
     * Finishes a flatten: the command saves the points and bounds and the item takes the bounds
     * size. With a null command only renderPath is rebuilt.
     */
    public void commitFlattenTransform(ItemSingle item, FlattenTransformCommand command) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        if (command != null) {
            command.saveState(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
        }
        refreshRender();
    }

    /**
     * Puts every handle where a smooth node would have it; the command keeps the points first, for
     * undo.
     */
    public void apply(ItemSingle item, GroupCommand command) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Points go back to their saved state before resetHandles runs, so calling apply again
        // does not work on already reset handles.
        command.revertChange(item, bounds, pathData);
        pathData.resetHandles();
        applyBounds(item);
        refreshRender();
    }

    /**
     * Undoes apply: the command puts the points and the placement back.
     */
    public void unapply(ItemSingle item, GroupCommand command) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Unlike apply, no applyBounds follows; the command sets points and bounds and only the
        // size is copied to the item here.
        command.applyChange(item, bounds, pathData);
        item.setSize(bounds.getWidth(), bounds.getHeight());
        refreshRender();
    }

    public boolean isDegenerate() {
        // The answer comes straight from LinePath.isStyleSet.
        return pathData.isStyleSet();
    }

    public LinePath getPathData() {
        return pathData;
    }

    /**
     * Replaces the point data and recomputes origin flag and renderPath; the item's position and
     * size are not touched.
     */
    public void setPathData(LinePath data) {
        App.check(data != null);
        this.pathData = data;
        updateOriginFlag();
        refreshRender();
    }

    public void refreshRender() {
        App.check(pathData != null);
        // pathData's cached state is cleared first so toPath works from current points. toPath may
        // return a different Path than it was given, so the field is reassigned.
        pathData.invalidate();
        renderPath.rewind();
        renderPath = pathData.toPath(renderPath);
    }

    /**
     * Writes node index in parent coordinates into loc and returns true; for an index with no node
     * it returns false and loc is left as it was.
     */
    public boolean getHandleAt(ItemSingle item, int index, float [] loc) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);

        LinePath.Node pt = pathData.getNode(index);
        if (pt == null)
            return false;

        loc[0] = pt.getX();
        loc[1] = pt.getY();
        subtractOrigin(loc);
        item.mapToParent(loc);
        return true;
    }

    /**
     * Same as getHandleAt but for the control handle at index, looked up with getHandle.
     */
    public boolean getControlAt(ItemSingle item, int index, float [] loc) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);

        LinePath.Edge.Handle pt = pathData.getHandle(index);
        if (pt == null)
            return false;
        loc[0] = pt.getX();
        loc[1] = pt.getY();
        subtractOrigin(loc);
        item.mapToParent(loc);
        return true;
    }

    /**
     * Unlike getControlAt, the result stays in the item's local frame with no mapToParent; false
     * for a null handle.
     */
    public boolean getControl(ItemSingle item, LinePath.Edge.Handle pt, float [] loc) {
        if (pt == null)
            return false;
        pt.copyInto(loc);
        subtractOrigin(loc);
        return true;
    }

    /**
     * Local-frame position of an end node, as getControl does for handles; false for a null node.
     */
    public boolean getEndpoint(ItemSingle item, LinePath.Node pt, float [] loc) {
        if (pt == null)
            return false;
        pt.readInto(loc);
        subtractOrigin(loc);
        return true;
    }

    /**
     * Adds the end of the last edge, in parent coordinates, to the polyline and returns what add
     * returns; false when there is no edge or the last edge has no end node.
     */
    public boolean hitTestEndpoint(ItemSingle item, Polyline pt) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        LinePath.Edge edge = pathData.lastEdge();
        if (edge == null)
            return false;
        LinePath.Node end = edge.endNode;
        if (end == null)
            return false;
        scratchPoint[0] = end.getX();
        scratchPoint[1] = end.getY();
        subtractOrigin(scratchPoint);
        item.mapToParent(scratchPoint);
        return pt.add(scratchPoint[0], scratchPoint[1]);
    }

    /**
     * Adds the first node, in parent coordinates, with the given spacing and padding; false when
     * the path has no node 0.
     */
    public boolean hitTestNode(ItemSingle item, Polyline pt, float hs, float hsy, float padding) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        LinePath.Node anchor = pathData.getNode(0);
        if (anchor == null)
            return false;
        scratchPoint[0] = anchor.getX();
        scratchPoint[1] = anchor.getY();
        subtractOrigin(scratchPoint);
        item.mapToParent(scratchPoint);
        return pt.addSpaced(scratchPoint[0], scratchPoint[1], hs, hsy, padding);
    }

    /**
     * A closed path counts as filled.
     */
    public boolean isFilled(ItemSingle item) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        return pathData.isClosed();
    }

    /**
     * The command restores the earlier points first so a repeated preview closes the original
     * path, not an already closed one. When closeWith fails the points stay restored and the item
     * is not moved.
     */
    public boolean tryCloseWith(ItemSingle item, LinePath.EdgeType edgeType, ClosePathCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        applyCommand.revertChange(item, bounds, pathData);
        if (pathData.closeWith(edgeType)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    /**
     * Runs closeLoop and, on success, lets the command apply its state and copies the bounds size
     * into the item; on failure nothing else changes.
     */
    public boolean tryOpenCurve(ItemSingle item, LinePath.EdgeType edgeType, ClosePathCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        if (pathData.closeLoop()) {
            applyCommand.applyChange(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    /**
     * Like tryOpenCurve but with closeLoopJoined and a merge command.
     */
    public boolean tryCloseCurve(ItemSingle item, ClosePathMergeCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        if (pathData.closeLoopJoined()) {
            applyCommand.applyChange(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    /**
     * Rotates the points about the bounds center by angle in degrees: 90 gives sin 1 and cos near
     * 0. Bounds are not refreshed here, so a caller must run applyBounds afterward, as
     * tryFlattenTransform does. It returns true in every case.
     */
    public boolean rotate(float angle) {
        double radians = Math.toRadians(angle);
        float cx = bounds.getCenterX();
        float cy = bounds.getCenterY();
        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);
        pathData.rotate(cx, cy, sin, cos);
        return true;
    }

    public boolean tryRemoveSegment(ItemSingle item, int index, RemoveAndBreakEdgeCommand removeSegmentCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Restored first so each try starts from the same points before rotateStart moves the
        // start to index.
        removeSegmentCommand.restoreState(item, bounds, pathData);
        if (pathData.rotateStart(index)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean commitRemove(ItemSingle item, int index, RemoveAndBreakEdgeCommand removeSegmentCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Start is moved with rotateStartTo before the command saves, so the saved state is the
        // changed one.
        if (pathData.rotateStartTo(index)) {
            removeSegmentCommand.saveState(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }
    
    /**
     * The parent-coordinate point goes through mapToLocal then addOrigin, so the search runs among
     * stored points; padding is passed through without conversion. The index comes from
     * LinePath.nearestEnd, and the other indexOf methods below differ only in the LinePath search
     * they call.
     */
    public int indexOfNearestEnd(ItemSingle item, float px, float py, float padding, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.nearestEnd(scratchPoint[0], scratchPoint[1], padding, index);
    }
    
    /**
     * Same conversion as indexOfNearestEnd, searched with nearestAnchor.
     */
    public int indexOfNearestAnchor(ItemSingle item, float px, float py, float padding, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.nearestAnchor(scratchPoint[0], scratchPoint[1], padding, index);
    }
    
    /**
     * Same conversion, searched with nearestStart.
     */
    public int indexOfNearestStart(ItemSingle item, float px, float py, float padding, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.nearestStart(scratchPoint[0], scratchPoint[1], padding, index);
    }

    /**
     * Same conversion, searched with nearestHandle.
     */
    public int indexOfNearestHandle(ItemSingle item, float px, float py, float padding, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.nearestHandle(scratchPoint[0], scratchPoint[1], padding, index);
    }

    /**
     * Same conversion, searched with nearestControl.
     */
    public int indexOfNearestControl(ItemSingle item, float px, float py, float padding, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.nearestControl(scratchPoint[0], scratchPoint[1], padding, index);
    }

    /**
     * Same conversion, searched with nearestJoint.
     */
    public int indexOfNearestJoint(ItemSingle item, float px, float py, float padding, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.nearestJoint(scratchPoint[0], scratchPoint[1], padding, index);
    }

    /**
     * Same conversion, but nearPointIndex takes no starting index.
     */
    public int indexOfNearPoint(ItemSingle item, float px, float py, float padding) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.nearPointIndex(scratchPoint[0], scratchPoint[1], padding);
    }

    /**
     * Same conversion, searched with hitPointIndex.
     */
    public int indexOfHitPoint(ItemSingle item, float px, float py, float padding) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        return pathData.hitPointIndex(scratchPoint[0], scratchPoint[1], padding);
    }

    public boolean hasPointAt(ItemSingle item, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // The answer is LinePath.canCloseAt for this index.
        return pathData.canCloseAt(index);
    }
    public boolean hasHandleAt(ItemSingle item, int index) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // The answer is LinePath.canRemovePoint for this index.
        return pathData.canRemovePoint(index);
    }

    /**
     * Compares straight-line distance in parent coordinates with radius, strictly: a node 3 across
     * and 4 down from (px,py) is 5 away, so it hits only when radius is above 5. An index with no
     * node gives false.
     */
    public boolean hitTestHandle(ItemSingle item, int index, float radius, float px, float py) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        LinePath.Node pt = pathData.getNode(index);
        if (pt == null)
            return false;
        scratchPoint[0] = pt.getX();
        scratchPoint[1] = pt.getY();
        subtractOrigin(scratchPoint);
        item.mapToParent(scratchPoint);
        float dx = scratchPoint[0] - px;
        float dy = scratchPoint[1] - py;
        return (float) Math.sqrt(dx * dx + dy * dy) < radius;
    }

    public boolean isSelectable(ItemSingle item) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // The answer is LinePath.canClose.
        return pathData.canClose();
    }

    public void setFillRule(LinePathSettings windingState) {
        // The fill type goes on renderPath at once and into the settings that pathData keeps.
        renderPath.setFillType(windingState.getFillType());
        pathData.setSettings(windingState);
    }

    public boolean forceApply(ItemSingle item, boolean xformShape, SetAutoSmoothAllCommand setPointXform) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // The command saves the current points, the item takes the bounds size and renderPath is
        // rebuilt; the result is true in every case.
        setPointXform.saveState(item, bounds, pathData);
        item.setSize(bounds.getWidth(), bounds.getHeight());
        refreshRender();
        return true;
    }

    public boolean tryPush(ItemSingle item, int index, boolean verifyLast, SetAutoSmoothCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // verifyLast is negated before being passed as the second setPointSmooth argument; state
        // is saved only when that call succeeds.
        if (pathData.setPointSmooth(index, ! verifyLast)) {
            applyCommand.saveState(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryMove(ItemSingle item, int nodeIndex, boolean directional, SetAutoSmoothCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Restored first so dragging over several calls changes the original points, not the
        // previous try.
        applyCommand.restoreState(item, bounds, pathData);
        if (pathData.setPointSmooth(nodeIndex, directional)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryReverse(ItemSingle item, boolean directional, SetAutoSmoothAllCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Same restore-then-change order as tryMove, for every point at once through setAllSmooth.
        applyCommand.restoreState(item, bounds, pathData);
        if (pathData.setAllSmooth(directional)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }
    
    /**
     * Mirrors the points about the bounds center with the flip's scale factors; null or None
     * returns false and leaves the points alone. Bounds are not refreshed here.
     */
    public boolean applyDelta(ItemPlacement.Flip vec) {
        if (vec == null || vec == ItemPlacement.Flip.None)
            return false;
        float fx = vec.getScaleX();
        float fy = vec.getScaleY();
        float cx = bounds.getCenterX();
        float cy = bounds.getCenterY();
        pathData.scaleAbout(cx, cy, fx, fy);
        return true;
    }

    /**
     * Paints the rendered path with the given {@link ShapeDrawer}.
     * @param renderer a {@link ShapeDrawer} to paint on.
     * @param current a {@link MatrixHolder} to use for temp content.
     */
    @Override
    public void draw(ShapeDrawer renderer, MatrixHolder current) {
        // With a zero center the stored points are already in the local frame and are drawn
        // directly.
        if (atOrigin) {
            renderer.drawPath(renderPath);
        } else {
            renderer.saveState();
            float dx = -bounds.getCenterX();
            float dy = -bounds.getCenterY();
            // Moves the canvas by the negative center so a stored point lands at its local
            // position: center (10,4) shifts drawing by (-10,-4).
            renderer.translateCanvas(dx, dy);
            Shader shader = renderer.getPaint().getShader();
            Matrix original = null;
            // The canvas shift would also move a shader's pattern, so its local matrix is pushed
            // back by the center, +(10,4) in the example, to keep it in place on the item. This
            // only happens when both a shader and a MatrixHolder are present.
            if ((current != null) && (shader != null)) {
                original = current.getMatrix();
                shader.getLocalMatrix(original);
                // A copy is changed so original keeps the shader's own matrix for the restore
                // after drawing.
                Matrix swap = renderer.copyMatrix(original);
                swap.postTranslate(-dx, -dy);
                shader.setLocalMatrix(swap);
            }
            renderer.drawPath(renderPath);
            if ((shader != null) && (current != null))
                shader.setLocalMatrix(original);
            renderer.restoreState();
        }
    }

    public boolean tryAddCurve(ItemSingle item, int edgeIndex, LinePath.EdgeType edgeType, DeletePointCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Restored first, then removePoint at edgeIndex; on success the item follows the new
        // bounds.
        applyCommand.revertChange(item, bounds, pathData);
        if (pathData.removePoint(edgeIndex)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }
    public boolean commitAddCurve(ItemSingle item, int edgeIndex, LinePath.EdgeType edgeType, DeletePointCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // insertPoint runs before the command records, so the recorded state includes the new
        // point.
        if (pathData.insertPoint(edgeIndex, edgeType)) {
            applyCommand.applyChange(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }
    public boolean tryCurveTo(ItemSingle item, float x1, float y1, float x2, float y2, float x3, float y3, CommandPathEdgePenTo curveCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // recordAfter runs before any point changes, so it sees the path as it was at this call.
        curveCommand.recordAfter(item, bounds, pathData);
        // Each of the three points goes parent to local to stored; the third is read straight from
        // scratchPoint in the cubicTo call.
        scratchPoint[0] = x1;
        scratchPoint[1] = y1;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        x1 = scratchPoint[0];
        y1 = scratchPoint[1];
        scratchPoint[0] = x2;
        scratchPoint[1] = y2;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        x2 = scratchPoint[0];
        y2 = scratchPoint[1];
        scratchPoint[0] = x3;
        scratchPoint[1] = y3;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        if (pathData.cubicTo(x1, y1, x2, y2, scratchPoint[0], scratchPoint[1])) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryFinishCurve(ItemSingle item, CommandPathEdgePenTo curveCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // The last point is removed before the command records, so the recorded state is the
        // shortened path.
        if (pathData.removeLastPoint()) {
            curveCommand.recordBefore(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean isOpen(ItemSingle item) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        return ! pathData.isClosed();
    }

    public boolean tryCloseShape(ItemSingle item, CommandItemPathEdgeTo shapeClose) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Same steps as tryFinishCurve, recorded into an edge command.
        if (pathData.removeLastPoint()) {
            shapeClose.recordBefore(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryAppendBlock(ItemSingle item, Polyline.PointArray vlen, CommandPathEdgeSetting stateCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        int count = vlen.size;
        // A non-empty array cuts the path to its length; an empty one returns false and changes
        // nothing.
        if (count > 0) {
            pathData.truncateTo(count);
            stateCommand.recordBefore(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryToggleClosed(ItemSingle item, CommandPathOpen shapeToggle) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Records, then closes with closeLoop; the item follows the bounds only on success.
        shapeToggle.recordAfter(item, bounds, pathData);
        if (pathData.closeLoop()) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryHitSegment(ItemSingle item, int edgeIndex, LinePath.EdgeType edgeType, ChangeEdgeTypeCommand tryCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Restored first so each try sets the type on the original edge, then setEdgeType at
        // edgeIndex.
        tryCommand.revertChange(item, bounds, pathData);
        if (pathData.setEdgeType(edgeIndex, edgeType)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }
    
    public boolean commitTypedSegment(ItemSingle item, LinePath.EdgeType edgeType, CommandPathOpen shapeToggle) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // closeWith runs before recordBefore, so the record holds the closed path.
        if (pathData.closeWith(edgeType)) {
            shapeToggle.recordBefore(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the path as one edge across the given box, centered on zero, and puts the item at
     * the box center with rotation cleared. Example: (0,0) to (40,20) gives center (20,10) and an
     * edge from (-20,-10) to (20,10).
     */
    public boolean tryResizeRect(ItemSingle item, float minx, float miny, float maxx, float maxy) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        item.setRotation(0f);
        float cx = (minx + maxx) * .5f;
        float cy = (miny + maxy) * .5f;
        float x1 = minx - cx;
        float y1 = miny - cy;
        float x2 = maxx - cx;
        float y2 = maxy - cy;
        if (pathData.setSingleEdge(x1, y1, x2, y2)) {
            updateOriginFlag();
            item.setPosition(cx, cy, bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }

    /**
     * Converts the point to stored coordinates and adds an edge of the given type ending there.
     */
    public boolean tryMoveAnchor(ItemSingle item, float x, float y, LinePath.EdgeType edgeType, CommandItemPathEdgeTo moveCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        moveCommand.recordAfter(item, bounds, pathData);
        scratchPoint[0] = x;
        scratchPoint[1] = y;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        if (pathData.addEdge(scratchPoint[0], scratchPoint[1], edgeType)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    /**
     * Only for a path of at most one edge. Without clickEdge it moves the existing control: the
     * start handle of a quad edge or the end handle of a cubic one, and a linear edge gives false.
     * With clickEdge it adds a control to a linear or quad edge through addControl, giving false
     * when that fails.
     */
    public boolean tryMoveControl(ItemSingle item, boolean clickEdge, float px, float py) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        float x = px;
        float y = py;
        scratchPoint[0] = x;
        scratchPoint[1] = y;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        x = scratchPoint[0];
        y = scratchPoint[1];
        // The point is converted before this check, but with more than one edge nothing is
        // changed.
        if (pathData.getEdgeCount() > 1) {
            return false;
        }
        LinePath.Edge edge = pathData.getEdge(0);
        if (edge != null) {
            LinePath.EdgeType edgeType = edge.getType();
            if (! clickEdge) {
                if (edgeType == LinePath.EdgeType.Quad) {
                    edge.startHandle.setX(x);
                    edge.startHandle.setY(y);
                } else if (edgeType == LinePath.EdgeType.Cubic) {
                    edge.endHandle.setX(x);
                    edge.endHandle.setY(y);
                } else {
                    return false;
                }
            } else {
                if (((edgeType == LinePath.EdgeType.Linear) ||
                (edgeType == LinePath.EdgeType.Quad)) && edge.addControl(x, y)) {
                } else {
                    return false;
                }
            }
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryPlacePoint(ItemSingle item, float x, float y) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = x;
        scratchPoint[1] = y;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        // placePoint decides what the stored point does; the item follows only when it succeeds.
        if (pathData.placePoint(scratchPoint[0], scratchPoint[1])) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryMoveEndpoint(ItemSingle item, float x, float y, CommandPathEdgePenTo applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Recorded first, then a line to the converted point through lineTo.
        applyCommand.recordAfter(item, bounds, pathData);
        scratchPoint[0] = x;
        scratchPoint[1] = y;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        x = scratchPoint[0];
        y = scratchPoint[1];
        if (pathData.lineTo(x, y)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryMoveCurve(ItemSingle item, 
        float x1, float y1, float x2, float y2, CommandPathEdgePenTo applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Both points are converted in turn before quadLineTo gets them; the second is copied out
        // before nothing else overwrites it.
        applyCommand.recordAfter(item, bounds, pathData);
        scratchPoint[0] = x1;
        scratchPoint[1] = y1;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        x1 = scratchPoint[0];
        y1 = scratchPoint[1];
        scratchPoint[0] = x2;
        scratchPoint[1] = y2;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        x2 = scratchPoint[0];
        y2 = scratchPoint[1];
        if (pathData.quadLineTo(x1, y1, x2, y2)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryDragPoint(ItemSingle item, int index, float px, float py, CommandPathEdgeAnchor dragCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // recordAfter before moveHandle; tryDragHandle below does the same move without recording.
        dragCommand.recordAfter(item, bounds, pathData);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        if (pathData.moveHandle(index, scratchPoint[0], scratchPoint[1])) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean commitDrag(ItemSingle item, int index, float px, float py, CommandPathEdgeAnchor dragCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Records the dragged state and resizes the item; the coordinates are not read and the
        // result is true in every case.
        dragCommand.recordBefore(item, bounds, pathData);
        item.setSize(bounds.getWidth(), bounds.getHeight());
        refreshRender();
        return true;
    }

    /**
     * Moves handle index without touching a command, so each drag step costs no recording.
     */
    public boolean tryDragHandle(ItemSingle item, int index, float px, float py, CommandPathEdgeAnchor dragCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        if (pathData.moveHandle(index, scratchPoint[0], scratchPoint[1])) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryUpdateValue(ItemSingle item, int index, Object value, float px, float py, CommandPathEdgeMarker curveCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Recorded first, then moveTo changes entry index using value and the stored point.
        curveCommand.recordAfter(item, bounds, pathData);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        if (pathData.moveTo(index, value, scratchPoint[0], scratchPoint[1])) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean commitValue(ItemSingle item, int index, Object value, float px, float py, CommandPathEdgeMarker dragCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Saves the current state and resizes; true in every case.
        dragCommand.recordBefore(item, bounds, pathData);
        item.setSize(bounds.getWidth(), bounds.getHeight());
        refreshRender();
        return true;
    }

    /**
     * Same move as tryUpdateValue without any recording.
     */
    public boolean tryUpdateValueAt(ItemSingle item, int index, Object value, float px, float py, CommandPathEdgeMarker dragCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = px;
        scratchPoint[1] = py;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        if (pathData.moveTo(index, value, scratchPoint[0], scratchPoint[1])) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }

    public boolean tryReshape(ItemSingle item, Polyline.PointArray vlen, CommandPathEdgeSetting stateCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // lastPoint and nextIndex are read before anything is appended, so they point at the join
        // between the old path and the new edges.
        stateCommand.recordAfter(item, bounds, pathData);
        LinePath.Node lastPoint = pathData.lastPoint();
        int nextIndex = pathData.lastIndex();
        int count = vlen.size;
        // Each point of vlen becomes a cubic edge; the first rejected point returns false right
        // away, leaving edges added so far and no applyBounds.
        for (int i = 0 ; i < count; i++) {
            float [] vals = vlen.coords;
            scratchPoint[0] = vals[i * 2];
            scratchPoint[1] = vals[i * 2 + 1];
            item.mapToLocal(scratchPoint);
            addOrigin(scratchPoint);
            if (! pathData.addEdge(scratchPoint[0], scratchPoint[1], LinePath.EdgeType.Cubic))
                return false;
        }
        // A corner node (one that is not auto-smooth, so isAutoSmooth() is false) at the join is
        // briefly made smooth so recalcControls gives a smooth outgoing control, and then turned
        // back into a corner.
        if (! lastPoint.isAutoSmooth()) {
            LinePath.Edge edge1 = pathData.getEdge(nextIndex+1);
            LinePath.Edge edge0 = pathData.getEdge(nextIndex);
            if ((edge0 != null) && (edge1 != null)) {
                lastPoint.setAutoSmooth(true);
                edge1.recalcControls();
                lastPoint.setAutoSmooth(false);
                // For a curved incoming edge, edge1's start handle is put on the line from edge0's
                // coord(1) through the join, keeping the length recalcControls gave. Join (10,0),
                // coord(1) (6,0) and length 3 give direction (4,0), scale 0.75 and handle (13,0).
                if (edge0.getType() != LinePath.EdgeType.Linear) {
                    float cx = edge1.startNode.getX();
                    float cy = edge1.startNode.getY();
                    float len = VectorMath.distance(cx, cy, edge1.startHandle.getX(), edge1.startHandle.getY());
                    float dx = cx - edge0.coordX(1);
                    float dy = cy - edge0.coordY(1);
                    float scale = len / VectorMath.distance(0, 0, dx, dy);
                    edge1.startHandle.set(cx + dx * scale, cy + scale * dy);
                }
            }
        }
        applyBounds(item);
        refreshRender();
        return true;
    }

    public boolean tryConvertSegment(ItemSingle item, LinePath.EdgeType edgeType, float x, float y, CommandPathEdgePenTo curveCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        scratchPoint[0] = x;
        scratchPoint[1] = y;
        item.mapToLocal(scratchPoint);
        addOrigin(scratchPoint);
        x = scratchPoint[0];
        y = scratchPoint[1];
        // Works on the last edge only; a path with no edges gives false after the point has been
        // converted.
        LinePath.Edge edge = pathData.lastEdge();
        if (edge == null)
            return false;
        LinePath.EdgeType edgeType0 = edge.getType();
        // Same type: a quad moves its start handle and a cubic its end handle, and the end node
        // becomes Straight; a linear edge gives false.
        if (edgeType0 == edgeType) {
            if (edgeType == LinePath.EdgeType.Quad) {
                edge.startHandle.setX(x);
                edge.startHandle.setY(y);
                edge.endNode.setType(ArrowTypes.ArrowStyle.Straight);
            } else if (edgeType == LinePath.EdgeType.Cubic) {
                edge.endHandle.setX(x);
                edge.endHandle.setY(y);
                edge.endNode.setType(ArrowTypes.ArrowStyle.Straight);
            } else {
                return false;
            }
        } else if (((edgeType0 == LinePath.EdgeType.Linear) && (edgeType == LinePath.EdgeType.Quad) ||
        ((edgeType0 == LinePath.EdgeType.Quad) && (edgeType == LinePath.EdgeType.Cubic))) && 
        edge.addControl(x, y)) {
            applyBounds(item);
            refreshRender();
            // Set after the render rebuild, so renderPath is built before this style change.
            edge.endNode.setType(ArrowTypes.ArrowStyle.Straight);
            return true;
        } else {
            return false;
        }
        applyBounds(item);
        refreshRender();
        return true;
    }

    public boolean tryInsertPoint(ItemSingle item, int index, ChangeEdgeTypeCommand command) {
        // The command applies its own state; there is no check, index is not read, and the result
        // is true in every case.
        command.applyChange(item, bounds, pathData);
        applyBounds(item);
        refreshRender();
        return true;
    }
    
    public boolean tryRemovePoint(ItemSingle item, int index, SplitEdgeCommand command) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Restored first so each try splits the original edge at index.
        command.restoreState(item, bounds, pathData);
        if (pathData.splitEdge(index)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }
    
    public boolean tryRestorePoint(ItemSingle item, int index, SplitEdgeCommand command) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        // Edges are joined before the command saves, so the saved state has the joined edge.
        if (pathData.joinEdges(index)) {
            command.saveState(item, bounds, pathData);
            item.setSize(bounds.getWidth(), bounds.getHeight());
            refreshRender();
            return true;
        }
        return false;
    }
    
    public boolean tryApplyHandle(ItemSingle item, ClosePathMergeCommand applyCommand) {
        App.check(pathData != null);
        App.check(item != null);
        App.check(item.getPaintable() == this);
        applyCommand.revertChange(item, bounds, pathData);
        // The command restores the points and also provides the path that closeLoopAngled closes
        // with.
        if (pathData.closeLoopAngled(applyCommand.path)) {
            applyBounds(item);
            refreshRender();
            return true;
        }
        return false;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public PaintablePath copy() {
        // The copy goes through the constructor, so its origin flag and renderPath are worked out
        // from pathData.copy().
        return new PaintablePath(getWidth(), getHeight(), pathData.copy());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setSizeIfChanged(float width, float height) {
        // Old sizes come from bounds, the path's real extent, not from the stored width and
        // height.
        float oldWidth = bounds.getWidth();
        float oldHeight = bounds.getHeight();
        // a dimension of zero cannot be scaled, so it stays at zero
        boolean changed = super.setSizeIfChanged(oldWidth == 0 ? 0 : width, oldHeight == 0 ? 0 : height);
        if (changed) {
            // The scale is read back from getWidth and getHeight after super.setSizeIfChanged. A zero dimension
            // keeps a factor of 1, and a factor of exactly 1 on both axes skips the rescale.
            float sx = oldWidth == 0 ? 1 : getWidth() / oldWidth;
            float sy = oldHeight == 0 ? 1 : getHeight() / oldHeight;
            // Example: bounds 40 by 20 resized to 80 by 20 give sx 2 and sy 1, so the points are
            // scaled. Scaling can move an off-zero center, so the origin flag is recomputed before
            // the rebuild.
            if (!(sx == 1 && sy == 1)) {
                pathData.scale(sx, sy);
                updateOriginFlag();
                refreshRender();
            }
            return true;
        }
        return false;
    }

    /**
     * Paints the path data with the given {@link ShapeDrawer}.
     */
    @Override
    public void drawOverlay(ShapeDrawer renderer, MatrixHolder current, boolean invalidate) {
        // Same center offset and shader correction as draw, but LinePath draws itself and gets the
        // invalidate flag.
        if (atOrigin) {
            pathData.draw(renderer, invalidate);
        } else {
            renderer.saveState();
            float dx = -bounds.getCenterX();
            float dy = -bounds.getCenterY();
            renderer.translateCanvas(dx, dy);
            Shader shader = renderer.getPaint().getShader();
            Matrix original = null;
            if ((shader != null) && (current != null)) {
                original = current.getMatrix();
                shader.getLocalMatrix(original);
                Matrix swap = renderer.copyMatrix(original);
                swap.postTranslate(-dx, -dy);
                shader.setLocalMatrix(swap);
            }
            pathData.draw(renderer, invalidate);
            if ((shader != null) && (current != null))
                shader.setLocalMatrix(original);
            renderer.restoreState();
        }
    }

    public void invalidateCache(PathAddCommand command) {
        // Reverses the point order; the command is not read.
        pathData.reverse();
    }

    public void invalidateCache2(PathAddCommand command) {
        // Does exactly what invalidateCache does.
        pathData.reverse();
    }

    public void translateCanvas(ShapeDrawer renderer) {
        // Applies the offset draw uses, so a caller can draw in stored coordinates; with a zero
        // center nothing moves.
        if (! atOrigin) {
            renderer.translateCanvas(-bounds.getCenterX(), -bounds.getCenterY());
        }
    }

    public XmlWriter writeTo(XmlWriter writer) throws IOException {
        // Writes the layout parse reads back; returning the writer lets calls be chained.
        writer.writeChar('{');
        writer.writeFloat(getWidth());
        writer.writeChar(',');
        writer.writeFloat(getHeight());
        writer.writeString(",");
        pathData.write(writer);
        writer.writeString("}");
        return writer;
    }
    
    /**
     * Seeds the pen state from the path's two ends in parent coordinates. The start is a curve
     * start when the first edge is curved and its start node is not a Corner, otherwise a plain
     * start. The end is an anchor alone for a linear last edge; otherwise the end handle is
     * mirrored through the end point: end (10,10) and handle (7,8) give (13,12). The path needs at
     * least one edge.
     */
    public void emitSegments(ItemSingle item, PenDragState penState) {
        // This local hides the field but holds the same object, since getPathData returns the
        // field.
        LinePath pathData = getPathData();
        LinePath.Edge edge = pathData.getEdge(0);
        mapPoint(item, edge.startNode.getX(), edge.startNode.getY());
        if ((edge.type != LinePath.EdgeType.Linear) && 
                    (edge.startNode.getType() != ArrowTypes.ArrowStyle.Corner)) {
            // Copied out before the next mapPoint overwrites scratchPoint.
            float ax = scratchPoint[0];
            float ay = scratchPoint[1];
            mapPoint(item, edge.startHandle.getX(), edge.startHandle.getY());
            penState.setCurveStart(ax, ay, scratchPoint[0], scratchPoint[1]);
        } else {
            penState.setStart(scratchPoint[0], scratchPoint[1]);
        }
        edge = pathData.lastEdge();
        mapPoint(item, edge.endNode.getX(), edge.endNode.getY());
        // Kept in locals because the handle mapping below reuses scratchPoint.
        float endX0 = scratchPoint[0];
        float endY0 = scratchPoint[1];
        if (edge.type == LinePath.EdgeType.Linear) {
            penState.setAnchor(endX0, endY0);
        } else {
            if (edge.type == LinePath.EdgeType.Quad) {
                mapPoint(item, edge.startHandle.getX(), edge.startHandle.getY());
                // A quad ending at a Corner gets a separate anchor and mirror point and returns
                // early, skipping the setCurveAnchor call.
                if (edge.endNode.getType() == ArrowTypes.ArrowStyle.Corner) {
                    penState.setAnchor(endX0, endY0);
                    float sx = endX0 - scratchPoint[0];
                    float sy = endY0 - scratchPoint[1];
                    penState.setMirror(endX0 + sx, endY0 + sy);
                    return;
                }
            } else {
                // A cubic uses its end handle, the control next to the end node, for the mirror.
                mapPoint(item, edge.endHandle.getX(), edge.endHandle.getY());
            }
            float sx = endX0 - scratchPoint[0];
            float sy = endY0 - scratchPoint[1];
            penState.setCurveAnchor(endX0, endY0, endX0 + sx, endY0 + sy);
        }
    }

}
