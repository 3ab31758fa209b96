package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.anchor.GridPosition;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.menu.GridSettings;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.units.AngleUtil;

import java.util.ArrayList;

/**
 * A general purpose action class for transformations of a drawable item.
 * It keeps the item's initial placement and the placement being edited.
 */
public class SelectionTransform extends Action {
    
    final ItemPlacement initialTransform;
    final ItemPlacement currentTransform;
    final HistoryState host;
    final DrawableNode target;
    final GridSettings snapper;
    
    GroupSnapshot snapshot = null;

    /**
     * Creates an Action to apply a multi-component placement to a node.
     *
     * @param host        the history node that manages this action (for refresh)
     * @param item        the target to apply the transform to
     * @param placement   the complete placement (x/y/w/h/rotation/flip)
     */
    public SelectionTransform(HistoryState host, DrawableNode item, ItemPlacement placement) {
        this.initialTransform = new ItemPlacement();
        this.currentTransform = new ItemPlacement();
        this.host = host;
        this.target = item;
        item.copyPlacementTo(initialTransform);
        currentTransform.copyFrom(placement);
        this.snapper = null;
    }
    
    /**
     * Creates an Action to snapshot/restore a node or groups transform.
     * The current transform starts as a copy of the initial transform.
     * 
     * @param host    the history node that manages this action (for refresh)
     * @param item    the target to apply the transform to
     * @param snapper the gridsettings used to snap
     */
    public SelectionTransform(HistoryState host, DrawableNode item, GridSettings snapper) {
        this.initialTransform = new ItemPlacement();
        this.currentTransform = new ItemPlacement();
        this.host = host;
        this.target = item;
        item.copyPlacementTo(initialTransform);
        item.copyPlacementTo(currentTransform);
        this.snapper = snapper;
    }
    
    /**
     * An alternate constructor without a host or grid snapping.
     * currentTransform and initialTransform start the same.
     * 
     * @param item the target to apply the transform to
     */
    public SelectionTransform(DrawableNode item) {
        this.initialTransform = new ItemPlacement();
        this.currentTransform = new ItemPlacement();
        this.host = null;
        this.target = item;
        item.copyPlacementTo(initialTransform);
        item.copyPlacementTo(currentTransform);
        this.snapper = null;
    }
    
    @Override public void apply() {
        ensureSnapshot();
        target.setPlacement(currentTransform);
    }
    
    /**
     * Redo reapplies the placement and then brings the group bounds up to date.
     */
    @Override public void redo() {
        apply();
        commitGroupEdit();
    }
    
    /**
     * For a group, restoring the saved children puts back every child. Setting the group placement
     * alone would not do that.
     */
    @Override public void undo() {
        GroupSnapshot group = ensureSnapshot();
        if (group != null) {
            group.restore();
        }
        else {
            target.setPlacement(initialTransform);
        }
    }
    
    /**
     * Projects (width, height) onto the unit diagonal (1, -1)/√2. For (2, 0) the result is about
     * 1.414.
     */
    public static float diagonalDifference(float width, float height) {
        return width * 0.70710677F + height * -0.70710677F;
    }
    
    /**
     * Projects (width, height) onto the unit diagonal (1, 1)/√2. For (1, 1) the result is about
     * 1.414, the length of that vector.
     */
    public static float diagonalSum(float width, float height) {
        return width * 0.70710677F + height * 0.70710677F;
    }
    
    /**
     * The group snapshot is built lazily on the first apply or undo, and only for ShapeGroup
     * targets. It records the child placements from before this action first changed them.
     */
    GroupSnapshot ensureSnapshot() {
        if (target instanceof ShapeGroup && snapshot == null) {
            snapshot = new GroupSnapshot();
        }
        return snapshot;
    }
    
    /**
     * Inner class for group-specific undo.
     */
    class GroupSnapshot {
        ArrayList<ItemPlacement> children;

        GroupSnapshot() {
            this.children = new ArrayList<>();
            if (target instanceof ShapeGroup) {
                 ((ShapeGroup)target).collectTransforms(children, 0);
            }
        }

        public void restore() {
            if (target instanceof ShapeGroup) {
                ((ShapeGroup)target).applyTransforms(children, 0);
            }
        }
    }
    
