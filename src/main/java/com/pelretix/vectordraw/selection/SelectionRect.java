/*
 * Tracks a rectangle between the point where pointer 0 went down and its latest position, and
 * draws it while a drag is on. The touch methods record corners only while enabled, while
 * beginDrag and endDrag separately decide whether draw shows anything. buildShape turns the two
 * corners into Bounds whatever the drag direction.
 */
package com.pelretix.vectordraw.selection;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

/** Displays an axis-aligned rectangular region on the screen. */
public class SelectionRect {
    public enum LineStyle {
        Solid,
        Dashed
    }
    final Paint paint = PaintFactory.createPaint();
    boolean enabled = false;
    boolean dragging = false;
    float startX = 0f, startY = 0f;
    float endX = 0f, endY = 0f;

    public SelectionRect() {
        setColor(Color.BLACK);
        setLineStyle(LineStyle.Solid);
    }
    /**
     * Adding both corners to a reset Bounds gives the same box for a drag from (30,5) to (10,20)
     * as for one from (10,20) to (30,5).
     */
    public Bounds buildShape() {
        Bounds b = new Bounds();
        b.reset();
        b.includePoint(startX, startY);
        b.includePoint(endX, endY);
        return b;
    }

    public void endDrag() {
        dragging = false;
    }
    public boolean isDragging() {
        return dragging;
    }

    /**
     * Only pointer id 0 is handled; other ids return false. Start and end collapse onto the touch
     * point, so a new rectangle starts with zero size.
     */
    public boolean touchDown(int id, float x, float y) {
        if(enabled) {
            switch (id) {
                case 0:
                    endX = startX = x;
                    endY = startY = y;
                    return true;
            }
        }
        return false;
    }
    public boolean touchMove(int id, float x, float y) {
        if (enabled) {
            switch (id) {
                case 0:
                    endX = x;
                    endY = y;
                    return true;
            }
        }
        return false;
    }
    public void draw(ShapeDrawer g) {
        // Nothing is drawn unless the rectangle is both enabled and dragging. For a drag from
        // (10,20) to (30,5) with stroke width 2, the centre is (20,12.5) and the drawn size is 22
        // by 17.
        if (enabled && dragging) {
            // rectangle corners are pushed outwards by half of the stroke width
            float hx = (startX + endX) * 0.5f,
                  hy = (startY + endY) * 0.5f,
                  hw = paint.getStrokeWidth(),
                  wx = Math.abs(endX - startX) + hw,
                  wy = Math.abs(endY - startY) + hw;

            g.setPaint(paint);
            g.drawCenteredRect(hx, hy, wx, wy);
            g.useBasePaint();
        }
    }
    public boolean touchUp(int id, float x, float y) {
        if(enabled && (id == 0)) {
            endX = x;
            endY = y;
            return true;
        }
        return false;
    }
    public void setColor(int c) {
        paint.setColor(c);
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setLineStyle(LineStyle style) {
        paint.setStyle(Paint.Style.STROKE);
        switch (style) {
            case Dashed:
                // Dash and gap are each four times the stroke width at this moment (4 when the
                // width is 0); a later change of stroke width leaves the pattern as it was.
                float dash = paint.getStrokeWidth();
                if(dash == 0f) dash = 1;
                dash *= 4f;
                paint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0f));
                break;
            case Solid: paint.setPathEffect(null); break;
        }
    }

    public void beginDrag() {
        dragging = true;
    }
}
