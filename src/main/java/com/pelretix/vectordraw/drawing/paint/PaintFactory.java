/*
 * Builds android.graphics.Paint objects that all start from the anti-alias flag, so every stroke
 * and fill drawn with them has smooth edges; createStroke and createFill only add style, width and
 * colour on top of createPaint.
 */
package com.pelretix.vectordraw.drawing.paint;

import android.graphics.Paint;

/**
 * Makes the anti-aliased paints the views and drawers use.
 */
public class PaintFactory {

    public static Paint createPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public static Paint createStroke(float width, int colour) {
        final Paint paint = createPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(colour);
        return paint;
    }

    public static Paint createFill(int colour) {
        final Paint paint = createPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colour);
        return paint;
    }

    /**
     * The style that draws what an item has: fill and stroke, one of them, or null for neither.
     */
    public static Paint.Style styleFor(boolean fill, boolean stroke) {
        // Both flags give FILL_AND_STROKE; a null result means the item draws nothing, and callers
        // must check for it.
        if (fill && stroke) return Paint.Style.FILL_AND_STROKE;
        if (fill) return Paint.Style.FILL;
        if (stroke) return Paint.Style.STROKE;
        return null;
    }
}
