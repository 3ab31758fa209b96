package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.controls.ShapeDrawer;

/**
 * This is the base class for Tool menu item indicators. Indicators in turn have a shape, and can be e.g. a solid
 * color, or a line thickness sample.
 */
public abstract class Indicator {

    /**
     * Left or top extent of this indicator.
     */
    protected float start;
    /**
     * Stroke thickness of the curve drawn to represent the indicator.
     */
    protected float thickness;
    /**
     * End bounding point of this indicator. This is along the same axis as start.
     */
    protected float end;
    protected boolean selected;

    /**
     * Construct an indicator.
     *
     * @param start     the first bounding box extent of the curve on the main axis of the indicator, left or top usually.
     * @param thickness the stroke thickness for the curve or solid fill for a shape indicator.
     * @param end       the ending extent of the indicator curve on the main axis, right or bottom usually.
     */
    public Indicator(float start, float thickness, float end) {
        this.start = start;
        this.thickness = thickness;
        this.end = end;
    }

    /**
     * @return size of the extent of this indicator on the main axis.
     */
    public float getExtent() {
        // Subtracting thickness inside the abs means the result is the span minus the stroke only
        // when end lies before start; for start 2, end 10, thickness 1 it gives |2 - 10 - 1| = 9,
        // not 7.
        return Math.abs(this.start - this.end - this.thickness);
    }

    /**
     * @return first bounding extent of the indicator line on the main axis, rounded to the nearest integer.
     */
    public int getStartInt() {
        // Adding one half before the cast rounds non-negative values to nearest, e.g. 4.5 gives 5;
        // negative starts truncate toward zero instead, so -0.7 gives 0.
        return (int) (this.start + .5f);
    }

    /**
     * @return boolean whether or not this indicator is selected
     */
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Draw this indicator within the given canvas.
     *
     * @param paint   the canvas to draw this indicator into.
     */
    public abstract void draw(ShapeDrawer paint);

    /**
     * Set the selected status of this shape
     *
     * @param selectedP boolean true if we should draw a selected indicator here.
     */
    public void setSelected(boolean selectedP) {
        this.selected = selectedP;
    }
}
