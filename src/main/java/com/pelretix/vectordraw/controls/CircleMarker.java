/*
 * Square marker control whose side is the given size. When checked, it outlines a rounded square
 * around itself, in grey if disabled, and then always hands drawing to the subclass's drawContent.
 */
package com.pelretix.vectordraw.controls;

import android.graphics.Color;

public abstract class CircleMarker extends ShapeThing{

    protected boolean enabled = true;
    protected boolean checked = false;
    protected float strokeWidth = 4f;
    protected float margin = 10f;
    protected float size;
    protected int color = Color.WHITE;

    public CircleMarker(float size){
        this.size = size;
    }

    public CircleMarker(float size, int color){
        this.size = size;
        this.color = color;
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
    public void drawShape(ShapeDrawer shapeDrawer) {

        // The outline side is the radius plus half the stroke, with a quarter of that as the
        // corner radius; e.g. size 48 gives radius 48-10-4=34, side 36 and corner radius 9.
        float markerSize = getRadius()+strokeWidth * .5f;
        float markerRadius = markerSize / 4;
        if (checked) {
            //draw around the edge
            shapeDrawer.setStrokeStyle(strokeWidth);
            shapeDrawer.setPaintColor(enabled? color: Color.GRAY);
            shapeDrawer.drawRoundRectPathFill(0,0,markerSize, markerSize, markerRadius);
        }
        drawContent(shapeDrawer);
    }

    /**
     * Uses the same rounded square as the checked outline, but filled in the caller's colour.
     */
    public void drawRing(ShapeDrawer shapeDrawer, int ringColor) {
        float markerSize = getRadius()+strokeWidth*.5f;
        float markerRadius = markerSize / 4;
        shapeDrawer.setPaintColor(ringColor);
        shapeDrawer.setFillStyle();
        shapeDrawer.drawRoundRectPathFill(0,0,markerSize, markerSize, markerRadius);
    }

    public abstract void drawContent(ShapeDrawer shapeDrawer);

    public float getRadius(){
        return Math.abs(size - margin - strokeWidth);
    }

    /**
     * A disabled marker keeps its state and reports false; otherwise this returns true only when
     * the value actually flips.
     */
    public boolean setChecked(boolean checked){
        if(!this.enabled) return false;
        boolean result = this.checked !=checked;
        this.checked = checked;
        return result;
    }

}
