/*
 * Draws a square control-point marker of side size, either as a gray round rectangle or, when a
 * Shape is attached through setUserData, as that shape filled in blue and scaled into the marker.
 * Selected adds a gray outline around the scaled shape, plus a gray circle when the shape is
 * resizable. Highlighted adds a magenta round rectangle behind the shape. SavedState lets a caller
 * restore the attached shape and the highlight flag in one setUserData call.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Color;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;

/** Draws a single plain control-point marker, round-off rectangle.  If it represents a shape, that will
 * be drawn too and a rect drawn around it and its bounds if necessary.
 */
public class PointMarker extends ShapeThing {
    /**
     * Shape drawn inside the marker; when null, drawShape takes the empty-marker branch.
     */
    private Shape node;
    private float size;
    private float strokeWidth;
    private float padding; // from outer edge to marker node

    private boolean selected = false;
    private boolean highlighted = false;

    /**
     * Passed to setUserData to restore the node and the highlight flag together; handing over a
     * bare Shape leaves highlighted as it was.
     */
    public static class SavedState {
        private Shape node;
        private boolean highlighted = false;

        public SavedState(Shape node) {
            this.node = node;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public Shape getNode() {
            return node;
        }
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public PointMarker(float size, float strokeWidth, float padding) {
        this.size = size;
        this.strokeWidth = strokeWidth;
        this.padding = padding;
    }

    @Override
    public float getHeight() {
        return size;
    }

    @Override
    public Object getUserData() {
        return node;
    }

    @Override
    public float getWidth() {
        return size;
    }

    /**
     * Arguments of any other type are ignored and leave node and highlighted unchanged.
     */
    @Override
    public void setUserData(Object data) {
        if (data == null) {
            node = null;
        } else if (data instanceof Shape) {
            Shape node = (Shape) data;
            this.node = node;
        } else if (data instanceof SavedState) {
            SavedState d = (SavedState) data;
            this.node = d.node;
            this.highlighted = d.highlighted;
        }

    }

    @Override
    public void drawShape(ShapeDrawer shapeDrawer) {
        // Inner space left after padding and stroke on both sides, e.g. size 48, padding 4, stroke
        // 2 gives base 36 and a corner radius of 4.5.
        float base = size - padding * 2 - strokeWidth * 2;
        float cornerRadius = base / 8f;

        if (node != null) {

            float nodeScale = node.getScale();
            float destScale = base * .85f;
            destScale /= Shape.getUnitSize();
            float scaleX;
            float scaleY;
            // In both branches scaleX / scaleY equals nodeScale, and the larger axis gets
            // destScale. For example, nodeScale 2 gives scaleY = destScale / 2, and nodeScale 0.5
            // gives scaleX = destScale / 2.
            if (nodeScale > 1) {
                scaleX = destScale;
                scaleY = scaleX / nodeScale;
            } else {
                scaleY = destScale;
                scaleX = scaleY * nodeScale;
            }

            if (selected) {
                shapeDrawer.setPaintColor(Color.GRAY);
                shapeDrawer.setStrokeStyle(2);
                shapeDrawer.drawCenteredRect(0, 0, scaleX * Shape.getUnitSize(), scaleY * Shape.getUnitSize());
                if (node.isResizable()) {
                    shapeDrawer.setPaintColor(Color.GRAY);
                    // Divides by the mean scale so that, once the canvas is scaled, the circle's
                    // line comes out about 2 wide.
                    shapeDrawer.setStrokeStyle(2 / ((scaleX + scaleY) * .5f));
                    shapeDrawer.saveState();
                    shapeDrawer.scaleCanvas(scaleX, scaleY);
                    shapeDrawer.drawCircle(0, 0, Shape.getUnitSize() * .5f);
                    shapeDrawer.restoreState();
                }
            }

            if (highlighted) {
                // Spans size minus padding only, so it is two stroke widths wider than the base
                // square that bounds the shape.
                float hilite = size - padding * 2;
                shapeDrawer.setPaintColor(Color.MAGENTA);
                shapeDrawer.setStrokeStyle(strokeWidth);
                shapeDrawer.drawRoundRectPathFill(0, 0, hilite, hilite, cornerRadius);
            }

            // The save/restore pair keeps the scale from reaching the drawing done after this
            // call.
            shapeDrawer.saveState();
            shapeDrawer.scaleCanvas(scaleX, scaleY);

            shapeDrawer.setPaintColor(Color.BLUE);
            shapeDrawer.setFillStyle();
            shapeDrawer.drawShape(node);
            shapeDrawer.restoreState();
            shapeDrawer.setPaintColor(Color.GREEN);

        } else {

            shapeDrawer.setPaintColor(Color.GRAY);
            shapeDrawer.setStrokeStyle(strokeWidth * 2);
            shapeDrawer.drawRoundRectPathFill(0, 0, base, base, cornerRadius);
        }

    }
}
