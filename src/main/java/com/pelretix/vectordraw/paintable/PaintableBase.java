package com.pelretix.vectordraw.paintable;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.Copyable;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

public abstract class PaintableBase extends Copyable {

    private float x;
    private float y;

    PaintableBase(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) return true;

        // The match is by type and position only, so subclasses with different content can still
        // compare equal here.
        if (!(other instanceof PaintableBase)) {
            return false;
        }

        final PaintableBase tOther = (PaintableBase) other;

        return Equality.floatsEqual(x, tOther.x) &&
                Equality.floatsEqual(y, tOther.y);
    }

    @Override
    public int hashCode() {
        int hc = HashUtil.seed();
        hc = HashUtil.combine(hc, HashUtil.hashFloat(x));
        hc = HashUtil.combine(hc, HashUtil.hashFloat(y));
        return hc;
    }

    @Override
    public abstract PaintableBase copy();

    public float getY() {
        return y;
    }

    public float getX() {
        return x;
    }

    /**
     * Returns whether anything changed, so callers can skip rebuilding derived state. A final copy
     * of setPositionIfChanged that subclasses cannot override.
     */
    public final boolean setPositionChanged(float x, float y) {
        if (x == this.x && y == this.y) {
            return false;
        }
        this.x = x;
        this.y = y;
        return true;
    }

    public abstract void draw(ShapeDrawer drawer, MatrixHolder matrixHolder);

    /**
     * The paintable that is drawn in place of this one; a plain paintable stands for itself.
     */
    public PaintableBase resolve() {
        return this;
    }

    public void drawOverlay(ShapeDrawer shapeDrawer, MatrixHolder matrixHolder, boolean selected) {
    }

    public boolean setPositionIfChanged(float x, float y) {
        if (x == this.x && y == this.y) {
            return false;
        }
        this.x = x;
        this.y = y;
        return true;
    }

    /**
     * Stores the position without any change test.
     */
    public void setPositionRaw(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
