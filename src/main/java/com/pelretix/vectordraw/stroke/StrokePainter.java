/*
 * Pairs a Stroke with the Paint built from it, so drawing code can get a ready Paint and an
 * optional dash PathEffect. setStroke always builds a fresh Paint for the given size. updateSize
 * rebuilds only when there is no Paint yet or the stroke is a gradient. Both replace a zero width
 * or height with 0.001 for hairline strokes before calling applyToPaint. While no stroke is set,
 * every query returns null or false.
 */
package com.pelretix.vectordraw.stroke;

import android.graphics.Paint;
import android.graphics.PathEffect;

import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.paintable.MatrixHolder;

public class StrokePainter extends MatrixHolder {
    /**
     * Both stay null until a stroke is supplied.
     */
    Stroke stroke = null;
    Paint paint = null;

    public StrokePainter() {
    }

    /**
     * A null argument leaves the painter empty; otherwise the Paint comes from applyToPaint with
     * no Paint passed in and a 0 by 0 size, without the hairline adjustment.
     */
    public StrokePainter(SolidStroke solidStroke) {
        if (solidStroke != null) {
            stroke = solidStroke;
            paint = solidStroke.applyToPaint(null,0,0);
        }
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Builds a new PathEffect from the dash pattern on every call.
     */
    public PathEffect getPathEffect() {
        if (stroke == null) {
            return null;
        }
        DashPattern dashEffect = stroke.getDashEffect();
        if (dashEffect == null) {
            return null;
        } else {
            return dashEffect.createEffect();
        }
    }

    public Stroke getStroke() {
        return stroke;
    }

    public boolean hasPathEffect() {
        if (stroke == null) {
            return false;
        }
        return stroke.getDashEffect() != null;
    }

    /**
     * A non-gradient stroke that already has a Paint keeps it, and a rebuild reuses the existing
     * Paint. For example, a hairline at width 50 and height 0 is applied as 50 by 0.001.
     */
    public void updateSize(float width, float height) {
        if (stroke != null && (paint == null || stroke.isGradient())) {
            // A zero-sized hairline still needs a tiny non-zero extent.
            if ((width == 0 || height == 0) && stroke.isHairline()) {
                if (width == 0) width = 0.001f;
                if (height == 0) height = 0.001f;
            }
            paint = stroke.applyToPaint(paint, width, height);
        }
    }

    /**
     * Unlike updateSize, this always starts from a new Paint from PaintFactory, and a null stroke
     * clears the Paint as well.
     */
    public void setStroke(Stroke value, float width, float height) {
        stroke = value;
        if (value == null) {
            paint = null;
        } else {
            if ((width == 0 || height == 0) && value.isHairline()) {
                if (width == 0) width = 0.001f;
                if (height == 0) height = 0.001f;
            }
            paint = stroke.applyToPaint(PaintFactory.createPaint(), width, height);
        }
    }

    /**
     * True only when a stroke is set and it draws above the fill; isFinished makes the same check
     * for below.
     */
    public boolean isReady() {
        if (stroke == null) return false;
        return stroke.isStrokeAbove();
    }

    public boolean isFinished() {
        if (stroke == null) return false;
        return stroke.isStrokeBelow();
    }
}
