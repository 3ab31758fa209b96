/*
 * Draws a square control icon of the given size: an optional rounded frame when shadow is on,
 * then, for the UpDown orientation, a filled bar with a triangle at each end. The fill is black
 * when enabled and grey when disabled, and width and height both equal the size passed in.
 */
package com.pelretix.vectordraw.controls;

import android.graphics.Color;

import com.pelretix.vectordraw.layout.Sizes;

public class ArrowThing extends ShapeThing {

    public enum Orientation {UpDown, LeftRight, All;}

    private float size;
    private Orientation orientation;
    private boolean enabled = true;
    private boolean shadow = false;

    public ArrowThing(Orientation orientation, float size) {
        super();
        this.orientation = orientation;
        this.size = size;
    }

    @Override
    public float getHeight() {
        return size;
    }

    @Override
    public float getWidth() {
        return size;
    }

    @Override
    public void drawShape(ShapeDrawer d) {

        float thick = Sizes.getThickLineWidth();
        float bold = Sizes.getBoldLineWidth();
        // The side leaves room for the thick and bold line widths, and abs keeps it non-negative.
        // Example: size 50, thick 4 and bold 6 give side 40 and corner radius 10.
        float side = Math.abs(size - bold - thick);
        float radius = side * 0.25f;

        if (shadow) {
            d.setStrokeStyle(thick);
            d.setPaintColor(Color.BLACK);
            d.drawRoundRectPathFill(0, 0, side, side, radius);
        }
        d.setFillStyle();
        if (enabled)
            d.setPaintColor(Color.BLACK);
        else
            d.setPaintColor(Color.GRAY);

        switch (orientation) {
            case UpDown:
                // Draw a small rectangle
                float innerSide = Math.abs(side - bold) * 0.25f;
                float tail = innerSide * 2;
                d.drawCenteredRect(0, 0, innerSide, tail);
                float arrowWidth = innerSide * 2;
                float arrowHeight = innerSide;
                // Draw a filled triangle above it.
                d.drawTriangleDown(0, -innerSide, arrowWidth, arrowHeight);
                // Draw a filled triangle below it.
                d.drawTriangleUp(0, innerSide, arrowWidth, arrowHeight);
                break;
        }
    }

    // Accessors.

    public boolean isEnabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        // Returns true only when the state actually changed, so a caller can skip a redraw
        // otherwise.
        boolean same = this.enabled == enabled;
        this.enabled = enabled;
        return !same;
    }

    public boolean setShadow(boolean shadow) {
        // While disabled the shadow flag is left as it is and false is returned.
        if (!this.enabled)
            return false;
        boolean same = this.shadow == shadow;
        this.shadow = shadow;
        return !same;
    }
}
