/*
 * Draws a square toggle of the given size as a filled rounded square, black when enabled and grey
 * when disabled, with a rounded frame around it while checked.
 */
package com.pelretix.vectordraw.controls;

import android.graphics.Color;

import com.pelretix.vectordraw.layout.Sizes;

public class ToggleThing extends ShapeThing {

    private float size;
    private boolean enabled = true;
    private boolean checked = false;

    public ToggleThing(float size) {
        super();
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
        // Example: size 50, thick 4 and bold 6 give side 40 and radius 10, and the inner square
        // then has side 24 and corner radius 6.
        float side = Math.abs(size - bold - thick);
        float radius = side * 0.25f;

        if (checked) {
            d.setStrokeStyle(thick);
            d.setPaintColor(Color.BLACK);
            d.drawRoundRectPathFill(0, 0, side, side, radius);
        }
        d.setFillStyle();
        if (enabled)
            d.setPaintColor(Color.BLACK);
        else
            d.setPaintColor(Color.GRAY);

        side *= 0.6f;
        d.drawRoundRectPathFill(0, 0, side, side, side * 0.25F);
    }

    // Accessors.

    public boolean setChecked(boolean checked) {
        // Returns true only when the checked state changed; while disabled it keeps the state and
        // returns false.
        if (enabled) {
            // Do nothing when not enabled.
            boolean same = this.checked == checked;
            this.checked = checked;
            return !same;
        } else return false;
    }
}
