/*
 * Turns press, drag and release events into relative drag deltas for a subclass. Movement is
 * ignored until the finger leaves a small dead zone around the press point.
 */
package com.pelretix.vectordraw.controls;

public abstract class TouchHandler extends TouchListener {

    /**
     * This value is compared with the squared distance, so the dead zone has radius 6. A move of
     * (4, 4) gives 32 and is ignored; a move of (5, 4) gives 41 and starts the drag.
     */
    private float slop = 36f;
    protected boolean moved = false;
    protected boolean tracking = false;
    protected float downX = 0;
    protected float downY = 0;
    protected float lastX = 0;
    protected float lastY = 0;

    public TouchHandler(){
        super(false);
    }

    public abstract boolean onDrag(float dx, float dy);

    @Override
    public boolean onCancel() {
        tracking = false;
        return true;
    }

    @Override
    public boolean onPress(float x, float y, float unusedW, float unusedH) {
        tracking = true;
        moved = false;
        downX = lastX = x;
        downY = lastY = y;
        return true;
    }

    @Override
    public boolean onDrag(float x, float y, float unusedW, float unusedH) {
        if(tracking) {
            if (!moved) {
                float dx2 = downX - x;
                float dy2 = downY - y;
                if (dx2 * dx2 + dy2 * dy2 > slop)
                    moved = true;

            }
            if (moved)
                if (onDrag(x - lastX, y - lastY)) {
                    lastX = x;
                    lastY = y;
                }
            return true;
        }
        else
            return false;
    }

    @Override
    public final void onHover(float unusedX, float unusedY) {
    }

    @Override
    public boolean onRelease(float unusedX, float unusedY, float unusedW, float unusedH) {
        // A release without a tracked press is reported as unhandled.
        if(! tracking)
            return false;

        tracking = false;
        return true;
    }
}
