package com.pelretix.vectordraw.paintable;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;

/**
 * Abstract base for anything that can be painted.
 */
public abstract class DrawableNode {

    /**
     * Identifies a paint slot that can be applied to a DrawableNode.
     */
    public enum PaintSlot {
        FILL,
        STROKE,
        FX;

        /**
         * Reports whether the given paint object is a compatible type for this slot.
         *
         * @param paint the paint to test (null is always acceptable)
         */
        public boolean accepts(Object paint) {
            // A null paint clears the slot, so it fits every slot.
            if (paint == null) {
                return true;
            }
            switch (this) {
                case FILL:
                    return paint instanceof Fill;
                case STROKE:
                    return paint instanceof Stroke;
                case FX:
                    return paint instanceof Effect;
            }
            // Only reached if a constant is added without a matching case.
            return false;
        }
    }

    protected ShapeGroup parent = null;
    protected final ItemPlacement placement;
    protected final Bounds bounds = new Bounds();

    public DrawableNode(float x, float y, float rotDegrees, float width, float height) {
        placement = new ItemPlacement();

        placement.setX(x);
        placement.setY(y);
        placement.setRotation(rotDegrees);
        placement.setWidth(width);
        placement.setHeight(height);
    }

    /**
     * Copies the placement and bounds of another node. The paint objects are not copied.
     */
    public DrawableNode(DrawableNode paintable) {
        placement = new ItemPlacement();
        placement.copyFrom(paintable.placement);
        // Bounds are copied along with placement so the copy reports the same extent before its
        // geometry is recomputed.
        bounds.set(paintable.bounds);
    }

    /**
     * The given placement is kept by reference, not copied, so later changes to it move this node
     * too.
     */
    public DrawableNode(final ItemPlacement placement) {
        this.placement = placement;
    }

    public int getWidthPdu() {
        return placement.getWidthPdu();
    }

    public int getXPdu() {
        return placement.getXPdu();
    }

    public boolean isLocked() {
        return placement.isLocked();
    }

    public boolean isFirstInGroup() {
        // A node without a parent is neither first nor last.
        return parent != null && parent.getChild(0) == this;
    }

    public boolean isLastInGroup() {
        // An empty parent gives index -1 here; the node would not be a child of it in that case.
        return parent != null && parent.getChild(parent.getChildCount() - 1) == this;
    }

    public abstract void draw(final ShapeDrawer drawer);

    public abstract void drawContent(final ShapeDrawer shapes, final Viewport viewport);

    /**
     * Paints the object using the provided fill and stroke painters.
     */
    public abstract void drawStyled(ShapeDrawer shapes, Viewport viewport, FillPainter fillPaint, StrokePainter strokePaint);

    /**
     * Reapplies the current fill if it is a picture fill.
     */
    public void reapplyFill() {
        if (getFillInternal() instanceof PictureFill) {
            // Setting the same fill again lets the implementation rebuild state that depends on
            // the picture.
            setFill(getFillInternal());
        }
    }

    /**
     * Handles a change of a picture cache entry.
     */
    public abstract void applyChange(PictureCache.CacheEntry newEntry, int newIndex);

    public void sendBackward() {
        if (parent != null) {
            parent.moveChildUp(this);
        }
    }

    public void bringForward() {
        if (parent != null) {
            parent.moveChildDown(this);
        }
    }

    /**
     * Delegates to {@link ShapeGroup#moveChildToFront(DrawableNode)}.
     */
    public void sendToBack() {
        if (parent != null) {
            parent.moveChildToFront(this);
        }
    }

    /**
     * Sets this item's z-index by delegating to the parent {@link ShapeGroup#moveChildTo}.
     */
    public void setZIndex(final int index) {
        if (parent != null) {
            parent.moveChildTo(this, index);
        }
    }

    public void bringToFront() {
        if (parent != null) {
            parent.moveChildToBack(this);
        }
    }

    /**
     * Updates the geometry of the shape from its placement.
     */
    public abstract void updateGeometry();

    /**
     * Remaps position, flip and rotation through the frame given by the origin (px, py) and the
     * axes (ux, uy) and (vx, vy), then updates the geometry.
     */
    public void applyMatrix(double px, double py, double ux, double uy, double vx, double vy) {
        // Project the item's position, relative to the origin, onto both axes.
        double relX = placement.getX() - px;
        double relY = placement.getY() - py;
        double mu = relX * ux + relY * uy;  // along U
        double mv = relX * vx + relY * vy;  // along V

        // New position is p + mu*U - mv*V.
        placement.setX((float) (px - mv * vx + mu * ux));
        placement.setY((float) (py - mv * vy + mu * uy));

        double currentRadians = Math.toRadians(getRotation());
        // Negated sine with cosine forms the item's rotated vertical axis in screen coordinates.
        double sS = -Math.sin(currentRadians);
        double cC = Math.cos(currentRadians);

        double xM = sS * ux + cC * uy;   // component along U
        double xC = sS * vx + cC * vy;   // component along V

        // Toggle the flip and derive the new rotation from the mapped axis.
        placement.setFlip(placement.getFlip().toggleHorizontal());
        double effCos = -xC;
        double effSin = xM;
        // atan2 maps the axis back into frame coordinates; subtracting 90 degrees converts from an
        // axis angle to the item's rotation, so the result lies in (-270, 90].
        double newRotDegrees = Math.toDegrees(Math.atan2(effCos * vy + effSin * uy, effCos * vx + effSin * ux)) - 90.0;
        placement.setRotation((float) newRotDegrees);

        // Must run last so the geometry reflects the new position, flip and rotation together.
        updateGeometry();
    }