    /**
     * Returns the target's value formatted as an angle, or null without a target.
     */
    public String getLabel() {
        if(target != null) {
            return AngleUtil.formatAngle(target.getRotationPdu());
        }
        return null;
    }

    /**
     * Flips the current transform horizontally.
     */
    public void resetOffset() {
        currentTransform.flipHorizontal();
    }
    
    /**
     * Flips the current transform vertically.
     */
    public void normalizeOffset() {
        currentTransform.flipVertical();
    }
    
    
    /**
     * Refreshes the views of the host selection, if there is one.
     */
    public void refreshHost() {
        if (host instanceof MultiSelection) {
            ((MultiSelection) host).refreshViews();
        }
    }
    
    /**
     * Updates the bounds of a group target after an edit.
     * Returns false if the target is not a group.
     */
    public boolean commitGroupEdit() {
        if (target instanceof ShapeGroup) {
            if (host instanceof MultiSelection) {
                ((MultiSelection) host).refreshAfterChange();
            }
            else {
                ((ShapeGroup) target).recomputeAllBounds();
            }
            
            return true;
        }
        return false;
    }


    /**
     * Moves the item based on a relative displacement.
     * @param anchor The handle whose edges are snapped to the grid.
     * @param x      Horizontal displacement.
     * @param y      Vertical displacement.
     */
    public boolean dragBy(GridPosition anchor, float x, float y) {
        // Remember the current position to detect a change
        float sx = currentTransform.getX(), sy = currentTransform.getY();
        // Each call starts from the initial position, so x and y are the total displacement since
        // the drag began and not a step; this keeps rounding from building up over many calls.
        currentTransform.copyPosition(initialTransform);
        currentTransform.moveBy(x, y);
        Anchor ac = anchor == null ? null : anchor.toAnchor();
        
        if(ac != null && ac != Anchor.Centre && snapper != null && snapper.isSnapToGrid()) {
            // Snap the edges
            float fx = ac.horizontal.toFactor(), fy = ac.vertical.toFactor();
            float tx = fx * currentTransform.getWidth() * 0.5f;
            float ty = fy * currentTransform.getHeight() * 0.5f;
            
            // Snap the edge, then subtract the offset to find the new center
            currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
            currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
    
            // An unchanged position returns false without touching the target, so callers can skip
            // a redraw.
            if(currentTransform.getX() == sx && currentTransform.getY() == sy) {
                return false;
            }
        }
        else {
            // Without a usable handle the centre itself is snapped, whether or not snap-to-grid is
            // on, as long as there is a snapper.
            if(snapper != null) {
                currentTransform.setX(snapper.snapX(currentTransform.getX()));
                currentTransform.setY(snapper.snapY(currentTransform.getY()));
            }
    
            if(currentTransform.getX() == sx && currentTransform.getY() == sy) {
                return false;
            }
        }
        
        target.setPlacement(currentTransform);
        refreshHost();
        return true;
    }
    
