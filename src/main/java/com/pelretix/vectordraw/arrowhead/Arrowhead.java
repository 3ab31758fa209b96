/*
 * Defines the arrowhead styles that can end or mark a line and draws each one through a
 * ShapeDrawer. Each constant carries two signed offsets, one for the start and one for the end of
 * the line, plus an open flag. draw first moves the anchor point along the line direction by the
 * offset for the given position. It then picks the drawer call for the shape. Open shapes are
 * stroked between a path reset and a style restore.
 */
package com.pelretix.vectordraw.arrowhead;

import android.graphics.Paint;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.EnumParser;

public enum Arrowhead {
    None, Square, Oval, Diamond, Triangle(-1, -1), TriangleR(1, 1), OpenTriangle(
            -1, -1, true), OpenTriangleR(1, 1, true), EndLine(
            0, 0, true), OpenArrow(-1, -1), OpenArrowR(
            1, 1);
    /**
     * Signed shift of the anchor along the direction vector when the head sits at position A;
     * extentY plays the same role at position B, and the middle position never shifts.
     */
    private final float extentX;
    private final float extentY;
    /**
     * Open heads are stroked rather than filled, which draw handles by switching the paint style
     * around the shape call.
     */
    private final boolean open;

    Arrowhead() {
        extentX = 0;
        extentY = 0;
        open = false;
    }

    Arrowhead(float xc, float yc) {
        extentX = xc;
        extentY = yc;
        open = false;
    }

    Arrowhead(float xc, float yc, boolean open) {
        extentX = xc;
        extentY = yc;
        this.open = open;
    }

    /**
     * Cached once, because values() builds a new array on every call; the picker indexes its items
     * by this order.
     */
    final public static Arrowhead[] all = values();

    static Arrowhead parse(String s, Arrowhead def) {
        return EnumParser.enumValueOr(s, def, Arrowhead.class);
    }

    public void draw(ShapeDrawer drawer, LinePosition position,
                     float x0, float y0, float nx, float ny, float px, float py) {
        // Example: Triangle at A with direction (1, 0) and x0 = -3 moves x0 by 1 * -1 to -4;
        // TriangleR at B with x0 = 3 moves it to 4.
        switch (position) {
            case A:
                x0 += nx * extentX;
                y0 += ny * extentX;
                break;
            case B:
                x0 += nx * extentY;
                y0 += ny * extentY;
                break;
            default:
                break;
        }
        // resetPath comes before the shape so the outline starts a fresh path, and the STROKE
        // style makes it an outline instead of a fill.
        if (open) {
            drawer.resetPath();
            drawer.applyPaintStyle(Paint.Style.STROKE);
        }
        switch (this) {
            case Oval:
                drawer.drawEllipse(x0, y0, nx, ny, px, py);
                break;
            case Square:
                drawer.drawParallelogramRelative(x0, y0, nx, ny, px, py);
                break;
            case Diamond:
                drawer.drawQuadrilateral(x0, y0, nx, ny, px, py);
                break;
            // Each reversed variant flips the direction and then falls through to its forward
            // case, so one drawer call serves both orientations.
            case TriangleR:
                nx = -nx;
                ny = -ny;
            case Triangle:
                drawer.drawArrowTip(x0, y0, nx, ny, px, py);
                break;
            case OpenTriangleR:
                nx = -nx;
                ny = -ny;
            case OpenTriangle:
                drawer.drawChevron(x0, y0, nx, ny, px, py);
                break;
            case EndLine:
                // This shape takes only the perpendicular vector, so the direction has no effect
                // on it.
                drawer.drawCenteredLine(x0, y0, px, py);
                break;
            case OpenArrowR:
                nx = -nx;
                ny = -ny;
            case OpenArrow:
                drawer.drawArrowShape(1.5f, x0, y0, nx, ny, px, py);
                break;
            default:
                break;
        }
        // Matches the STROKE switch above, so later shapes keep the drawer's normal style.
        if (open)
            drawer.applyStyle();
    }

    public float extent(LinePosition position, boolean endInset) {
        // Returns the same signed offset that draw applies, or 0 when endInset is set or the
        // position is M.
        if (!endInset)
            switch (position) {
                case A:
                    return extentX;
                case B:
                    return extentY;
                default:
                    break;
            }
        return 0;
    }

    public boolean isOpen() {
        return open;
    }
}
