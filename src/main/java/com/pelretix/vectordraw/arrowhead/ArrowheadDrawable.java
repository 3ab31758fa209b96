/*
 * Renders a small preview tile of one arrowhead on a short horizontal line for the picker grid.
 * The grid hands it either an Arrowhead or an ArrowheadItem through setUserData, and the item form
 * also sets whether the tile is highlighted. drawShape sizes the picture from the tile size minus
 * padding and stroke. It draws the line and head in scaled canvas units and restores the canvas
 * afterward.
 */
package com.pelretix.vectordraw.arrowhead;

import android.graphics.Color;
import android.graphics.Paint;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

public class ArrowheadDrawable extends ShapeThing {
    private Arrowhead head;
    private float padding;
    private float strokeWidth;
    private Paint paint;
    private LinePosition position;

    /**
     * Pairs one arrowhead with a selection flag; the picker keeps one item per constant and
     * toggles the flags.
     */
    public static class ArrowheadItem {
        private Arrowhead head;
        private boolean selected = false;

        ArrowheadItem(Arrowhead head) {
            this.head = head;
        }

        public Arrowhead getHead() {
            return head;
        }

        public void setSelected(boolean b) {
            selected = b;
        }
    };

    private float width;
    private float height;
    private boolean hasShadow = false;
    private boolean highlighted = false;

    /**
     * The paint passed in here is used only for the sample line and head. Round caps and joins
     * keep the thin strokes from showing square ends.
     */
    public ArrowheadDrawable(float width, float height, float strokeWidth, float padding, LinePosition position, Paint.Style paintStyle) {
        this.paint = PaintFactory.createPaint();
        this.width = width;
        this.height = height;
        this.strokeWidth = strokeWidth;
        this.padding = padding;
        this.position = position;
        this.head = Arrowhead.None;
        this.paint.setStyle(paintStyle);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public Object getUserData() {
        return head;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public void setUserData(Object d) {
        // Null resets to None. An object of any other type leaves the current head and highlight
        // unchanged. Only the item form updates the highlight.
        if (d == null)
            head = Arrowhead.None;
        else if (d instanceof Arrowhead) {
            head = (Arrowhead) d;
        } else if (d instanceof ArrowheadItem) {
            ArrowheadItem item = (ArrowheadItem) d;
            head = item.head;
            highlighted = item.selected;
        }
    }

    @Override
    public void drawShape(ShapeDrawer drawer) {
        float cornerRadius;
        // Inner drawing size after padding and stroke on both sides; example: 72 by 48 with
        // padding 6 and stroke 4 gives 52 by 28.
        float w = width - 2.0f * padding - 2.0f * strokeWidth;
        float h = height - 2.0f * padding - 2.0f * strokeWidth;
        float scale = Math.min(w, h);
        cornerRadius = scale / 8.0f;
        if (head == null) {
            drawer.setPaintColor(Color.GRAY);
            drawer.setStrokeStyle(2.0f * strokeWidth);
            drawer.drawRoundRectPathFill(0.0f, 0.0f, w, h, cornerRadius);
        } else {
            float cx = 0.0f;
            float cy = 0.0f;
            // The sample line runs from -3 to 3, so it covers six eighths of the smaller side;
            // with 52 by 28 the scale is 3.5 and the line is 21 pixels long.
            scale = Math.min(w, h) / 8.0f;
            if (hasShadow) {
                drawer.setPaintColor(Color.GRAY);
                drawer.setStrokeStyle(2.0f);
                drawer.drawCenteredRect(0.0f, 0.0f, scale * 8.0f, scale * 8.0f);
            }
            // The highlight uses only the padding inset, not the stroke inset, so it frames the
            // whole picture.
            if (highlighted) {
                float width = this.width - 2 * padding;
                float height = this.height - 2 * padding;
                drawer.setPaintColor(Color.GREEN);
                drawer.setStrokeStyle(strokeWidth);
                drawer.drawRoundRectPathFill(cx, cy, width, height, cornerRadius);
            }
            // The scale applies only to the line and head; restoreState undoes it so later tiles
            // start unscaled.
            drawer.saveState();
            drawer.scaleCanvas(scale, scale);
            float x1 = -3.0f;
            float y1 = 0.0f;
            float x2 = 3.0f;
            float y2 = 0.0f;
            // The anchor sits at the line end matching the position, or at the centre for M,
            // before draw applies the head's own offset.
            float x0 = position == LinePosition.A ? -3.0f : position == LinePosition.B ? 3.0f : 0.0f;
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(0.4f);
            drawer.setPaint(paint);
            drawer.drawLine(x1, y1, x2, y2);
            // Direction (1, 0) points along the line and (0, 1) across it, in the scaled units.
            head.draw(drawer, getPosition(), x0, y1, 1, 0, 0, 1);
            // Switches back from this tile's own paint before the state is restored.
            drawer.useBasePaint();
            drawer.restoreState();
        }
    }

    public LinePosition getPosition() {
        return position;
    }

    public void setPosition(LinePosition position) {
        this.position = position;
    }

    public void setPaintStyle(Paint.Style paintStyle) {
        this.paint.setStyle(paintStyle);
    }
}
