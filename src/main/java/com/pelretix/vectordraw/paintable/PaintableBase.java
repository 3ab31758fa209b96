package com.pelretix.vectordraw.paintable;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.Copyable;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

public abstract class PaintableBase extends Copyable {

    private float width;
    private float height;

    PaintableBase(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) return true;

        // The match is by type and size only, so subclasses with different content can still
        // compare equal here.
        if (!(other instanceof PaintableBase)) {
            return false;
        }

        final PaintableBase tOther = (PaintableBase) other;

        return Equality.floatsEqual(width, tOther.width) &&
                Equality.floatsEqual(height, tOther.height);
    }

    @Override
    public int hashCode() {
        int hc = HashUtil.seed();
        hc = HashUtil.combine(hc, HashUtil.hashFloat(width));
        hc = HashUtil.combine(hc, HashUtil.hashFloat(height));
        return hc;
    }

    @Override
    public abstract PaintableBase copy();

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Returns whether anything changed, so callers can skip rebuilding derived state. A final copy
     * of setSizeIfChanged that subclasses cannot override.
     */
    public final boolean setSizeChanged(float width, float height) {
        if (width == this.width && height == this.height) {
            return false;
        }
        this.width = width;
        this.height = height;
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

    public boolean setSizeIfChanged(float width, float height) {
        if (width == this.width && height == this.height) {
            return false;
        }
        this.width = width;
        this.height = height;
        return true;
    }

    /**
     * Stores the size without any change test.
     */
    public void setSizeRaw(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