    /**
     * Moves the item by a displacement constrained to the direction of a handle.
     * @param anchor The handle that is dragged.
     * @param x      Horizontal displacement.
     * @param y      Vertical displacement.
     */
    public boolean resizeFromHandle(Anchor anchor, float x, float y) {
        if(anchor == null) {
            return false;
        }
        
        // Remember the current position to detect a change
        float sx = currentTransform.getX(), sy = currentTransform.getY();
        currentTransform.copyPosition(initialTransform);
        
        // Without rotation the item moves along the page axes
        boolean noRotation = currentTransform.getRotation() == 0;
        
        // Offsets from the centre to the handle's edges, used for snapping
        float fx = anchor.horizontal.toFactor(), fy = anchor.vertical.toFactor();
        float tx = fx * currentTransform.getWidth() * 0.5f;
        float ty = fy * currentTransform.getHeight() * 0.5f;
        
        if(noRotation) {
            if(anchor == Anchor.LeftCentre || anchor == Anchor.RightCentre) {
                currentTransform.moveBy(x, 0);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
                }
            }
            else if(anchor == Anchor.TopCentre || anchor == Anchor.BottomCentre) {
                currentTransform.moveBy(0, y);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
                }
            }
            else if(anchor == Anchor.TopRight || anchor == Anchor.BottomLeft) {
                // Project the displacement onto the handle's diagonal.
                float ld = diagonalSum(x, y), dl = 0.70710677F * ld;
                currentTransform.moveBy(dl, dl);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
                    currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
                }
            }
            else if(anchor == Anchor.TopLeft || anchor == Anchor.BottomRight) {
                // The TopLeft/BottomRight diagonal runs along (1, -1). A drag of (1, -1) gives a
                // move of (1, -1); a drag of (1, 1) cancels out to 0.
                float ld = diagonalDifference(x, y), dl = 0.70710677F * ld;
                currentTransform.moveBy(dl, -dl);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
                    currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
                }
            }
        }
        else {
            if(anchor == Anchor.LeftCentre || anchor == Anchor.RightCentre) {
                currentTransform.moveRotated(x, 0);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
                    currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
                }
            }
            else if(anchor == Anchor.TopCentre || anchor == Anchor.BottomCentre) {
                currentTransform.moveRotated(0, y);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
                    currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
                }
            }
            else if(anchor == Anchor.TopRight || anchor == Anchor.BottomLeft) {
                // Project the displacement onto the handle's diagonal.
                float ld = diagonalSum(x, y), dl = 0.70710677F * ld;
                currentTransform.moveRotated(dl, dl);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
                    currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
                }
            }
            else if(anchor == Anchor.TopLeft || anchor == Anchor.BottomRight) {
                float ld = diagonalDifference(x, y), dl = 0.70710677F * ld;
                currentTransform.moveRotated(dl, -dl);
                if(snapper != null && snapper.isSnapToGrid()) {
                    currentTransform.setX(snapper.snapX(currentTransform.getX() + tx) - tx);
                    currentTransform.setY(snapper.snapY(currentTransform.getY() + ty) - ty);
                }
            }
            else {
                return false;
            }
        }
        
        if(currentTransform.getX() == sx && currentTransform.getY() == sy) {
            return false;
        }
        
        target.setPlacement(currentTransform);
        refreshHost();
        return true;
    }
    
    /**
     * This method scales/resizes a transform based on a specific handle (anchor) 
     * dragged by the mouse. It supports edge dragging, corner dragging, and aspect 
     * ratio preservation while ensuring the opposite side/center remains fixed.
     * @param anchor      Handle Anchor being dragged
     * @param x           Delta X translation of the handle.
     * @param y           Delta Y translation of the handle.
     * @param fromCentre  Toggle for Center-Scaling
     * @param keepAspect  Toggle for Proportional Scaling
     * @return true if the transformation was successfully applied.
     */
    public boolean resizeWithOptions(Anchor anchor, float x, float y, boolean fromCentre, boolean keepAspect) {
        if(anchor == null) {
            return false;
        }
        
        if(x == 0 && y == 0)  {
            return false;
        }
        
        // Grid snapping of the handle only applies to unrotated items.
        boolean grid = snapper != null && snapper.isSnapToGrid() &&  Math.abs(initialTransform.getRotation()) == 0;
        
        if(!grid) {
            // Scale by size, optionally snapping the size to the grid.
            // Determine the Anchor Point (Pinned Origin)
            // fromCentre  -> CENTER (the displacement counts on both sides)
            // OPPOSITE    -> Pins the object at the handle opposite to the one dragged
            Anchor scaleAt;
            if(fromCentre) {
                // When scaling from the centre both sides move. A handle drag of 5 therefore makes
                // the size 10 larger.
                x *= 2;
                y *= 2;
                scaleAt = Anchor.Centre;
            }
            else {
                scaleAt = anchor.opposite();
            }
            
            if(scaleAt == null) { 
                return false;
            }
            
            // Save current state for dirty checking.
            float sx = currentTransform.getX();
            float sy = currentTransform.getY();
            float sw = currentTransform.getWidth();
            float sh = currentTransform.getHeight();
            ItemPlacement.Flip sf = currentTransform.getFlip();
            
            // Reset transform to initial state before applying new delta.
            // This prevents cumulative errors/drift during drag.
            currentTransform.copyFrom(initialTransform);
            currentTransform.setLockAspectRatio(keepAspect);
    
            float ow = initialTransform.getWidth();
            float oh = initialTransform.getHeight();
            float newWidth, newHeight;
            
            // If keeping the aspect ratio, one axis drives the other
            if(keepAspect && ow != 0 && oh != 0) {
                // Proportional Scaling
                double ar = (double)ow / (double)oh;
                
                boolean yDriven;
                
                // Calculate scaling logic based on handle type
                if(anchor == Anchor.LeftCentre || anchor == Anchor.RightCentre) {
                    // Horizontal drag -> driven by width.
                    newWidth = ow + x * anchor.horizontal.toFactor();
                    newHeight = sh;
                    yDriven = false;
                }
                else if(anchor == Anchor.TopCentre || anchor == Anchor.BottomCentre) {
                    // Vertical drag -> driven by Height.
                    newHeight = oh + y * anchor.vertical.toFactor();
                    newWidth = sw;
                    yDriven = true;
                }
                else if(anchor == Anchor.TopRight || anchor == Anchor.BottomLeft) {
                    // Diagonal sum -> driven by dominant axis (based on aspect ratio).
                    float ld = diagonalSum(x, y);
                    // At ar ≥ 1 width drives the resize, so a square counts as width-driven.
                    if(ar >= 1.0) {
                        // Wide object -> driven by width.
                        newWidth = ow + ld * anchor.horizontal.toFactor();
                        newHeight = sh;
                        yDriven = false;
                    }
                    else {
                        // Tall object -> driven by Height.
                        newHeight = oh + ld * anchor.vertical.toFactor();
                        newWidth = sw;
                        yDriven = true;
                    }
                }
                else if(anchor == Anchor.TopLeft || anchor == Anchor.BottomRight) {
                    // Diagonal Difference
                    float ld = diagonalDifference(x, y);
                    if(ar >= 1.0) {
                        newWidth = ow + ld * anchor.horizontal.toFactor();
                        newHeight = sh;
                        yDriven = false;
                    }
                    else {
                        // The projection is negated so that the vertical drag along this diagonal
                        // has the same sign as the vertical factor.
                        newHeight = oh +  -ld * anchor.vertical.toFactor();
                        newWidth = sw;
                        yDriven = true;
                    }
                }
                else {
                    newHeight = oh + y * anchor.vertical.toFactor();
                    newWidth = sw;
                    yDriven = true;
                }
                
                // Apply Grid Snapping and Aspect Ratio Recalculation
                if(yDriven) {
                    if(snapper != null) {
                        newHeight = snapper.snapToGridSize(newHeight);
                    }
                    // Recalculate Width based on snapped Height
                    newWidth = (float)(newHeight * ar);
                    // Note: Standard snapping doesn't align width here
                }
                else {
                    if(snapper != null) {
                        newWidth = snapper.snapToGridSize(newWidth);
                    }
                    // Recalculate Height based on snapped Width
                    newHeight = (float)(newWidth / ar);
                    // Note: Standard snapping doesn't align height here
                }
            }
            else {
                // Free Scaling (No Aspect Lock)
                // Calculate raw values.
                
                float hf = anchor.horizontal.toFactor();
                float vf = anchor.vertical.toFactor();

                newWidth = ow + x * hf;
                newHeight = oh + y * vf;

                // Apply individual axis snapping.
                // Uses snapToGridSize which should handle size quantization.
                if(snapper != null) {
                    // An axis whose handle factor is 0 is not resized, so it is left unsnapped and
                    // keeps its initial size.
                    if(hf != 0) {
                        newWidth = snapper.snapToGridSize(newWidth);
                    }
                    if(vf != 0) {
                        newHeight = snapper.snapToGridSize(newHeight);
                    }
                }
            }
            
            // Resizing to 0×0 is refused. A single 0 is refused too, unless that side was already
            // 0 before the drag.
            if(newWidth == 0 && newHeight == 0) {
                return false;
            }
            
            if(newWidth == 0 && sw != 0 || newHeight == 0 && sh != 0) {
                return false;
            }
            
            // Apply the tentative scale values (sets currentTransform dimensions).
            currentTransform.shiftForScale(scaleAt, newWidth, newHeight);
            
            // Check if any property actually changed (dirty check)
            if(currentTransform.getX() == sx && currentTransform.getY() == sy 
                    && currentTransform.getWidth() == sw && currentTransform.getHeight() == sh
                    && currentTransform.getFlip() == sf) {
                return false;
            }
        }
        else {
            // Snap the dragged edges of the unrotated item to the grid.
            Anchor scaleAt;
            if(fromCentre) {
                scaleAt = Anchor.Centre;
            }
            else {
                scaleAt = anchor.opposite();
            }
            
            if(scaleAt == null) { 
                return false;
            }
            
            // Save current state for dirty checking.
            float sx = currentTransform.getX();
            float sy = currentTransform.getY();
            float sw = currentTransform.getWidth();
            float sh = currentTransform.getHeight();
            ItemPlacement.Flip sf = currentTransform.getFlip();            

            // Reset transform to initial state.
            float ix = initialTransform.getX();
            float iy = initialTransform.getY();
            float iw = initialTransform.getWidth();
            float ih = initialTransform.getHeight();
            
            currentTransform.copyFrom(initialTransform);
            currentTransform.setLockAspectRatio(keepAspect);
    
            // The pivot position is the edge of the object at the dragged handle
            float ux = anchor.horizontal.toFactor(), uy = anchor.vertical.toFactor();
            // The pivot is the initial edge under the handle. Centre 0, width 100 and factor 1 put
            // the pivot at 50.
            float pivotx = ix + 0.5f * iw * ux;
            float pivoty = iy + 0.5f * ih * uy;
        
            
            
            // The snapped movement of the handle gives the new size
            float newWidth = iw, newHeight = ih;
            // A pivot on the centre means the handle has a zero factor on that axis, so that size
            // stays unchanged.
            if(pivotx != ix) {
                // The size changes by the snapped edge movement times the factor. A pivot at 50, a
                // drag of 7 and a grid of 10 give snapX(57) = 60, so width grows by 10 at factor
                // 1.
                float effx = ux * (snapper.snapX(pivotx + x) - pivotx);
                newWidth += (fromCentre ? effx * 2f : effx);
            }
            if(pivoty != iy) {
                float effy = uy * (snapper.snapY(pivoty + y) - pivoty);
                newHeight += (fromCentre ? effy * 2f : effy);
            }
            
            // Enforce the aspect ratio, driven by the dragged axis
            if(keepAspect && iw != 0 && ih != 0) {
                double inAr = (double)iw / (double)ih;
                boolean yDriven;
                if(anchor == Anchor.LeftCentre || anchor == Anchor.RightCentre) {
                    yDriven = false;
                }
                else if(anchor == Anchor.TopCentre || anchor == Anchor.BottomCentre) {
                    yDriven = true;
                }
                else if(anchor == Anchor.TopRight || anchor == Anchor.BottomLeft) {
                    // Corner handles are driven by height only when the initial item is taller
                    // than it is wide.
                    yDriven = !(inAr >= 1.0);
                }
                else if(anchor == Anchor.TopLeft || anchor == Anchor.BottomRight) {
                    yDriven = !(inAr >= 1.0);
                }
                else {
                    yDriven = false;
                }
                
                if(yDriven) {
                    newWidth = (float)(newHeight * inAr);
                }
                else {
                    newHeight = (float)(newWidth / inAr);
                }
                
            }
            
            
            
            if(newWidth == 0 && sw != 0 || newHeight == 0 && sh != 0) {
                return false;
            }
            
            currentTransform.shiftForScale(scaleAt, newWidth, newHeight);
            
            if(currentTransform.getX() == sx && currentTransform.getY() == sy 
                    && currentTransform.getWidth() == sw && currentTransform.getHeight() == sh
                    && currentTransform.getFlip() == sf) {
                return false;
            }
        }
        
        target.setPlacement(currentTransform);
        refreshHost();
        return true;
    }
    
    /**
     * Rotates the item by a specific relative snapRotation (degrees).
     * @param r The amount to rotate the item.
     */
    public boolean rotateBy(float r) {
        float rotation = currentTransform.getRotation();
        // Only the rotation is reset to the initial value. r is the total angle since the drag
        // started.
        currentTransform.copyRotation(initialTransform);
        
        // 1. Calculate the exact new angle
        currentTransform.rotateBy(r);
    
        // 2. Snap the angle (to the rotation steps, or to whole degrees)
        if(snapper != null && snapper.isRotationSnap()) {
            currentTransform.setRotation(snapper.snapRotation(currentTransform.getRotation()));
        }
        else {
            // With rotation snap off the angle is still rounded to whole degrees, so tiny mouse
            // movements cause no update.
            currentTransform.setRotation(GridSettings.roundToStep(currentTransform.getRotation(), 1));
        }
        
        // Comparing against the rotation held before the call means a drag that keeps the same
        // snapped angle makes no update.
        if(currentTransform.getRotation() != rotation){
            target.setPlacement(currentTransform);
            refreshHost();
            return true;
        }
        return false;
    }
    
    

    /**
     * Rotates the item and maintains the position of a fixed anchor point.
     * @param anchor The handle being dragged; the opposite anchor stays in place.
     * @param r      The relative snapRotation amount (degrees).
     */
    public boolean rotateAroundHandle(Anchor anchor, float r) {
        // Get the opposite anchor - that is used as the center of rotation.
        Anchor atAnchor = anchor.opposite();
        if(atAnchor == null) {
            return false;
        }

        // Remember the current rotation to detect a change.
        float rotation = currentTransform.getRotation();
        // Unlike rotateBy, this resets the whole placement, so any earlier move or resize inside
        // this action is lost.
        currentTransform.copyFrom(initialTransform);
        
        // 1. Capture the position of the fixed anchor
        // We need the relative vector from the center to that anchor
        float vx = atAnchor.horizontal.toFactor();
        float vy = atAnchor.vertical.toFactor();
        
        float originalWidth = initialTransform.getWidth();
        float originalHeight = initialTransform.getHeight();
        
        // Cache the relative position so we can adjust the x/y afterwards.
        double rx = vx * originalWidth * 0.5;
        double ry = vy * originalHeight * 0.5;

        // Rotate this relative vector by the initial object rotation
        double rad = Math.toRadians(initialTransform.getRotation());
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // (ux, uy) is the offset from the centre to the fixed anchor at the initial angle. At 90°
        // the offset (50, 0) becomes (0, 50).
        double ux = rx * cos - ry * sin;
        double uy = rx * sin + ry * cos;

        // 2. Apply the new rotation value
        currentTransform.copyRotation(initialTransform);
        currentTransform.rotateBy(r);

        // 3. Snap the rotation first
        if(snapper != null && snapper.isRotationSnap()) {
            currentTransform.setRotation(snapper.snapRotation(currentTransform.getRotation()));
        }
        else {
            currentTransform.setRotation(GridSettings.roundToStep(currentTransform.getRotation(), 1));
        }
        
        if(currentTransform.getRotation() != rotation){
            // 4. Now that the angle is Nice, find where that same anchor points
            rad = Math.toRadians(currentTransform.getRotation());
            cos = Math.cos(rad);
            sin = Math.sin(rad);
            double ix = rx * cos - ry * sin;
            double iy = rx * sin + ry * cos;
            
            // 5. Calculate how much that anchor point moved due to snapRotation
            // (Difference between where it ended up and where we wanted it originally)
            double deltaX = ux - ix;
            double deltaY = uy - iy;

            // 6. Adjust the position to nullify the movement
            currentTransform.setX((float)(initialTransform.getX() + deltaX));
            currentTransform.setY((float)(initialTransform.getY() + deltaY));
            
            
            target.setPlacement(currentTransform);
            refreshHost();
            return true;
        }
        return false;
    }
    
    public boolean align(MultiSelection.ArrangeAction action, EditorController controller) {
        if(action == null || controller == null) {
            return false;
        }
        
        // getIndex selects the page whose size sets the alignment edges. The page edges are at
        // ±half width and ±half height around the origin.
        PageSize size = controller.getDocument().getPage(getIndex()).getPageSize();
        
        if(size == null) {
            return false;
        }
        
        switch (action) {
            case AlignLeft:
                // The item's minimum x is moved onto the left page edge. Top aligns the maximum y,
                // so y grows upward.
                currentTransform.moveBy(size.getNegativeHalfWidth() - target.getMinX(), 0);
                break;

            case AlignRight:
                currentTransform.moveBy(size.getHalfWidth() - target.getMaxX(), 0);
                break;

            case AlignTop:
                currentTransform.moveBy(0, size.getHalfHeight() - target.getMaxY());
                break;

            case AlignBottom:
                currentTransform.moveBy(0, size.getNegativeHalfHeight() - target.getMinY());
                break;

            case AlignCentreHorizonal:
                currentTransform.setX(0);
                break;

            case AlignCentreVertical:
                currentTransform.setY(0);
                break;

            default:
                // Anything not alignment related is not processed.
                return false;
        }
        
        // Unlike the drag methods, align does not refresh the host.
        target.setPlacement(currentTransform);
        return true;
    }
}