    /**
     * Removes this shape from its parent, if the shape is a child.
     */
    public boolean tryRemoveFromParent() {
        if (parent == null) {
            return false;
        }

        // Returns whatever the parent reports, so false can also mean the parent did not hold this
        // node.
        return parent.removeChild(this);
    }

    /**
     * Copies the other placement into this one.
     */
    public void copyPlacement(ItemPlacement otherPlacement) {
        placement.copyFrom(otherPlacement);
    }

    /**
     * Makes a duplicate of this object.
     */
    public abstract DrawableNode duplicate(boolean symbolReference);

    public abstract void setBounds(float left, float top, float right, float bottom);

    public abstract void rotateAbout(float pivotX, float pivotY, float angle);

    public abstract void resizeRotated(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3);

    /**
     * Reports the current fill, stroke, or effect painter for the given slot.
     *
     * @param slot the paint slot to query
     * @return the corresponding painter, or null if the slot is unknown
     */
    public Object getPaintForSlot(PaintSlot slot) {
        switch (slot) {
            case FILL:
                return getFillInternal();
            case STROKE:
                return getStrokeInternal();
            case FX:
                return getEffect();
        }
        // Only reached if a constant is added without a matching case.
        return null;
    }

    /**
     * Installs the given value into the matching fill, stroke, or effect slot.
     *
     * @param slot the paint slot to assign
     * @param paint the fill, stroke, or effect to install
     */
    public void setSlotValue(PaintSlot slot, Object paint) {
        // Casts throw ClassCastException when paint does not match the slot; callers can check
        // PaintSlot.accepts first. Null passes every cast.
        switch (slot) {
            case FILL:
                setFill((Fill) paint);
                break;
            case STROKE:
                setStroke((Stroke) paint);
                break;
            case FX:
                setEffect((Effect) paint);
                break;
        }
    }

    public abstract void setFill(Fill paint);

    public abstract void setStroke(Stroke paint);

    public abstract void setEffect(Effect paint);

    public abstract void moveBy(float dx, float dy);

    public void copyPlacementTo(ItemPlacement otherPlacement) {
        otherPlacement.copyFrom(placement);
    }

    public abstract void setPlacement(final ItemPlacement newPlacement);

    public Fill getFillPaint() {
        return getFillInternal();
    }

    public XmlWriter writePlacement(final XmlWriter writer) {
        placement.writeTo(writer);
        return writer;
    }

    public abstract Stroke getStrokeInternal();

    public Stroke getStroke() {
        return getStrokeInternal();
    }

    /**
     * Returns the flip state of the placement.
     */
    public ItemPlacement.Flip getFlip() {
        return placement.getFlip();
    }

    /**
     * Sets the group that contains this node.
     */
    public void setParent(final ShapeGroup parentGroup) {
        parent = parentGroup;
    }

    public ShapeGroup getParent() {
        return parent;
    }

    public abstract Fill getFillInternal();

    public abstract Effect getEffect();

    public abstract float getHeight();

    public abstract float getWidth();

    public int getIndexInParent() {
        if (parent == null) {
            // -1 signals no parent, matching the usual indexOf convention.
            return -1;
        }

        return parent.indexOfChild(this);
    }

    public void setLockAspectRatio(final boolean lockAspectRatio) {
        placement.setLockAspectRatio(lockAspectRatio);
    }

    public boolean isLockAspectRatio() {
        return placement.isLockAspectRatio();
    }

    public void setLocked(boolean locked) {
        placement.setLocked(locked);
    }

    /**
     * If this DrawableNode's fill is a PictureFill backed by oldCopy, points it at newEntry and
     * reapplies the fill when that succeeds.
     */
    public void revertFillIf(final PictureCache.CacheEntry oldCopy, final PictureCache.CacheEntry newEntry) {
        Fill current = getFillInternal();
        if (current instanceof PictureFill) {
            PictureFill pictureFill = (PictureFill) current;
            // Compared by identity, so an equal but distinct cache entry does not match. The fill
            // is reapplied only when setPicture reports success.
            if (pictureFill.getBitmap() == oldCopy && pictureFill.setPicture(newEntry)) {
                // The same fill object is passed back so the node picks up the changed picture.
                setFill(pictureFill);
            }
        }
    }

    public float getMaxX() {
        return bounds.right;
    }

    public float getMaxY() {
        return bounds.bottom;
    }

    public float getMinX() {
        return bounds.left;
    }

    public float getMinY() {
        return bounds.top;
    }

    public float getX() {
        return placement.getX();
    }

    public float getY() {
        return placement.getY();
    }

    public float getRotation() {
        return placement.getRotation();
    }

    public float getStrokeWidth() {
        Stroke stroke = getStrokeInternal();
        if (stroke == null) {
            // A missing stroke counts as zero width.
            return 0;
        }

        return stroke.getStrokeWidth();
    }

    public int getHeightPdu() {
        return placement.getHeightPdu();
    }

    public int getRotationPdu() {
        return placement.getRotationPdu();
    }

    public Bounds getBounds() {
        return this.bounds;
    }
}
