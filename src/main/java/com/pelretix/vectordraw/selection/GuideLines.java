package com.pelretix.vectordraw.selection;

import android.graphics.Paint;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.menu.EditorController;

/** Visible feedback of the edges of a selected object. */
public class GuideLines {
    /**
     * left and top hold the centre, and right and bottom hold width and height, as the
     * setGuidesWithTicks docs state.
     */
    private float left = 0f, top = 0f, right = 0f, bottom = 0f;
    private float tickAX = 0f, tickBX = 0f, tickAY = 0f, tickBY = 0f;
    private boolean active = false,  ready = true, pinned = false;

    private final Paint paint = PaintFactory.createPaint();

    public GuideLines() {
        // defaults
        paint.setColor(EditorController.guideColor);
        paint.setStyle(Paint.Style.STROKE);
    }
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
    public void deactivate() {
        active = false;
    }

    /**
     * ready is cleared by each set call and only restored by enable(), so new lines report not
     * showing until enable() runs. draw() ignores ready.
     */
    public boolean isShowing() {
        return (active || pinned) && ready;
    }
    public void draw(ShapeDrawer g) {
        if(active || pinned) {
            g.setPaint(paint);
            g.drawCenteredRect(left, top, right, bottom);
            float strokeWidth = paint.getStrokeWidth();
            // Ticks are drawn as hairlines, and the guide stroke width is restored afterwards.
            paint.setStrokeWidth(0);
            if((tickAX > 0) || (tickAY > 0)) {
                g.drawCenteredRect(left, top, tickAX, tickAY);
            }
            if((tickBX > 0) || (tickBY > 0)) {
                g.drawCenteredRect(left, top, tickBX, tickBY);
            }
            paint.setStrokeWidth(strokeWidth);
            g.useBasePaint();
        }
    }
    public void enable() {
        ready = true;
    }
    public void activate() {
        active = true;
    }
    public void setLines(float left, float top, float right, float bottom, float lineWidth) {
        // A negative tick size turns ticks off. draw() only draws a tick when a size is positive.
        this.tickAX = -1;
        this.tickAY = -1;
        this.tickBX = -1;
        this.tickBY = -1;
        this.left = left;
        this.top = top;
        // Growing by the line width keeps the stroke outside the outlined area.
        this.right = right + lineWidth;
        this.bottom = bottom + lineWidth;
        paint.setStrokeWidth(lineWidth);
        ready = false;
    }

    /** @param left X coordinate of the rect centre
     * @param top Y coordinate of the rect centre
     * @param right Width of rect
     * @param bottom Height of rect
     * @param lineWidth Width of line
     * @param tax Tick Length along X Axis of Point A
     * @param tbx Tick Length along X Axis of Point B
     * @param tay Tick Length along Y Axis of Point A
     * @param tby Tick Length along Y Axis of Point B */
    public void setGuidesWithTicks(float left, float top, float right, float bottom, float lineWidth, float tax, float tbx, float tay, float tby) {
        this.tickAX = tax;
        this.tickAY = tay;
        this.tickBX = tbx;
        this.tickBY = tby;
        this.left = left;
        this.top = top;
        this.right = right + lineWidth;
        this.bottom = bottom + lineWidth;
        paint.setStrokeWidth(lineWidth);
        ready = false;
    }
}
