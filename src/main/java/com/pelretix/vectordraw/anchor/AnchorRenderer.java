/*
 * Draws a Placement's outline, its anchors and a corner marker on an Android Canvas, optionally
 * rotated about the placement's centre. Rotated drawing translates the canvas to the centre and
 * rotates it, then works in centre-relative offsets (horizontalOffset, verticalOffset), while
 * unrotated anchor drawing uses absolute coordinates (xAt, yAt). Every canvas.save is matched by a
 * restore on each path out, so the caller's matrix is unchanged afterwards. acquirePath hands out
 * a single cached Path under a lock.
 */
package com.pelretix.vectordraw.anchor;

import static com.pelretix.vectordraw.anchor.Anchor.AnchorAlignment.CENTRE;
import static com.pelretix.vectordraw.anchor.Anchor.AnchorAlignment.MAX;
import static com.pelretix.vectordraw.anchor.Anchor.AnchorAlignment.MIN;
import static com.pelretix.vectordraw.anchor.Anchor.AnchorAlignment.UNSPECIFIED;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.pelretix.vectordraw.paintable.ItemPlacement;

public final class AnchorRenderer {

    /**
     * Guards `cachedPath` so that two threads cannot take the same instance.
     */
    private static final Object pathLock = new Object();
    private static Path cachedPath;

    /**
     * Draws a rectangle of the placement's size centred on its origin, then rotated by `angle`
     * degrees; for example width 40 and height 20 give the rect (-20, -10, 20, 10) in the
     * translated frame.
     */
    public static final void drawCentredRect(Placement placement, float angle, Canvas canvas, Paint paint) {

        final float centreX = placement.xAt(CENTRE);
        final float centreY = placement.yAt(CENTRE);
        final float left = placement.getWidth() * -0.5f;
        final float top = placement.getHeight() * -0.5f;
        final float right = -left;
        final float bottom = -top;

        canvas.save();
        canvas.translate(centreX, centreY);
        canvas.rotate(angle);
        canvas.drawRect(left, top, right, bottom, paint);
        canvas.restore();
    }

    /**
     * A point anchor, with both alignments set, draws a circle of `radius`. An edge anchor draws a
     * band 2×radius thick that runs the full side and overhangs each end by `radius`. An anchor
     * with both alignments UNSPECIFIED draws nothing.
     */
    public static final void drawAnchorShape(Placement placement,
                                             Anchor anchor,
                                             float angle,
                                             float radius,
                                             Canvas canvas,
                                             Paint paint) {

        // A zero angle skips the save, translate and rotate and takes the cheaper
        // absolute-coordinate branches below.
        if (angle != 0) {
            final float centreX = placement.xAt(CENTRE);
            final float centreY = placement.yAt(CENTRE);
            canvas.save();
            canvas.translate(centreX, centreY);
            canvas.rotate(angle);
            if ((anchor.horizontal != UNSPECIFIED) && (anchor.vertical != UNSPECIFIED)) {
                canvas.drawCircle(placement.horizontalOffset(anchor.horizontal),
                        placement.verticalOffset(anchor.vertical),
                        radius,
                        paint);
            } else {
                float topLeftX, topLeftY, bottomRightX, bottomRightY;
                if (anchor.horizontal != UNSPECIFIED) {
                    float px = placement.horizontalOffset(anchor.horizontal);
                    topLeftX = px - radius;
                    topLeftY = placement.verticalOffset(MIN) - radius;
                    bottomRightX = px + radius;
                    bottomRightY = placement.verticalOffset(MAX) + radius;
                } else if (anchor.vertical != UNSPECIFIED) {
                    float py = placement.verticalOffset(anchor.vertical);
                    topLeftX = placement.horizontalOffset(MIN) - radius;
                    topLeftY = py - radius;
                    bottomRightX = placement.horizontalOffset(MAX) + radius;
                    bottomRightY = py + radius;
                } else {
                    // The canvas must be restored before this early return, or the caller would be
                    // left with a translated and rotated canvas.
                    canvas.restore();
                    return;
                }
                canvas.drawRect(
                        topLeftX,
                        topLeftY,
                        bottomRightX,
                        bottomRightY,
                        paint);
            }
            canvas.restore();
        } else if ((anchor.horizontal != UNSPECIFIED) && (anchor.vertical != UNSPECIFIED)) {
            canvas.drawCircle(placement.xAt(anchor.horizontal),
                    placement.yAt(anchor.vertical),
                    radius,
                    paint);
        } else {
            float topLeftX, topLeftY, bottomRightX, bottomRightY;
            if (anchor.horizontal != UNSPECIFIED) {
                float px = placement.xAt(anchor.horizontal);
                topLeftX = px - radius;
                topLeftY = placement.yAt(MIN) - radius;
                bottomRightX = px + radius;
                bottomRightY = placement.yAt(MAX) + radius;
            } else if (anchor.vertical != UNSPECIFIED) {
                float py = placement.yAt(anchor.vertical);
                topLeftX = placement.xAt(MIN) - radius;
                topLeftY = py - radius;
                bottomRightX = placement.xAt(MAX) + radius;
                bottomRightY = py + radius;
            } else {
                return;
            }
            canvas.drawRect(
                    topLeftX,
                    topLeftY,
                    bottomRightX,
                    bottomRightY,
                    paint);
        }
    }

    /**
     * Builds a right triangle in the MIN/MIN corner relative to the centre, then translates,
     * rotates and lets `flip` adjust the canvas before drawing. Each leg is half the shorter side:
     * for 40×20 the vertices are (-20, -10), (-20, 0) and (-10, -10).
     */
    public static void drawCorner(Placement placement, float angle, Canvas canvas, Paint paint, ItemPlacement.Flip flip) {
        final Path p = acquirePath();
        // Using half the shorter side keeps the triangle within the rectangle on both axes.
        final float cornerSize = Math.min(placement.getWidth(), placement.getHeight()) * 0.5f;
        p.moveTo(placement.horizontalOffset(MIN), placement.verticalOffset(MIN));
        p.rLineTo(0, cornerSize);
        p.rLineTo(cornerSize, -cornerSize);
        p.close();
        final float centreX = placement.xAt(CENTRE);
        final float centreY = placement.yAt(CENTRE);
        canvas.save();
        canvas.translate(centreX, centreY);
        canvas.rotate(angle);
        flip.applyTo(canvas);
        canvas.drawPath(p, paint);
        canvas.restore();
    }

    /**
     * Returns the cached Path if there is one, after clearing the slot so that no second caller
     * receives it; otherwise it returns a new Path.
     */
    public static Path acquirePath() {
        synchronized (pathLock) {
            if (cachedPath == null) {
                return new Path();
            } else {
                final Path p = cachedPath;
                // rewind drops contours left by the previous user, so the caller always starts
                // from an empty path.
                p.rewind();
                cachedPath = null;
                return p;
            }
        }
    }
}
