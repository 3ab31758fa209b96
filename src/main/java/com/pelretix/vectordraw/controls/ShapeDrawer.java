/*
 * Draws a library of small vector icons and tool glyphs onto an Android Canvas, mostly built
 * around the origin and scaled by a single size argument. A caller first hands over a canvas with
 * setCanvas, may position it with the save, translate, rotate and scale helpers, then calls a draw
 * method and undoes the transform with restoreState. Every method works through one shared Paint,
 * Path, RectF and Matrix, so each call overwrites the style, stroke, colour and geometry the
 * previous call left behind, and a Path from resetPath is valid only until the next call that
 * resets it. Many icons open an offscreen layer, paint a solid shape, erase parts of it with a
 * CLEAR transfer mode and restore to composite the result. Badge variants draw a base glyph and
 * then a small mark in its lower-right area.
 */
package com.pelretix.vectordraw.controls;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.arrowhead.LinePath.EdgeType;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.icon.IconEntry;
import com.pelretix.vectordraw.shape.Shape;

/**
 * The fields below are scratch objects reused by every draw call, so calls on one instance must
 * not interleave, and a caller must not hold on to a returned Path, RectF or Matrix across another
 * call.
 */
public final class ShapeDrawer {
    /**
     * Used only by drawHexagon to place the four side vertices; with radius 10 they sit at x =
     * ±8.66 and y = ±5.
     */
    static final float SIN_30 = (float) Math.sin(Math.toRadians(30));
    static final float COS_30 = (float) Math.cos(Math.toRadians(30));
    /**
     * Only passed to canvas.setMatrix in resetCanvasMatrix and never changed in this class.
     */
    private static final Matrix IDENTITY = new Matrix();
    /**
     * Null until setCanvas and again after releaseCanvas; nearly every method dereferences it, so
     * drawing in either state throws a NullPointerException.
     */
    private Canvas canvas = null;
    /**
     * The paint every draw uses. setPaint points it at a caller's Paint, so the style setters then
     * mutate that object; useBasePaint points it back at basePaint.
     */
    private Paint paint = PaintFactory.createPaint();
    /**
     * Scratch rectangle returned by halfSizeRect, setRectCentered and squareRect; each of those
     * overwrites it, so it must be consumed (as by addArc or arcTo) before the next one is called.
     */
    private RectF rect = new RectF();
    /**
     * The one Path that resetPath clears and hands out; most shape methods build into it.
     */
    private Path path = new Path();
    /**
     * Scratch matrix handed out by resetMatrix, used by drawEllipse to rotate and place its oval.
     */
    private Matrix matrix = new Matrix();
    /**
     * Target of copyMatrix; every call overwrites it.
     */
    private Matrix tempMatrix = new Matrix();
    /**
     * The paint created at construction. useBasePaint returns to this one, not to whatever paint
     * was current before a setPaint call.
     */
    private Paint basePaint = paint;
    /**
     * Filled by saveStyle and re-applied by applyStyle; while it is still null, applyPaintStyle
     * leaves the style unchanged.
     */
    Paint.Style savedStyle = null;
    /**
     * Created on the first beginAlphaLayer that needs it and reused afterwards; only its alpha is
     * set, which becomes the opacity of the layer.
     */
    Paint layerPaint = null;

    /**
     * Centred rectangle of the given full width and height in the shared rect: width 4 and height
     * 2 give (-2, -1, 2, 1).
     */
    private RectF halfSizeRect(float width, float height) {
        return setRectCentered(width * 0.5f, height * 0.5f);

    }

    /**
     * Takes half extents, so (3, 1) gives a 6 by 2 rectangle around the origin; the result is the
     * shared rect, not a new object.
     */
    private RectF setRectCentered(float halfWidth, float halfHeight) {
        rect.set(-halfWidth, -halfHeight, halfWidth, halfHeight);
        return rect;
    }

    /**
     * Six horizontal bars spread over a bottomY-high square, alternating a full-width bar with a
     * shorter bar of width topLeftX, whose offset sign picks right-aligned (1), left-aligned (-1)
     * or centred (0).
     */
    private void drawStripes(float bottomY, float topLeftX, float sign) {
        // Bars are a tenth of the side and the five gaps share the rest: side 100 gives bars of
        // 10, gaps of 8, and bar centres at 45, 27, 9, -9, -27, -45, so the outer bars touch ±50.
        float size = bottomY/10.0f;
        float margin = (bottomY - size * 6) / 5.0f;
        float half = bottomY * 0.5f;
        float y = half - 0.5f*size;
        // Moves the short bar so one end meets the square's edge: side 100 and width 75 give a
        // centre of 12.5 with sign 1, so the bar spans -25 to 50.
        float topLeftY = (half - topLeftX * 0.5f) * sign;
        setFillStyle();
        // Each pass draws one long and one short bar and steps down twice, so three passes give
        // the six bars.
        for (float row = 0.0f; row < 3.0f ; row++) {
            drawCenteredRect(0.0f, y, bottomY, size);
            y = y - (size + margin);
            drawCenteredRect(topLeftY, y, topLeftX, size);
            y = y - (size + margin);
        }
    }

    /**
     * Clears the shared matrix to identity before handing it out, so earlier transforms never leak
     * into drawEllipse.
     */
    private Matrix resetMatrix() {
        matrix.reset();
        return matrix;
    }

    /**
     * Square of the given side centred on the origin, returned in the shared rect; drawCog and
     * drawGear pass it straight to arc calls before asking for the next one.
     */
    private RectF squareRect(float size) {
        float half = size * 0.5f;
        rect.set(-half, -half, half, half);
        return rect;
    }

    /**
     * The 90° turn stays inside this save/restore pair, so later drawing is unaffected;
     * drawTeardrop still leaves the paint in stroke style.
     */
    public void drawRotatedPin(float size) {
        saveState();
        glRotate(90);
        drawTeardrop(size);
        restoreState();
    }

    /**
     * Leaves typeface, alignment, size and skew on the shared paint; later text methods each set
     * these again.
     */
    public void drawSerifI(float size) {
        paint.setTypeface(Typeface.SERIF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTextSkewX(-0.2f);
        // Mirrors y for the glyph only: drawing at +0.35·size in the mirrored space puts the
        // baseline at -0.35·size in icon coordinates, roughly centring the letter.
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        canvas.drawText("I", -0.1f * size, 0.35f * size, paint);
        canvas.restore();
    }

    /**
     * The shape's scale acts as an aspect ratio, and the longer side is mapped to size: a ratio of
     * 2 halves the y scale, a ratio of 0.5 halves the x scale.
     */
    public void drawScaledShape(float size, Shape shape) {
        float scale = shape.getScale();
        float scaleX = size / Shape.getUnitSize();
        float scaleY;
        // A ratio of exactly 1 falls into the else branch, which gives equal scales, the same as
        // the other branch would.
        if (scale > 1.0f) {
            scaleY = scaleX / scale;
        } else {
            scaleY = scaleX;
            scaleX = scale * scaleX;
        }
        // Shape.draw calls back into this drawer, so its drawing happens under the scale and the
        // save/restore keeps the scale from leaking.
        saveState();
        scaleCanvas(scaleX, scaleY);
        shape.draw(this);
        restoreState();
    }

    /**
     * A filled stem along the left edge with three outlined bars of different widths, each placed
     * relative to that edge; drawHalfWedge mirrors it to the right edge and drawTeardrop centres
     * it.
     */
    public void drawWedge(float size) {
        float half = 0.5f * size;
        setFillStyle();
        float leftEdge = -half;
        float stemWidth = 0.15f * size;
        // The stem's centre sits half its width in from the left edge: size 100 places it at
        // -42.5, spanning -50 to -35.
        drawCenteredRect(0.075f * size + leftEdge, 0.0f, stemWidth, size);
        float stroke = 0.05f * size;
        // From here the bars are outlines; the paint is left in stroke style at width 0.05·size.
        setStrokeStyle(stroke);
        float midWidth = 0.4f * size;
        float barHeight = 0.2f * size;
        drawCenteredRect(leftEdge + midWidth, half - stemWidth, 0.7f * size, barHeight);
        drawCenteredRect(0.25f * size + leftEdge, stroke, midWidth, barHeight);
        drawCenteredRect(0.35f * size + leftEdge, leftEdge + barHeight, 0.6f * size, size * 0.3f);
    }


    /**
     * Shows a stroke join by stroking an L with a very wide pen, then marks the path's centre line
     * and corner in a fixed guide colour; the caller's colour is put back at the end.
     */
    public void drawBevelCorner(float size, Paint.Join join) {
        float half = 0.5f * size;
        float padding = half * 0.75f;
        int color = getPaintColor();
        float left = -half;
        float top = half;
        float right = half;
        float bottom = -half;
        // The pen is twice the inset, so the outer edge of the stroke lands on the box edge: size
        // 100 gives inset 37.5 and width 75, and the left outer edge sits at -50.
        setStrokeStyle(2.0f * padding);
        // Set after setStrokeStyle, which always resets the join to MITER.
        paint.setStrokeJoin(join);
        Path p = resetPath();
        p.moveTo(left + padding, bottom);
        p.lineTo(left + padding, top - padding);
        p.lineTo(right, top - padding);
        drawPath(p);
        // The guide line stops smallSize short of the corner so the circle marking the corner is
        // drawn in open space.
        setPaintColor(0xFF00FFFF);
        float smallSize = size * 0.125f;
        setStrokeStyle(size * 0.075f);
        drawLine(left + padding, bottom, left + padding, top - padding - smallSize);
        drawCircle(left + padding, top - padding, smallSize);
        drawLine(top - padding - smallSize, top - padding, right, top - padding);
        setPaintColor(color);
    }

    /**
     * Three dots joined by two lines: (size/4, size/4), (-size/4, 0) and (size/4, -size/4), each
     * of radius size/6.
     */
    public void drawAsterisk(float size) {
        float radius = 1.0f*size / 6.0f;
        float angle = 1.0f / 4.0f;
        float top = angle * size;
        float left = -angle * size;
        setStrokeStyle(0.1f*size);
        drawLine(top, top, left, 0.0f);
        drawLine(left, 0.0f, top, left);
        setFillStyle();
        drawCircle(top, top, radius);
        drawCircle(left, 0.0f, radius);
        drawCircle(top, left, radius);
    }

    /**
     * Mirror of drawWedge: the stem hugs the right edge (size 100 gives -35 to 50 ... centred at
     * 42.5) and the bars are placed leftward from it.
     */
    public void drawHalfWedge(float size) {
        float half = 0.5f * size;
        setFillStyle();
        float stemWidth = 0.15f * size;
        drawCenteredRect(half - 0.075f * size, 0.0f, stemWidth, size);
        float stroke = 0.05f * size;
        setStrokeStyle(stroke);
        float midWidth = 0.4f * size;
        float barHeight = 0.2f * size;
        drawCenteredRect(half - midWidth, half - stemWidth, 0.7f * size, barHeight);
        drawCenteredRect(half - 0.25f * size, stroke, midWidth, barHeight);
        drawCenteredRect(half - 0.35f * size, -half + barHeight, 0.6f * size, size * 0.3f);
    }

    /**
     * A vertical line with a V near its bottom, and bars across the top and bottom; all are
     * strokes of width 0.1·size.
     */
    public void drawBracketPair(float size) {
        float sine = 0.1f * size;
        setStrokeStyle(sine);
        float neg = -size;
        drawLine(0.0f, size * 0.45f, 0.0f, 0.45f * neg);
        // The end bars are pulled in by half the stroke so their outer edges fall exactly on
        // ±size/2.
        float halfStroke = sine * 0.5f;
        float tip = neg * 0.15f;
        // With dx 0 and wings of -0.15·size on x, the V's tip is 0.15·size below cy and its two
        // arms end 0.15·size above it, open at the top.
        drawChevron(0.0f, 0.25f * neg + halfStroke, 0.0f, tip, tip, 0.0f);
        float left = neg * 0.4f;
        float bottomCap = neg * 0.5f + halfStroke;
        float right = 0.4f * size;
        drawLine(left, bottomCap, right, bottomCap);
        float topCap = size * 0.5f - halfStroke;
        drawLine(left, topCap, right, topCap);
    }

    /**
     * Five short ticks at x = size/4 (y at 0, ±size/4, ±size/2), a vertical line at x = -size/4
     * broken around y = 0, and a pentagon pointer filling that break; all with round caps and
     * joins.
     */
    public void drawCrossMarker(float size) {
        float center = size / 4.0f;
        float crossSize = size / 10.0f;
        float half = 0.75f * crossSize;
        float lowerX = center - half;
        float upperX = center + half;
        float upperY = size * 0.5f;
        setRoundStroke(crossSize);
        drawLine(lowerX, upperY, upperX, upperY);
        float halfUpperY = upperY * 0.5f;
        drawLine(lowerX, halfUpperY, upperX, halfUpperY);
        drawLine(lowerX, 0.0f, upperX, 0.0f);
        float lowerY = -upperY;
        drawLine(lowerX, lowerY, upperX, lowerY);
        float halfLowerY = lowerY * 0.5f;
        drawLine(lowerX, halfLowerY, upperX, halfLowerY);
        // The vertical line is left open from -2·crossSize to +2·crossSize; with size 100 that gap
        // runs from -20 to 20.
        float yStart = crossSize * 2.0f;
        float xStart = -center;
        drawLine(xStart, yStart, xStart, upperY);
        drawLine(xStart, -yStart, xStart, lowerY);
        float width = yStart * 0.5f;
        // A five-sided outline centred on the broken line with its point at xStart + 1.5·width:
        // size 100 gives corners at x -35 and -15 and the point at -10.
        Path p = resetPath();
        float startX = xStart - width;
        p.moveTo(startX, width);
        float endX = xStart + width;
        p.lineTo(endX, width);
        p.lineTo(xStart + 1.5f * width, 0.0f);
        p.lineTo(endX, -width);
        p.lineTo(startX, -width);
        p.close();
        drawPath(p);
    }


    /**
     * Smaller of the canvas width and height in pixels; needs a canvas to be set.
     */
    public int getMinSize() {
        int width = getCanvasWidth();
        int height = getCanvasHeight();
        return width >= height ? height : width;
    }

    public void drawRotatedWedge(float size) {
        saveState();
        glRotate(90);
        drawHalfWedge(size);
        restoreState();
    }

    /**
     * A plus of two crossed bars with thickness 0.2·size; no style is set, so it draws with
     * whatever style the previous call left.
     */
    public void drawBar(float size) {
        drawPlusBars(0, 0, size, 0.2f * size);
    }

    /**
     * A capsule with rounded ends, then a notch cut from the top and a hole cut in the bottom
     * round, all in one layer so the cuts only erase this drawing. No style is set here;
     * drawRotatedEraser sets fill first.
     */
    public void drawEraser(float size) {
        float right = size * 0.5f;
        float top = right;
        float end = size / 8.0f;
        float cornerX = top - end;
        float cornerY = end * 0.5f;
        // The bounds are given lowest y first, as the canvas wants them sorted, like the other
        // layers here. canvas.restore at the end composites the layer.
        canvas.saveLayer(-right, -top, right, top, null, Canvas.ALL_SAVE_FLAG);
        // With size 80 the ends are circles of radius 10 at y = ±30 and the joining bar is 10 wide
        // and 60 tall.
        drawCircle(0, cornerX, end);
        drawCenteredRect(0, 0, end, size - end * 2.0f);
        drawCircle(0, -right + end, end);
        // CLEAR makes the following draws erase pixels in the layer instead of painting.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Path p = resetPath();
        p.moveTo(-cornerY, top);
        p.lineTo(-cornerY, top - 2.0f * cornerY);
        p.lineTo(0, top - 2.5f * cornerY);
        p.lineTo(cornerY, top - 2.0f * cornerY);
        p.lineTo(cornerY, top);
        p.close();
        canvas.drawPath(p, getPaint());
        // A circle of radius cornerY at the same centre as the lower end cuts out its middle,
        // leaving a ring of width end - cornerY (5 for size 80).
        drawCircle(0, -right + end, cornerY);
        // Must be reset before anything else draws: the paint is shared, so a lingering CLEAR
        // would erase in every later call.
        paint.setXfermode(null);
        canvas.restore();
    }

    public int getCanvasWidth() {
        return canvas.getWidth();
    }

    /**
     * Short bars three quarters as wide, aligned with the right edge.
     */
    public void drawFullStripes(float side) {
        drawStripes(side, side*0.75f, 1.0f);
    }

    /**
     * A vertical double-headed arrow: a shaft of thickness size/4 and height size/2, with a
     * triangle on each end; size 100 puts the tips at ±37.5.
     */
    public void drawPlus(float extent) {
        float half = 0.5f * extent;
        float thickness = half * 0.5f;
        float max = 2.0f* thickness;
        float zero = 0.0f;
        drawCenteredRect(zero, zero, thickness, max);
        drawTriangleDown(zero, zero - thickness, max, thickness);
        drawTriangleUp(zero, thickness, max, thickness);
    }

    /**
     * Fill is set before the save because drawEraser sets no style. The eraser is drawn at -45°
     * and the stylus at a net +45°, both inside one save/restore.
     */
    public void drawRotatedEraser(float size) {
        setFillStyle();
        saveState();
        glRotate(-45);
        drawEraser(size);
        glRotate(90);
        drawStylus(size);
        restoreState();
    }

    /**
     * A null shape, or a null path from toPath, draws nothing; otherwise the shape's outline goes
     * into the shared path and is drawn with the current style.
     */
    public void drawShape(Shape shape) {
        if (shape == null) {
            return;
        }
        Path p = shape.toPath(resetPath());
        if (p != null) {
            drawPath(p);
        }
    }

    /**
     * Direction 1 sets the three bars flush with the top of the square.
     */
    public void drawGaugeFull(float size) {
        drawGauge(size, size * 0.75f, 1);
    }

    /**
     * Same circle (radius 0.35·size) either filled or outlined at width 0.1·size.
     */
    public void drawCircleToggle(float size, boolean checked) {
        float half = 0.5f * size;
        float stroke = 0.1f * size;
        float freq = 0.7f * half;
        if (checked) {
            setFillStyle();
        } else {
            setStrokeStyle(stroke);
        }
        drawCircle(0.0f, 0.0f, freq);
    }

    /**
     * A filled circle on a thin column, over a wide band and a narrower base band. Size 60: circle
     * r10 at y 20, column x ±5 from -8 to 20, band x ±30 from -21 to -11, base x ±24 from -30 to
     * -24.
     */
    public void drawBars(float size) {
        float half = 0.5f * size;
        float barW = size / 6.0f;
        float colHeight = 0.8f * half;
        float bandH = barW / 5.0f * 3.0f;
        float gap = bandH / 2.0f;
        float colY = half - barW;
        drawCircle(0, colY, barW);
        float smallHalf = barW / 2.0f;
        float ty = (-half) + bandH;
        float rowTop = barW + ty;
        // Coordinates are given lower y first in the top slot, matching the rest of this file.
        drawRect(-smallHalf, 2.0f*gap + rowTop, smallHalf, colY);
        drawRect(-half, ty + gap, half, rowTop + gap);
        drawRect(-colHeight, -half, colHeight, ty);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }


    /**
     * A hairline square (stroke width 0 draws one device pixel regardless of scale) holding three
     * filled bars whose vertical position follows the direction sign.
     */
    public void drawGauge(float size, float side, int direction) {
        // The bars repeat the spacing used by drawStripes: size 100 gives bars of 10 and gaps of
        // 8.
        setStrokeStyle(0.0f);
        drawCenteredRect(0, 0, size, size);
        float barSize = size / 10.0f;
        float margin = (size - 6 * barSize) / 5.0f;
        float y = size * 0.5f;
        float gap = 3 * barSize + 2 * margin;
        float offset = 0.0f;
        // Size 100: direction 0 gives bar centres 18, 0, -18 (centred), a negative one gives -9,
        // -27, -45 (flush bottom), a positive one 45, 27, 9 (flush top).
        if (direction == 0) {
            offset = gap * 0.5f;
        } else if (direction < 0) {
            offset = -y + gap;
        } else if (direction > 0) {
            offset = y;
        }
        setFillStyle();
        float y0 = offset - 0.5f * barSize;
        drawCenteredRect(0, y0, size, barSize);
        float y1 = y0 - (barSize + margin);
        drawCenteredRect(0, y1, size, barSize);
        float y2 = y1 - (barSize + margin);
        drawCenteredRect(0, y2, size, barSize);
    }

    /**
     * Two overlapping four-sided shapes, each filled in the current colour and outlined in a fixed
     * colour; the second is the first shifted up by gap and drawn on top.
     */
    public void drawPennant(float height) {
        float half = height * 0.5f;
        float gap = 0.2f * height;
        Path p = resetPath();
        float bottom = -half;
        float right = half;
        // Size 100 gives the first shape corners (10, -50), (50, -10), (-10, 30), (-50, -10); the
        // second has the same x values with y raised by 20.
        float tipX = gap * 3.0f + bottom;
        p.moveTo(tipX, bottom);
        float mid = gap * 2.0f + bottom;
        p.lineTo(right, mid);
        p.lineTo(mid, gap * 4.0f + bottom);
        p.lineTo(bottom, mid);
        p.close();
        setFillStyle();
        drawPath(p);
        int color = getPaintColor();
        // The outline colour is swapped in only for the stroke and put back before the next fill.
        setPaintColor(0xFF444444);
        float outline = height * 0.05f;
        setStrokeStyle(outline);
        drawPath(p);
        setPaintColor(color);
        // resetPath rewinds the shared path, so the first outline is finished before the second is
        // built.
        p = resetPath();
        p.moveTo(tipX, gap * 1.0f + bottom);
        p.lineTo(right, tipX);
        p.lineTo(mid, half);
        p.lineTo(bottom, tipX);
        p.close();
        setFillStyle();
        drawPath(p);
        color = getPaintColor();
        setPaintColor(0xFF444444);
        setStrokeStyle(outline);
        drawPath(p);
        setPaintColor(color);
    }

    /**
     * Ten vertices 36° apart starting straight up, alternating radius size/2 and size/4; the style
     * is the caller's, so drawStarOutline sets a stroke first.
     */
    public void drawStar(float size) {
        float angle = (float) Math.toRadians(360) / 10;
        float calc = (float) Math.toRadians(90);
        float outer = 1.0f*0.5f * size;
        float inner = size * 0.5f*0.5f;
        Path p = resetPath();
        p.moveTo((float) Math.cos(calc) * outer, (float) Math.sin(calc) * outer);
        calc += angle;
        p.lineTo((float) Math.cos(calc) * inner, (float) Math.sin(calc) * inner);
        calc += angle;
        // The first tip and notch are added before the loop and the four passes add the other
        // eight, closing a five-pointed star.
        for (int i = 2; i < 10; i += 2) {
            p.lineTo((float) Math.cos(calc) * outer, (float) Math.sin(calc) * outer);
            calc += angle;
            p.lineTo((float) Math.cos(calc) * inner, (float) Math.sin(calc) * inner);
            calc += angle;
        }
        p.close();
        drawPath(p);
    }

    public void setFillStyle() {
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawGaugeZero(float size) {
        drawGauge(size, size * 0.75f, 0);
    }

    public void drawDocument(float size) {
        drawBookmark(size);
    }

    public void drawFilledBadge(float size, StrokePainter selected) {
        drawBadge(size, selected, false);
    }


    /**
     * Also resets cap to BUTT and join to MITER, so any other join must be set after this call.
     */
    public void setStrokeStyle(float style) {
        paint.setStrokeWidth(style);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * A -1 x scale inside save/restore mirrors the drawing left to right.
     */
    public void drawMirroredGear(float scale) {
        saveState();
        scaleCanvas(-1, 1);
        drawGearWheel(scale);
        restoreState();
    }

    /**
     * An outlined body rectangle below centre with a half-ellipse above it, joined by two short
     * vertical lines.
     */
    public void drawMagnet(float size) {
        float w = 0.08f * size;
        float half = size * 0.5f;
        float h = half - w*1.0f;
        setStrokeStyle(w);
        float right = 1.5f * half - w;
        drawCenteredRect(0, -half * 0.5f, right, h);
        float wLong = 1.25f * half - w;
        float arcTop = half * 0.25f;
        float bottom = h;
        // Size 100: the arc's box is 54.5 wide and 42 tall, then lifted by 12.5, so its ends land
        // at (±27.25, 12.5).
        RectF magRect = halfSizeRect(wLong, bottom);
        magRect.top += arcTop;
        magRect.bottom += arcTop;
        Path p = resetPath();
        // Uses the shared rect straight away, before any other call can overwrite it.
        p.addArc(magRect, 180, -180);
        canvas.drawPath(p, paint);
        float verticalLen = 0.5f * wLong;
        float dx = 0.0f - verticalLen;
        float dy = arcTop;
        // Each line runs from y 0 to the arc's end height, linking one arc end down toward the
        // body, whose top is at -4 for size 100.
        drawLine(dx, 0, dx, dy);
        dx = 0.0f + verticalLen;
        drawLine(dx, 0, dx, dy);
    }

    /**
     * A square frame showing the stroke painter's paint over a checkerboard, with a rounded hole
     * cut from its middle in a layer, then hairline rounded outlines; a question mark or an x mark
     * is added when indeterminate or when there is no stroke.
     */
    public void drawBadge(float size, StrokePainter selected, boolean indeterminate) {
        float fraction = 0.2f;
        float ring = 0.05f;
        float frameRad = fraction * size;
        float roundRad = ring * size;
        float innerSize = size - frameRad;
        float half = size * 0.5f;
        // The layer keeps the CLEAR cut below from erasing anything the caller drew earlier.
        canvas.saveLayer(-half, -half, half, half, null, Canvas.ALL_SAVE_FLAG);
        StrokePainter stroke = selected;
        // The checkerboard and frame are drawn only when the painter and its stroke exist;
        // otherwise only the outlines and a mark appear.
        if (stroke != null && stroke.getStroke() != null) {
            drawCheckerboard(size);
            Paint shapePaint = stroke.getPaint();
            // Widens the painter's own Paint to frameRad for the frame; its stroke width is set
            // back from the stroke afterwards.
            shapePaint.setStrokeWidth(frameRad);
            setPaint(shapePaint);
            drawCenteredRect(0, 0, innerSize, innerSize);
            // Returns to the construction paint, not to any paint the caller had set before this
            // method.
            useBasePaint();
            shapePaint.setStrokeWidth(stroke.getStroke().getStrokeWidth());
        }
        // Size 100: the frame is stroked on an 80 square at width 20 (edges at ±30 and ±50), and
        // this shrinks the hole to 60, so clearing it leaves the ring from 30 to 50.
        innerSize -= frameRad;
        // The clear also removes the checkerboard inside the hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = paint.getColor();
        setPaintColor(0x00000000);
        setFillStyle();
        drawRoundRectPathFill(0, 0, innerSize, innerSize, roundRad);
        paint.setXfermode(null);
        // The restore composites the layer before the outlines, so the outlines are not erased.
        canvas.restore();
        setPaintColor(color);
        // Width 0 gives hairline outlines of the outer and inner rounded squares.
        setStrokeStyle(0);
        drawRoundRectPathFill(0, 0, size, size, roundRad);
        drawRoundRectPathFill(0, 0, innerSize, innerSize, roundRad);
        // The question mark takes priority; the x mark appears only when there is no painter or no
        // stroke.
        if (indeterminate) {
            drawQuestionMark(0.25f * size, -0.55f * size, 0.8f * size);
        } else if (stroke == null || stroke.getStroke() == null) {
            drawXMark(size * 0.3f,  -size * 0.3f, size*0.5f, size*0.1f);
        }
    }

    public void setRoundStroke(float roundStroke) {
        paint.setStrokeWidth(roundStroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }


    /**
     * Two round-capped strokes of width length/8 form an L, T or cross for the anchor, with arms
     * reaching length/4 from centre. Switching on a null anchor throws a NullPointerException.
     */
    public void drawCornerMarker(float length, Anchor anchor) {
        float zero = 0.0f;
        float offset = length / 4;
        setRoundStroke(length / 8);
        // Each case names the edge or corner the strokes reach: BottomLeft draws the bottom arm
        // and the left arm, Centre draws both axes.
        switch (anchor) {
            case BottomCentre -> {
                drawLine(-offset, -offset, offset, -offset);
                drawLine(zero, -offset, zero, zero);
            }

            case BottomLeft -> {
                drawLine(-offset, -offset, offset, -offset);
                drawLine(-offset, -offset, -offset, offset);
            }

            case BottomRight -> {
                drawLine(-offset, -offset, offset, -offset);
                drawLine(offset, -offset, offset, offset);
            }

            case Centre -> {
                drawLine(zero, -offset, zero, offset);
                drawLine(-offset, zero, offset, zero);
            }

            case LeftCentre -> {
                drawLine(-offset, -offset, -offset, offset);
                drawLine(-offset, zero, zero, zero);
            }

            case RightCentre -> {
                drawLine(offset, -offset, offset, offset);
                drawLine(zero, zero, offset, zero);
            }

            case TopCentre -> {
                drawLine(-offset, offset, offset, offset);
                drawLine(zero, zero, zero, offset);
            }

            case TopLeft -> {
                drawLine(-offset, offset, offset, offset);
                drawLine(-offset, -offset, -offset, offset);
            }

            case TopRight -> {
                drawLine(-offset, offset, offset, offset);
                drawLine(offset, -offset, offset, offset);
            }
        }
    }

    /**
     * Corner brackets, a small version of drawMagnet, then a filled outline along the bottom and
     * left edges with notched ends.
     */
    public void drawArrowhead(float size) {
        float base = size;
        // drawMagnet leaves stroke style behind, which is why fill is set again before the final
        // path.
        drawShapeStub(base);
        drawMagnet(base * 0.6f);
        float half = 0.5f * size;
        float cut = size / 15.0f;
        Path p = resetPath();
        float left = -half;
        float bottom = -half;
        float right = half;

        p.moveTo(left, bottom);              // bottom-left

        p.lineTo(right, bottom);             // bottom-right
        // Size 150 (cut 10) gives the notch points (35, -45) and (35, -65) on the right end and
        // (-65, 35), (-45, 35) on the top end.
        float topRightX = right - 4 * cut;
        float topRightTop = left + 3 * cut;
        p.lineTo(topRightX, topRightTop);
        float topRightBottom = left + cut;
        p.lineTo(topRightX, topRightBottom);
        p.lineTo(topRightBottom, topRightBottom);
        p.lineTo(topRightBottom, topRightX);
        p.lineTo(topRightTop, topRightX);
        p.lineTo(left, half);                 // top-left
        p.close();

        setFillStyle();
        canvas.drawPath(p, getPaint());
    }

    /**
     * Like drawBevelCorner, with a fixed-colour filled rectangle added; checked draws it before
     * the L stroke so it lies underneath, unchecked draws it after so it covers it.
     */
    public void drawFramedSquare(float size, boolean checked) {
        float half = size * 0.5f;
        float padding = half * 0.75f;
        int color = getPaintColor();
        float left = -half;
        float bottom = -half;
        float right = half;

        float padRight = right - padding;
        float border = left + padding;

        // Size 100: the rectangle spans x from -12.5 to 50 and y from -50 to 12.5, the area
        // between the L's centre line and the box edge.
        if (checked) {
            setFillStyle();
            setPaintColor(0xFFCCCCCC);
            drawRect(left + padding, bottom, right, padRight);
        }

        setStrokeStyle(2.0f * padding);
        paint.setStrokeJoin(Paint.Join.MITER);
        setPaintColor(color);

        Path p = resetPath();
        p.moveTo(left + padding, bottom);
        p.lineTo(left + padding, padRight);
        p.lineTo(right, padRight);
        drawPath(p);

        // Fill style and colour are set again because the stroke above changed both.
        if (!checked) {
            setFillStyle();
            setPaintColor(0xFFCCCCCC);
            drawRect(border, bottom, right, padRight);
        }

        // The guide line and circle are drawn last so they stay visible in both states, then the
        // caller's colour returns.
        setPaintColor(0xFF00FFFF);
        float smallSize = size * 0.125f;
        setStrokeStyle(size * 0.075f);
        drawLine(border, bottom, border, padRight - smallSize);
        drawCircle(border, padRight, smallSize);
        drawLine(padRight - smallSize, padRight, right, padRight);
        setPaintColor(color);
    }

    /**
     * Like setStrokeStyle but fills and strokes together, which grows each shape by half the width
     * on every side.
     */
    public void setFillAndStroke(float strokeStyle) {
        paint.setStrokeWidth(strokeStyle);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * A downward arrow: a vertical line from size/2 down to -0.45·size, capped by an open V whose
     * tip is at -0.45·size.
     */
    public void drawPin(float size) {
        float zero = 0.0f;
        setStrokeStyle(0.1f * size);
        float sign = -1.0f;
        float halfSize = sign * size;
        float splitPoint = halfSize * 0.25f;
        drawLine(zero, size * 0.5f, zero, 0.45f*halfSize);
        // Arguments give a tip at (0, -0.45·size) and arms ending at (±0.25·size, -0.05·size).
        drawChevron(zero, splitPoint, zero, 0.2f * halfSize, splitPoint, zero);
    }

    /**
     * An outlined frame inset by the stroke, holding five filled bars.
     */
    public void drawGrid(float size) {
        float stroke = 0.085f * size;
        float horizHalf = size / 2.0f - stroke;
        float vertHalf = size * 0.5f - stroke;
        setStrokeStyle(stroke);
        drawCenteredRect(0, 0, horizHalf * 2.0f, vertHalf * 2.0f);
        // Size 100: stroke 8.5, spacing 6.6, bar width 59.4, and bar centres at -26.4, -13.2, 0,
        // 13.2, 26.4, so the stack is symmetric about y 0.
        float span = (vertHalf - stroke) * 2.0f;
        float spacing = span / 10.0f;
        float horizSpan = (horizHalf - stroke) * 2.0f - spacing;
        float cursorY = -vertHalf + stroke + spacing;
        setFillStyle();
        for (int i = 0; i < 5; ++i) {
            drawCenteredRect(0.0f, cursorY, horizSpan, spacing * 0.75f);
            cursorY += spacing * 2.0f;
        }
    }

    /**
     * Two arc contours on circles whose radii differ by 2·size/20, joined by lines and filled,
     * plus a triangle centred between the radii below the origin.
     */
    public void drawGear(float size) {
        float h = 0.35f * size;
        float w = size / 20.0f;
        float hd = h * 0.5f;
        // Size 100: outer radius 43.75 and inner 33.75; the triangle is centred at (17.5, -38.75)
        // and is 35 on each side.
        float outer = size * 0.5f - (hd - w) * 0.5f;
        float inner = outer - w * 2.0f;
        Path p = resetPath();
        p.addArc(squareRect(outer * 2.0f), 0, 270);
        // addArc always starts a new contour, so this line runs from the outer arc's end, and the
        // next addArc begins a second contour.
        p.lineTo(inner, 0);
        p.addArc(squareRect(2.0f * inner), 270, -270);
        p.lineTo(0, -outer);
        p.close();
        setFillStyle();
        canvas.drawPath(p, paint);
        drawTriangleRight(hd, (inner + outer) * -0.5f, h, h);
    }

    // Ends a layer opened by beginAlphaLayer and restores the item's color.
    public void endAlphaLayer(int color, Paint paint, ItemSingle itemSingle) {
        // Restores unconditionally, so it belongs only after a beginAlphaLayer that returned true;
        // otherwise it pops a save made elsewhere.
        paint.setColor(color);
        canvas.restore();
    }

    /**
     * An upward arrow: the line runs from -size/2 to 0.45·size and the V's tip is at +0.45·size.
     */
    public void drawPinStem(float size) {
        float zero = 0.0f;
        setStrokeStyle(0.1f * size);
        float sign = -1.0f;
        drawLine(zero, sign * size * 0.5f, zero, size * 0.45f);
        float splitPoint = size * 0.25f;
        drawChevron(zero, splitPoint, zero, size * 0.2f, splitPoint, zero);
    }

    /**
     * Three rows, each a small square and a long bar. Size 80: squares 6 wide at x -22, bars 38
     * wide centred at x 6, rows at y 0 and ±15.
     */
    public void drawDotGrid(float size) {
        setFillStyle();
        float offset = size / 8.0f;
        float cx = 0.6f * offset;
        float sz = 2.0f*cx;
        float width = size - 3.0f*offset - sz;
        float distance = 1.5f*offset;
        float start = -0.5f * size + distance;
        float dotX = cx * 0.5f + start;
        float barX = start + sz + 0.5f*width;
        drawCenteredRect(barX, 0.0f, width, cx);
        drawCenteredRect(barX, distance, width, cx);
        drawCenteredRect(barX, -distance, width, cx);
        drawCenteredRect(dotX, 0.0f, cx, cx);
        drawCenteredRect(dotX, distance, cx, cx);
        drawCenteredRect(dotX, -distance, cx, cx);
    }

    /**
     * A filled centre dot, four filled bars reaching the edges along both axes, and a ring. Size
     * 100: dot r10, bars from 20 to 50 on each side, ring r35 at width 10.
     */
    public void drawBulb(float size) {
        float radius = 0.1f * size;
        setFillStyle();
        drawCircle(0.0f, 0.0f, radius);
        float half = size * 0.5f;
        float crossWidth = 0.3f * size;
        float arm = 0.5f * crossWidth;
        float xLeft = -half + arm;
        drawCenteredRect(xLeft, 0.0f, crossWidth, radius);
        float xRight = half - arm;
        drawCenteredRect(xRight, 0.0f, crossWidth, radius);
        drawCenteredRect(0.0f, xLeft, radius, crossWidth);
        drawCenteredRect(0.0f, xRight, radius, crossWidth);
        setStrokeStyle(radius);
        drawCircle(0.0f, 0.0f, size * 0.35f);
    }

    /**
     * Same effect as restoreState.
     */
    public void restoreCanvas() {
        canvas.restore();
    }

    /**
     * Filled bars forming a small box: five vertical bars (outer ones twice as wide), three
     * horizontal bars, and a cap. Size 100: verticals at x -20, -9, 0, 9, 20; horizontals at y
     * 17.5, -27.5, 27.5; cap 15 by 7.5 at y 32.5.
     */
    public void drawBoxStack(float size) {
        float barW = 0.05f * size;
        float offsetY = -barW;
        float smallW = size * 0.45f;
        float half = 0.5f * smallW;
        float smallHalf = 0.5f * barW;
        float leftX = -half;
        drawCenteredRect(leftX + smallHalf, offsetY, barW, smallW);
        drawCenteredRect(leftX * 0.4f, offsetY, smallHalf, smallW);
        drawCenteredRect(0.0f, offsetY, smallHalf, smallW);
        drawCenteredRect(0.4f * half, offsetY, smallHalf, smallW);
        drawCenteredRect(half - smallHalf, offsetY, barW, smallW);
        float rowY = offsetY + half;
        drawCenteredRect(0.0f, rowY, smallW, barW);
        drawCenteredRect(0.0f, offsetY - half, smallW, barW);
        drawCenteredRect(0.0f, 2.0f * barW + rowY, smallW, barW);
        float capW = 3.0f * barW;
        drawCenteredRect(0.0f, rowY + capW, capW, barW*1.5f);
    }

    /**
     * Three squares of side size/8 in a column, centres 1.5 sides apart; style is left as the
     * caller set it.
     */
    public void drawDots(float size) {
        float spacing = size / 8.0f;
        float gap = 1.5f * spacing;
        drawCenteredRect(0.0f, 0.0f, spacing, spacing);
        drawCenteredRect(0.0f, gap, spacing, spacing);
        drawCenteredRect(0.0f, -gap, spacing, spacing);
    }

    /**
     * A bold, slanted T, optionally with an x mark at (0.3·size, -0.3·size).
     */
    public void drawBoldT(float size, boolean check) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTextSkewX(-0.2f);
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        canvas.drawText("T", -0.1f * size, 0.35f * size, paint);
        canvas.restore();
        // The x mark is drawn after the restore, so it is not mirrored.
        if (check) {
            drawXMark(size*0.3f, -size*0.3f, size*0.5f, size*0.1f);
        }
    }

    public void restoreState() {
        canvas.restore();
    }

    /**
     * Unlike the slanted letters, skew is reset to 0, and the glyph is centred on x 0.
     */
    public void drawBoldB(float size) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTextSkewX(0.0f);
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        canvas.drawText("B", 0.0f, 0.35f * size, paint);
        canvas.restore();
    }

    /**
     * A four-way arrow: two crossed bars with a triangle at each end. Size 100: bars 10 thick and
     * 50 long, triangles 25 on a side centred at ±37.5, so the tips reach ±50.
     */
    public void drawBlock(float base) {
        float loss = 0.25f*base;
        float len = base * 0.5f - loss;

        setFillStyle();
        float thick = base / 20 * 2.0f;
        float span = 2.0f * len;
        drawCenteredRect(0, 0, thick, span);
        drawCenteredRect(0, 0, span, thick);
        float tip = 0.5f * loss;
        float far = len + tip;
        drawTriangleUp(0, far, loss, loss);
        float near = -len - tip;
        drawTriangleDown(0, near, loss, loss);
        drawTriangleLeft(near, 0, loss, loss);
        drawTriangleRight(far, 0, loss, loss);
    }

    /**
     * An L of two rectangles, moved right by half the foot width and turned -40°, first outlined
     * in black then filled in the caller's colour so it has a dark rim.
     */
    public void drawAngledHook(float size) {
        float stroke = 0.1f * size;
        float footW = size / 3.0f;
        float halfStroke = stroke * 0.5f;
        float footX = 0.0f - (footW - halfStroke) * 0.5f;
        float footY = -size * 0.5f + halfStroke;
        saveState();
        // The shift is applied before the rotation, so the L turns about the shifted origin.
        translateCanvas(0.5f * footW, 0.0f);
        glRotate(-40);
        int color = getPaintColor();
        setStrokeStyle(stroke);
        // The outline pass and the fill pass use the same rectangles; the stroke extends half its
        // width beyond them, which shows as the rim.
        setPaintColor(0xFF000000);
        drawCenteredRect(0.0f, 0.0f, stroke, size);
        drawCenteredRect(footX, footY, footW, stroke);
        // The caller's colour comes back before the fill and stays after the method.
        setFillStyle();
        setPaintColor(color);
        drawCenteredRect(0.0f, 0.0f, stroke, size);
        drawCenteredRect(footX, footY, footW, stroke);
        restoreState();
    }

    /**
     * Later style changes then go to the construction paint again.
     */
    public void useBasePaint() {
        paint = basePaint;
    }

    /**
     * A square outline of side size/2 with a filled 0.6·size square centred at (-0.3·size,
     * 0.3·size) over its upper-left corner.
     */
    public void drawFramedCircle(float size) {
        float corner = size * 0.6f;
        float width = corner * 0.5f;
        float outer = size * 0.5f;
        setStrokeStyle(size * 0.08f);
        drawCenteredRect(0, 0, outer, outer);
        setFillStyle();
        drawCenteredRect(-width, width, corner, corner);
    }

    public void drawBlockAlias(float size) {
        drawBlock(size);
    }

    /**
     * A filled top bar, two full-height legs and a bottom bar. Size 60: top 40 by 12 at y 24, legs
     * 6 wide at x ±17, bottom 40 by 9 at y -25.5.
     */
    public void drawTable(float size) {
        float barCenter = size * 0.5f;
        float top = 0.20f * size;
        float topOffset = barCenter - top * 0.5f;
        float legW = 0.1f * size;
        float legInset = legW * 0.5f;
        float footH = size * 0.15f;
        float footInset = 0.5f * footH;
        float footCenter = -0.5f * size + footInset;
        float gap = 2.0f * size / 3.0f;
        float edge = gap * 0.5f;

        setFillStyle();
        drawCenteredRect(0.0f, topOffset, gap, top);
        drawCenteredRect(-edge + legInset, 0.0f, legW, size);
        drawCenteredRect(edge - legInset, 0.0f, legW, size);
        drawCenteredRect(0.0f, footCenter, gap, footH);
    }

    /**
     * Reapplies the style recorded by saveStyle; before any saveStyle nothing changes.
     */
    public void applyStyle() {
        applyPaintStyle(savedStyle);
    }

    /**
     * Two outlined squares in opposite corners and a filled 0.6·size square over the middle; size
     * 100 puts the outlines at (-25, 25) and (25, -25), 50 on a side.
     */
    public void drawDiagonalSquares(float size) {
        float painting = 0.6f * size;
        float corner = size * 0.5f;
        float blank = 0.5f * corner;
        setStrokeStyle(size * 0.08f);
        drawCenteredRect(-blank, blank, corner, corner);
        drawCenteredRect(blank, -blank, corner, corner);
        setFillStyle();
        drawCenteredRect(0, 0, painting, painting);
    }

    /**
     * A filled page with a plus in its lower right, separated from the page by a transparent halo,
     * all in one layer so the cut does not reach the caller's drawing.
     */
    public void drawPageAdd(float size) {
        float half = size * 0.5f;
        float pageHalf = 0.75f * half;
        int color = paint.getColor();
        Path p = resetPath();
        float left = -pageHalf;
        float bottom = -half;
        p.moveTo(left, bottom);
        p.lineTo(pageHalf, bottom);
        p.lineTo(pageHalf, half);
        p.lineTo(left, half);
        p.close();
        // The layer spans ±size/2, which also clips the plus where it reaches past that square.
        canvas.saveLayer(bottom, bottom, half, half, null, Canvas.ALL_SAVE_FLAG);
        setFillStyle();
        canvas.drawPath(p, getPaint());
        float markX = size * 0.3f;
        float markY = -size * 0.3f;
        // Erases a plus grown by the FILL_AND_STROKE width: arms 0.45·size long and 0.1·size thick
        // gain 0.05·size on every side.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setPaintColor(0);
        float thickness = 0.1f * size;
        // Sets FILL_AND_STROKE, which is what makes the erased plus larger than the one drawn
        // next.
        setFillAndStroke(thickness);
        float length = size * 0.45f;
        drawPlusBars(markX, markY, length, thickness);
        setPaintColor(color);
        // With CLEAR off and plain fill, the plus is painted at its own size, so a gap of
        // 0.05·size surrounds it.
        paint.setXfermode(null);
        setFillStyle();
        drawPlusBars(markX, markY, length, thickness);
        canvas.restore();
    }

    /**
     * Like drawMagnet with the arch lifted to half of half the size, and the right-hand link only
     * covers the upper half of the gap, so the arch looks lifted on one side.
     */
    public void drawMagnetOpen(float size) {
        float w = 0.08f * size;
        float half = size * 0.5f;
        float h = half - w;
        setStrokeStyle(w);
        drawCenteredRect(0, -half * 0.5f, 1.5f * half - w, h);
        float wLong = 1.25f * half - w;
        float arcTop = half * 0.5f;
        RectF magRect = halfSizeRect(wLong, h);
        magRect.top += arcTop;
        magRect.bottom += arcTop;
        Path p = resetPath();
        p.addArc(magRect, 180, -180);
        canvas.drawPath(p, paint);
        float verticalLen = wLong * 0.5f;
        float dx = 0.0f - verticalLen;
        drawLine(dx, 0, dx, arcTop);
        dx = verticalLen + 0.0f;
        // Size 100: arcTop is 25, so the right line runs from 12.5 to 25 while the left runs from
        // 0 to 25.
        drawLine(dx, 0.5f * arcTop, dx, arcTop);
    }

    /**
     * Degrees about the current origin; stays in effect until a restore.
     */
    public void glRotate(float angle) {
        canvas.rotate(angle);
    }

    /**
     * Shows how a stroke ends for the given cap as filled shapes, with the line's end at the
     * origin, then a guide line and circle in a fixed colour. A null cap throws a
     * NullPointerException at the switch.
     */
    public void drawLineCap(float size, Paint.Cap cap) {
        float half = size * 0.5f;
        setFillStyle();
        int color = getPaintColor();
        // BUTT stops at y 0, ROUND adds a circle of radius half on the end, SQUARE carries the
        // rectangle half further past it; size 100 gives a body from -50 to 0 and the square one
        // to 50.
        switch (cap) {
            case BUTT:
                drawCenteredRect(0, -half * 0.5f, size, half);
                break;
            case ROUND:
                drawCenteredRect(0, -half * 0.5f, size, half);
                drawCircle(0, 0, half);
                break;
            case SQUARE:
                drawCenteredRect(0, 0, size, size);
                break;
            default:
                break;
        }
        // The guide runs up the line's centre to the end point and the small circle marks that
        // point; the caller's colour returns afterwards.
        setPaintColor(0xFF00FFFF);
        setStrokeStyle(0.075f * size);
        drawLine(0, -half, 0, -size * 0.125f);
        drawCircle(0, 0, size * 0.125f);
        setPaintColor(color);
    }

    /**
     * Same cut-and-plus method as drawPageAdd, applied to a folder outline with a tab.
     */
    public void drawFolderAdd(float size) {
        float half = size * 0.5f;
        float bodyHalf = 0.75f * half;
        int color = paint.getColor();
        Path p = resetPath();
        float tab = 0.25f * bodyHalf;
        float halfTab = 0.5f * tab;
        float neg = -half;
        float negBody = -bodyHalf;
        // Size 100: the body spans y ±37.5 and the tab rises to 46.875 over the left part,
        // narrowing from x 4.69 to -4.69.
        p.moveTo(neg, negBody);
        p.lineTo(half, negBody);
        p.lineTo(half, bodyHalf);
        p.lineTo(halfTab, bodyHalf);
        float tabTop = bodyHalf + tab;
        p.lineTo(-halfTab, tabTop);
        p.lineTo(neg, tabTop);
        p.close();
        // Layer bounds are ±size/2, so the erased halo can only affect this folder.
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        setFillStyle();
        canvas.drawPath(p, getPaint());
        float markX = size * 0.3f;
        float markY = -size * 0.3f;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setPaintColor(0);
        float thickness = 0.1f * size;
        setFillAndStroke(thickness);
        float length = size * 0.45f;
        drawPlusBars(markX, markY, length, thickness);
        setPaintColor(color);
        paint.setXfermode(null);
        setFillStyle();
        drawPlusBars(markX, markY, length, thickness);
        canvas.restore();
    }

    /**
     * Underline is switched off again after drawing, but typeface, size, alignment and skew stay
     * on the paint.
     */
    public void drawUnderlinedU(float size) {
        paint.setTypeface(Typeface.SERIF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTextSkewX(0.0f);
        paint.setUnderlineText(true);
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        canvas.drawText("U", 0.0f, size * 0.35f, paint);
        canvas.restore();
        paint.setUnderlineText(false);
    }

    // Opens a translucent layer over the item's bounds when the color is not opaque.
    public boolean beginAlphaLayer(int color, Paint paint, ItemSingle itemSingle) {
        // Only translucent colours need a layer: the item is then painted opaque and the layer is
        // composited at the colour's alpha, so parts of the item that overlap are blended once as
        // a whole rather than darkening where they cross.
        if (Color.alpha(color) < 255) {
            // Works on the caller's paint, not the shared one; endAlphaLayer later restores the
            // full colour, alpha included.
            paint.setAlpha(255);
            if (layerPaint == null) {
                layerPaint = PaintFactory.createPaint();
            }
            // A colour with alpha 0x80 makes the layer composite at 128 out of 255.
            layerPaint.setAlpha(Color.alpha(color));
            Bounds bounds = itemSingle.getBounds();
            float halfWidth = bounds.getWidth() * 0.5f;
            float halfHeight = bounds.getHeight() * 0.5f;
            // The rectangle is centred on the current origin, so the canvas must already be
            // positioned at the item's centre for the layer to cover it.
            canvas.saveLayer(-halfWidth, -halfHeight, halfWidth, halfHeight, layerPaint, Canvas.ALL_SAVE_FLAG);
            return true;
        }
        return false;
    }

    /**
     * Draws a single character bold, upright and centred, with the same mirroring as the other
     * text methods.
     */
    public void drawBoldChar(float size, char ch) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTextSkewX(0.0f);
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        canvas.drawText(Character.toString(ch), 0.0f, size * 0.35f, paint);
        canvas.restore();
    }

    /**
     * A ring with four arrowheads pointing outward and a centre dot. Size 100: ring r36.25 at
     * width 10, heads centred at ±35 (30 long, 20 wide), dot r7.5.
     */
    public void drawMoveHandle(float size) {
        float half = size / 2.0f;
        setStrokeStyle(size * 0.1f);
        drawCircle(0, 0, 1.45f * half * 0.5f);
        setFillStyle();
        float offset = 0.7f * half;
        float length = 0.6f * half;
        float width = 0.4f * half;
        drawTriangleRight(offset, 0, width, length);
        drawTriangleUp(0, offset, length, width);
        float negOffset = -0.7f * half;
        drawTriangleLeft(negOffset, 0, width, length);
        drawTriangleDown(0, negOffset, length, width);
        drawCircle(0, 0, half * 0.3f * 0.5f);
    }

    /**
     * A U-shaped band w thick with an arrowhead on one leg, built as one closed outline and turned
     * 270° inside save/restore.
     */
    public void drawReturnArrowLeft(float size) {
        float w = 0.05f * size;
        float r = size * 0.25f;
        float halfW = 0.5f * w;
        float twoW = 2.0f * w;
        float fourW = 4.0f * w;
        saveState();
        // Rotates the canvas directly; the path is built unrotated with the U curving toward
        // positive y.
        canvas.rotate(270);
        Path p = resetPath();
        float inner = r - w;
        p.moveTo(inner, 0);
        float negR = -r;
        p.lineTo(inner, negR);
        p.lineTo(r, negR);
        p.lineTo(r, 0);
        p.quadTo(r, r, 0, r);
        p.quadTo(negR, r, negR, 0);
        // Size 100 (w 5, r 25): the arrowhead flares from the leg at y -15 out to about ±20 on x
        // and comes to a point near y -35.
        float shoulderY = negR + twoW;
        p.lineTo(negR, shoulderY);
        float tipBase = negR - fourW;
        p.lineTo(tipBase + halfW, shoulderY);
        p.lineTo(negR + halfW, tipBase + twoW);
        p.lineTo(fourW + negR + halfW, shoulderY);
        float innerLeft = negR + w;
        p.lineTo(innerLeft, shoulderY);
        p.lineTo(innerLeft, 0);
        p.quadTo(innerLeft, inner, 0, inner);
        p.quadTo(inner, inner, inner, 0);
        p.close();
        canvas.drawPath(p, paint);
        restoreState();
    }

    public void saveCanvas() {
        canvas.save();
    }

    /**
     * drawLineSegment plus a small right-pointing arrow below centre: size 100 gives a 25 square
     * at (12.5, -25) and a triangle centred at (37.5, -25).
     */
    public void drawLineArrow(float size) {
        drawLineSegment(size);
        float quarter = size * 0.25f;
        float neg = -quarter;
        drawTriangleRight(1.5f * quarter, neg, quarter, size * 0.5f);
        drawCenteredRect(0.5f * quarter, neg, quarter, quarter);
    }

    /**
     * An outlined frame 0.8·size tall holding a brush turned 205°; only the brush is inside the
     * save/restore.
     */
    public void drawFramedBrush(float size) {
        setStrokeStyle(size / 15.0f);
        drawCenteredRect(0, 0, size, 0.8f * size);
        saveState();
        glRotate(205);
        drawBrush(size * 0.94f);
        restoreState();
    }

    /**
     * An up arrow at (0.3·size, -0.3·size), outlined in one fixed colour and filled in another;
     * the caller's colour is put back after.
     */
    public void drawUpArrowBadge(float size) {
        float x = size * 0.3f;
        float y = -size * 0.3f;
        float half = size * 0.5f;
        int color = getPaintColor();
        setStrokeStyle(size * 0.1f);
        setPaintColor(0xFF888888);
        float quarter = 0.25f * half;
        float headY = y + quarter;
        float headSize = 0.75f * half;
        drawTriangleUp(x, headY, headSize, headSize);
        float stemY = y - quarter;
        float stemH = half * 0.5f;
        drawCenteredRect(x, stemY, quarter, stemH);
        setFillStyle();
        setPaintColor(Color.argb(255, 100, 255, 100));
        drawTriangleUp(x, headY, headSize, headSize);
        drawCenteredRect(x, stemY, quarter, stemH);
        setPaintColor(color);
    }

    public void saveState() {
        canvas.save();
    }

    /**
     * Two frame outlines, the front one hiding the back one's lines where they overlap, done by
     * erasing the front frame's area inside a layer before stroking it.
     */
    public void drawOverlappingFrames(float size) {
        float stroke = 0.08f * size;
        float frameW = 4.0f * size / 6.0f;
        float frameH = 4.5f * size / 6.0f;
        float half = size * 0.5f;
        float insetX = (frameW + stroke) * 0.5f;
        float insetY = 0.5f * (frameH + stroke);
        float neg = -half;
        // Layer bounds of ±size/2 keep the erase from touching anything outside this icon.
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        setStrokeStyle(stroke);
        drawCenteredRect(neg + insetX, half - insetY, frameW, frameH);
        // Size 60: the back frame is centred at (-7.6, 5.1) and the front at (7.6, -5.1), both 40
        // by 45, so their middles overlap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = paint.getColor();
        setPaintColor(0);
        setFillStyle();
        float frontX = half - insetX;
        float frontY = neg + insetY;
        drawCenteredRect(frontX, frontY, frameW, frameH);
        paint.setXfermode(null);
        // The stroke setter comes after the CLEAR reset, so the front outline paints normally.
        setStrokeStyle(stroke);
        setPaintColor(color);
        drawCenteredRect(frontX, frontY, frameW, frameH);
        canvas.restore();
    }

    /**
     * The y scale of 0.8 flattens both the frame and the gear wheel inside the same save.
     */
    public void drawFramedGearWheel(float size) {
        saveState();
        scaleCanvas(1.0f, 0.8f);
        setStrokeStyle(size / 15.0f);
        drawCenteredRect(0, 0, size, size);
        setFillStyle();
        drawGearWheel(size * 0.95f);
        restoreState();
    }

    /**
     * A filled handle below centre and a ring above it, all turned 45°. Size 80: handle 10 by 40
     * at y -30, ring r25 at y 15 with width 10.
     */
    public void drawLens(float size) {
        float unit = size / 8.0f;
        saveState();
        glRotate(45);
        setFillStyle();
        drawCenteredRect(0, -unit * 3.0f, unit, 4.0f * unit);
        setStrokeStyle(unit);
        drawCircle(0, unit * 1.5f, 2.5f * unit);
        restoreState();
    }

    /**
     * Records the current style for applyStyle; it does not push anything, so a second call
     * replaces the first.
     */
    public void saveStyle() {
        savedStyle = paint.getStyle();
    }

    /**
     * A right-angled triangle in the lower right corner with both legs 0.3·size.
     */
    public void drawCornerTriangle(float size) {
        float half = 0.5f * size;
        float leg = size * 0.3f;
        Path p = resetPath();
        float neg = -half;
        p.moveTo(half, neg);
        p.lineTo(half, neg + leg);
        p.lineTo(half - leg, neg);
        p.close();
        setFillStyle();
        canvas.drawPath(p, paint);
    }

    /**
     * An outlined square, a filled band along its top, and a tip of two cubic curves below. Size
     * 80: square side 35 spanning y 10 to 45, band 8.75 tall at the top, tip from y 10 down to
     * -40.
     */
    public void drawBrush(float size) {
        float stroke = size / 15.0f;
        float neck = size / 8.0f;
        float bodyH = (size - neck) * 0.5f;
        setStrokeStyle(stroke);
        drawCenteredRect(0, bodyH * 0.5f + neck, bodyH, bodyH);
        // FILL_AND_STROKE makes the band cover the square's outline where they meet.
        setFillAndStroke(stroke);
        drawCenteredRect(0, size * 0.5f - bodyH / 8.0f, bodyH, bodyH / 4.0f);
        // The bulge pushes the control points outward so the tip swells before closing to a point
        // at the bottom.
        float tipHalf = 0.6f * bodyH;
        float bulge = bodyH * 1.1f;
        Path p = resetPath();
        p.moveTo(0, neck);
        p.lineTo(tipHalf, neck);
        p.lineTo(tipHalf, 0);
        float bottom = -size * 0.5f;
        p.cubicTo(tipHalf - bulge, 0, tipHalf, bottom, 0, bottom);
        float negHalf = -tipHalf;
        p.cubicTo(negHalf, bottom, negHalf + bulge, 0, negHalf, 0);
        p.lineTo(negHalf, neck);
        p.close();
        setStrokeStyle(stroke);
        canvas.drawPath(p, getPaint());
    }

    /**
     * Adds a rectangle beside the lens after the lens's rotation has been undone.
     */
    public void drawLensMark(float size) {
        drawLens(size);
        float unit = size / 8.0f;
        // drawLens leaves stroke style, so this rectangle comes out as an outline.
        drawCenteredRect(-unit, unit, unit, 2.0f * unit);
    }

    public void scaleCanvas(float scaleX, float scaleY) {
        canvas.scale(scaleX, scaleY);
    }

    /**
     * Same corner triangle, but the x position follows width while both legs follow height.
     */
    public void drawCornerTriangleScaled(float width, float height) {
        float right = width * 0.5f;
        float leg = height * 0.3f;
        Path p = resetPath();
        float bottom = -(0.5f * height);
        p.moveTo(right, bottom);
        p.lineTo(right, bottom + leg);
        p.lineTo(right - leg, bottom);
        p.close();
        setFillStyle();
        canvas.drawPath(p, paint);
    }

    /**
     * Like drawOverlappingFrames with a tab on top of the back frame and a front frame shrunk to
     * 80% in both directions.
     */
    public void drawOverlappingFramesTab(float size) {
        float stroke = 0.08f * size;
        float frameW = 4.0f * size / 6.0f;
        float frameH = 4.5f * size / 6.0f;
        float half = size * 0.5f;
        float insetX = (frameW + stroke) * 0.5f;
        float insetY = (frameH + stroke) * 0.5f;
        float neg = -half;
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        float tabH = 0.16f * size;
        setStrokeStyle(stroke);
        float backX = neg + insetX;
        drawCenteredRect(backX, half - insetY, frameW, frameH);
        drawCenteredRect(backX, half - tabH * 0.5f, 0.5f * frameW, tabH);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = paint.getColor();
        setPaintColor(0);
        setFillStyle();
        float frontX = half - insetX;
        float frontY = neg + insetY;
        float innerW = frameW * 0.8f;
        float innerH = frameH * 0.8f;
        // The erased area and the front outline use the same reduced size, so only that area of
        // the back frame disappears.
        drawCenteredRect(frontX, frontY, innerW, innerH);
        paint.setXfermode(null);
        setStrokeStyle(stroke);
        setPaintColor(color);
        drawCenteredRect(frontX, frontY, innerW, innerH);
        canvas.restore();
    }

    /**
     * A horizontal line of the given length centred on the origin, turned by angle degrees; uses
     * the current paint as it stands.
     */
    public void drawRotatedLine(float length, float angle) {
        saveState();
        glRotate(angle);
        canvas.drawLine(-length * 0.5f, 0.0f, length * 0.5f, 0.0f, paint);
        restoreState();
    }

    /**
     * Must come before any draw call, since nothing else sets the canvas.
     */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Picks the matching curve picture; a null type throws a NullPointerException at the switch.
     */
    public void drawCurveType(float size, EdgeType type) {
        switch (type) {
            case Linear:
                drawLinearCurve(size);
                break;
            case Quad:
                drawQuadCurve(size);
                break;
            case Cubic:
                drawCubicCurve(size);
                break;
            default:
                break;
        }
    }

    /**
     * A line from (start, 0) to (end, end) with dots on both ends. Size 100: from (-30, 0) to (30,
     * 30) with dots of radius 10.
     */
    public void drawLineSegment(float size) {
        float radius = 0.1f * size;
        float inset = 2.0f * radius;
        float start = -size * 0.5f + inset;
        float end = size * 0.5f - inset;
        setStrokeStyle(0.05f * size);
        drawLine(start, 0.0f, end, end);
        setFillStyle();
        drawCircle(start, 0.0f, radius);
        drawCircle(end, end, radius);
    }

    public void drawLine(float startX, float startY, float endX, float endY) {
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * Drops every transform, including one the canvas had when it was set; matrices already saved
     * on the canvas come back on restore.
     */
    public void resetCanvasMatrix() {
        canvas.setMatrix(IDENTITY);
    }

    /**
     * Same three dots and two lines as drawAsterisk but with radius size/10 and stroke 0.05·size,
     * turned 90°.
     */
    public void drawRotatedNodes(float size) {
        float radius = size / 10.0f;
        float far = size * 0.25f;
        float near = -size * 0.25f;
        saveState();
        glRotate(90);
        setStrokeStyle(0.05f * size);
        drawLine(far, far, near, 0.0f);
        drawLine(near, 0.0f, far, near);
        setFillStyle();
        drawCircle(far, far, radius);
        drawCircle(near, 0.0f, radius);
        drawCircle(far, near, radius);
        restoreState();
    }

    /**
     * A diagonal line with a dot on its lower end and a triangular head on the upper end.
     */
    public void drawArrowLine(float size) {
        float radius = 0.1f * size;
        float inset = 2.0f * radius;
        float start = -size * 0.5f + inset;
        float end = size * 0.5f - inset;
        setStrokeStyle(0.05f * size);
        drawLine(start, start, end, end);
        setFillStyle();
        drawCircle(start, start, radius);
        // Scaling by √2 makes the offset (tip, tip) 2·radius long along the diagonal: size 100
        // gives tip 14.14, a point at (44.14, 44.14) and wing corners at (1.72, 30) and (30,
        // 1.72).
        float tip = radius * (float) Math.sqrt(2.0);
        drawArrowTip(end, end, tip, tip, -tip, tip);
    }

    /**
     * Draws with the given paint and leaves the shared paint untouched.
     */
    public void drawLineWithPaint(float startX, float startY, float endX, float endY, Paint linePaint) {
        canvas.drawLine(startX, startY, endX, endY, linePaint);
    }

    /**
     * The object is used in place, so any style setter called before useBasePaint changes that
     * caller's Paint.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * A cubic curve drawn with dots on its end points and both control points. Size 100: from
     * (-40, -40) to (40, 40), controls (20, -25) and (-20, 25).
     */
    public void drawCubicCurve(float size) {
        float radius = 0.1f * size;
        float half = size * 0.5f;
        float neg = -half;
        float start = neg + radius;
        float firstX = radius * 2.0f;
        float firstY = neg * 0.5f;
        float secondX = 2.0f * -radius;
        float secondY = 0.5f * half;
        float end = half - radius;
        Path p = resetPath();
        p.moveTo(start, start);
        p.cubicTo(firstX, firstY, secondX, secondY, end, end);
        setStrokeStyle(0.05f * size);
        canvas.drawPath(p, paint);
        setFillStyle();
        drawCircle(start, start, radius);
        drawCircle(firstX, firstY, radius);
        drawCircle(secondX, secondY, radius);
        drawCircle(end, end, radius);
    }

    /**
     * A fixed outline given in a 3-unit box, mapped onto the icon by scaling and shifting.
     */
    public void drawPenNib(float size) {
        float half = size * 0.5f;
        saveState();
        // A point (x, y) lands at ((x - 1.5)·size/2, -(y - 1.5)·size/2); for example (1.5, 2.45)
        // lands at (0, -0.475·size).
        scaleCanvas(half, -1.0f * half);
        translateCanvas(-1.5f, -1.5f);
        setFillStyle();
        Path p = resetPath();
        p.moveTo(1.452941f, 1.241564f);
        p.lineTo(1.452941f, 0.535681f);
        p.lineTo(0.935294f, 1.476858f);
        p.quadTo(1.170588f, 1.712152f, 1.173626f, 2.068319f);
        p.lineTo(1.826374f, 2.068319f);
        p.quadTo(1.829412f, 1.712152f, 2.064706f, 1.476858f);
        p.lineTo(1.547059f, 0.535681f);
        p.lineTo(1.547283f, 1.250032f);
        p.cubicTo(1.547059f, 1.288623f, 1.641084f, 1.363582f, 1.641176f, 1.429799f);
        p.cubicTo(1.641286f, 1.507676f, 1.577917f, 1.570976f, 1.5f, 1.570976f);
        p.cubicTo(1.422083f, 1.570976f, 1.358265f, 1.507714f, 1.358823f, 1.429799f);
        p.cubicTo(1.359324f, 1.360011f, 1.452941f, 1.288623f, 1.452941f, 1.241564f);
        p.close();
        canvas.drawPath(p, paint);
        Path base = resetPath();
        base.moveTo(1.825f, 2.15f);
        base.lineTo(1.175f, 2.15f);
        base.lineTo(1.175f, 2.45f);
        base.lineTo(1.825f, 2.45f);
        base.lineTo(1.825f, 2.15f);
        base.close();
        canvas.drawPath(base, paint);
        restoreState();
    }

    /**
     * An open three-point path with its tip at c + d and its arms ending at c - d ± wing; not
     * closed, so with stroke style only the two arms show.
     */
    public void drawChevron(float cx, float cy, float dx, float dy, float wingX, float wingY) {
        Path p = resetPath();
        float backX = cx - dx;
        float backY = cy - dy;
        p.moveTo(backX - wingX, backY - wingY);
        p.lineTo(cx + dx, cy + dy);
        p.lineTo(backX + wingX, backY + wingY);
        canvas.drawPath(p, paint);
    }

    /**
     * A null style is skipped, leaving the paint as it is.
     */
    public void applyPaintStyle(Paint.Style style) {
        if (style != null) {
            paint.setStyle(style);
        }
    }

    /**
     * A curve of six cubic segments with a dot on every segment end, drawn in a ±1 box scaled to
     * the icon.
     */
    public void drawPathNodes(float size) {
        float half = size * 0.5f;
        saveState();
        // Widths and radii below are in the scaled units, so stroke 0.1 becomes 0.05·size and dot
        // radius 0.2 becomes 0.1·size.
        scaleCanvas(half, half);
        Path p = resetPath();
        p.moveTo(-0.8f, 0.6f);
        p.cubicTo(-0.6f, 0.9f, -0.4f, 1.0f, -0.2f, 0.7f);
        p.cubicTo(0.0f, 0.4f, -0.9f, 0.0f, -0.6f, -0.3f);
        p.cubicTo(-0.3f, -0.6f, -0.1f, -0.4f, 0.0f, 0.0f);
        p.cubicTo(0.1f, 0.3f, 0.5f, 0.9f, 0.8f, 0.5f);
        p.cubicTo(1.0f, 0.0f, 0.4f, -0.1f, 0.2f, -0.5f);
        p.cubicTo(0.0f, -0.9f, 0.3f, -1.0f, 0.7f, -0.7f);
        setStrokeStyle(0.1f);
        canvas.drawPath(p, paint);
        setFillStyle();
        drawCircle(-0.8f, 0.6f, 0.2f);
        drawCircle(-0.2f, 0.7f, 0.2f);
        drawCircle(-0.6f, -0.3f, 0.2f);
        drawCircle(0.0f, 0.0f, 0.2f);
        drawCircle(0.8f, 0.5f, 0.2f);
        drawCircle(0.2f, -0.5f, 0.2f);
        drawCircle(0.7f, -0.7f, 0.2f);
        restoreState();
    }

    /**
     * A frame holding a circle in the upper right and two triangles standing on a shared base.
     * Size 90: frame 81 by 51, circle r8.4 at (23.4, 8.4), triangles based at y -16.8.
     */
    public void drawPicture(float size) {
        float stroke = size / 10.0f;
        float height = size * 2.0f / 3.0f;
        float twoStroke = 2.0f * stroke;
        float innerW = size - twoStroke;
        float innerH = height - twoStroke;
        setStrokeStyle(stroke);
        drawCenteredRect(0, 0, size - stroke, height - stroke);
        float sunR = 1.0f * innerH / 5.0f;
        float sunHalf = sunR * 0.5f;
        setFillStyle();
        float halfInnerH = innerH * 0.5f;
        drawCircle(innerW * 0.5f - sunR - sunHalf, halfInnerH - sunR - sunHalf, sunR);
        float bigPeak = 0.7f * innerH;
        float base = -innerH * 0.5f + sunHalf;
        drawTriangleUp(-innerW * 0.25f, bigPeak * 0.5f + base, bigPeak, bigPeak);
        drawTriangleUp(0.0f, base + 0.5f * halfInnerH, halfInnerH, halfInnerH);
    }

    /**
     * The major vector gives both the angle and the half-length of the long axis; only the length
     * of the minor vector is used. Example: major (3, 4) and minor (0, 2) give half-axes 5 and 2
     * turned 53.13°.
     */
    public void drawEllipse(float cx, float cy, float majorX, float majorY, float minorX, float minorY) {
        float angle = (float) Math.toDegrees(Math.atan2(majorY, majorX));
        float major = (float) Math.sqrt(majorX * majorX + majorY * majorY);
        float minor = (float) Math.sqrt(minorX * minorX + minorY * minorY);
        Path p = resetPath();
        // The oval is built around the origin, then rotated and moved to (cx, cy) with the shared
        // matrix.
        p.addOval(setRectCentered(major, minor), Path.Direction.CCW);
        Matrix m = resetMatrix();
        m.postRotate(angle);
        m.postTranslate(cx, cy);
        p.transform(m);
        canvas.drawPath(p, paint);
    }

    public void translateCanvas(float dx, float dy) {
        canvas.translate(dx, dy);
    }

    /**
     * After this every draw call throws a NullPointerException until setCanvas is called again.
     */
    public void releaseCanvas() {
        canvas = null;
    }

    public void drawLinearCurve(float size) {
        float radius = 0.1f * size;
        float half = size * 0.5f;
        float start = -half + radius;
        float end = half - radius;
        setStrokeStyle(0.05f * size);
        drawLine(start, start, end, end);
        setFillStyle();
        drawCircle(start, start, radius);
        drawCircle(end, end, radius);
    }

    /**
     * The badge is centred at (0.3·size, -0.3·size); cog picks the cog badge, otherwise a plus
     * badge.
     */
    public void drawLineSegmentBadge(float size, boolean cog) {
        drawLineSegment(size);
        setFillStyle();
        if (cog) {
            drawCogBadge(size * 0.3f, -size * 0.3f, size * 0.5f);
        } else {
            drawPlusBadge(size * 0.3f, -size * 0.3f, 0.5f * size, size * 0.1f);
        }
    }

    /**
     * A plus sign made of two crossed rectangles. With a round stroke or
     * FILL_AND_STROKE the ends come out rounded.
     */
    public void drawPlusBars(float cx, float cy, float length, float thickness) {
        drawCenteredRect(cx, cy, thickness, length);
        drawCenteredRect(cx, cy, length, thickness);
    }

    /**
     * A pointed band along d with half-width n: tip at c + d, sides at c + (1 - headRatio)·d ± n,
     * tail corners at c - d ± n, and a notch at c - (1 - headRatio)·d. Example: ratio 0.4, d (10,
     * 0), n (0, 3) gives tip (10, 0), sides (6, ±3), tail (-10, ±3), notch (-6, 0).
     */
    public void drawArrowShape(float headRatio, float cx, float cy, float dx, float dy, float nx, float ny) {
        Path p = resetPath();
        p.moveTo(cx + dx, cy + dy);
        float back = 1.0f - headRatio;
        float neckX = back * dx + cx;
        float neckY = back * dy + cy;
        p.lineTo(neckX + nx, neckY + ny);
        float tailX = cx - dx;
        float tailY = cy - dy;
        p.lineTo(tailX + nx, tailY + ny);
        // headRatio - 1 is the negative of the neck's factor, so the notch mirrors the neck point
        // through c.
        float notch = headRatio - 1.0f;
        p.lineTo(cx + dx * notch, cy + notch * dy);
        p.lineTo(tailX - nx, tailY - ny);
        p.lineTo(neckX - nx, neckY - ny);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * A quadratic curve with dots on its ends and its control point. Size 100: from (-40, -40) to
     * (40, 40) with control (-25, 25).
     */
    public void drawQuadCurve(float size) {
        float radius = 0.1f * size;
        float half = size * 0.5f;
        float neg = -half;
        float start = neg + radius;
        float controlX = neg * 0.5f;
        float controlY = 0.5f * half;
        float end = half - radius;
        Path p = resetPath();
        p.moveTo(start, start);
        p.quadTo(controlX, controlY, end, end);
        setStrokeStyle(0.05f * size);
        canvas.drawPath(p, paint);
        setFillStyle();
        drawCircle(start, start, radius);
        drawCircle(controlX, controlY, radius);
        drawCircle(end, end, radius);
    }

    public void drawScaledShapeBadge(float size, boolean cog, Shape shape) {
        drawScaledShape(size, shape);
        setFillStyle();
        if (cog) {
            drawCogBadge(size * 0.3f, -size * 0.3f, size * 0.5f);
        } else {
            drawPlusBadge(size * 0.3f, -size * 0.3f, 0.5f * size, size * 0.1f);
        }
    }

    /**
     * The plus is stroked in black at width 0.1·length, then filled in the caller's colour, which
     * leaves a dark rim around the filled plus.
     */
    public void drawPlusBadge(float cx, float cy, float length, float thickness) {
        int color = getPaintColor();
        setStrokeStyle(0.1f * length);
        setPaintColor(0xFF000000);
        drawCenteredRect(cx, cy, thickness, length);
        drawCenteredRect(cx, cy, length, thickness);
        setFillStyle();
        setPaintColor(color);
        drawCenteredRect(cx, cy, thickness, length);
        drawCenteredRect(cx, cy, length, thickness);
    }

    /**
     * A filled bar and a ring, turned 45°; the ring radius is pulled in by half the stroke so its
     * outer edge meets ±size/2.
     */
    public void drawProhibited(float size) {
        float stroke = size / 15.0f;
        saveState();
        glRotate(45);
        setFillStyle();
        drawCenteredRect(0, 0, size - stroke, stroke);
        setStrokeStyle(stroke);
        drawCircle(0, 0, size * 0.5f - stroke * 0.5f);
        restoreState();
    }

    /**
     * drawLinearCurve's picture plus two short parallel strokes turned 30° across the middle; size
     * 100 puts them at x ±6.25, running from -25 to 25 before the turn.
     */
    public void drawLinearCurveMark(float size) {
        float radius = 0.1f * size;
        float half = size * 0.5f;
        float start = -half + radius;
        float end = half - radius;
        setStrokeStyle(0.05f * size);
        drawLine(start, start, end, end);
        setFillStyle();
        drawCircle(start, start, radius);
        drawCircle(end, end, radius);
        float quarter = half * 0.5f;
        // Only the two extra strokes are rotated; the line and dots above are drawn unrotated.
        saveState();
        glRotate(30);
        float leftX = -0.25f * quarter;
        float bottom = -quarter;
        drawLine(leftX, quarter, leftX, bottom);
        float rightX = 0.25f * quarter;
        drawLine(rightX, quarter, rightX, bottom);
        restoreState();
    }

    public void drawBoldTBadge(float size, boolean cog) {
        drawBoldT(size, false);
        setFillStyle();
        if (cog) {
            drawCogBadge(size * 0.3f, -size * 0.3f, size * 0.5f);
        } else {
            drawPlusBadge(size * 0.3f, -size * 0.3f, 0.5f * size, size * 0.1f);
        }
    }

    /**
     * Leaves fill style, typeface, alignment and size on the shared paint.
     */
    public void drawQuestionMark(float x, float y, float textSize) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        setFillStyle();
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        // y is negated because it is drawn in mirrored space, so the arguments give the baseline
        // in icon coordinates.
        canvas.drawText("?", x, -y, paint);
        canvas.restore();
    }

    /**
     * A two-by-two check: the whole square in one fixed colour, then the lower-left and
     * upper-right quarters in another; the caller's colour returns but fill style stays.
     */
    public void drawCheckerboard(float size) {
        float half = size * 0.5f;
        float quarter = 0.5f * half;
        int color = getPaintColor();
        setFillStyle();
        setPaintColor(0xFF888888);
        drawCenteredRect(0, 0, size, size);
        setPaintColor(0xFFFFFFFF);
        float neg = -quarter;
        drawCenteredRect(neg, neg, half, half);
        drawCenteredRect(quarter, quarter, half, half);
        setPaintColor(color);
    }

    public void drawRotatedDistribute(float size) {
        saveState();
        glRotate(90);
        drawDistribute(size);
        restoreState();
    }

    public void drawStarOutline(float size) {
        setStrokeStyle(0.085f * size);
        drawStar(size * 0.9f);
    }

    /**
     * Arguments go straight to Canvas.drawRect; callers in this file often pass the lower y in the
     * top slot.
     */
    public void drawRect(float left, float top, float right, float bottom) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public void drawCircle(float cx, float cy, float radius) {
        canvas.drawCircle(cx, cy, radius, paint);
    }

    public void drawDistributeAlias(float size) {
        drawDistribute(size);
    }

    /**
     * drawReturnArrowLeft mirrored: the outline is built with the arrowhead on the opposite leg
     * and turned 90° instead of 270°.
     */
    public void drawReturnArrowRight(float size) {
        float w = 0.05f * size;
        float r = size * 0.25f;
        float halfW = 0.5f * w;
        float twoW = 2.0f * w;
        float fourW = 4.0f * w;
        saveState();
        canvas.rotate(90);
        Path p = resetPath();
        float negR = -r;
        float inner = negR + w;
        p.moveTo(inner, 0);
        p.lineTo(inner, negR);
        p.lineTo(negR, negR);
        p.lineTo(negR, 0);
        p.quadTo(negR, r, 0, r);
        p.quadTo(r, r, r, 0);
        float shoulderY = negR + twoW;
        p.lineTo(r, shoulderY);
        p.lineTo(r + fourW - halfW, shoulderY);
        p.lineTo(r - halfW, negR - fourW + twoW);
        p.lineTo(r - fourW - halfW, shoulderY);
        float innerRight = r - w;
        p.lineTo(innerRight, shoulderY);
        p.lineTo(innerRight, 0);
        p.quadTo(innerRight, innerRight, 0, innerRight);
        p.quadTo(inner, innerRight, inner, 0);
        p.close();
        canvas.drawPath(p, paint);
        restoreState();
    }

    /**
     * The primitive most icons are built from: (10, 0, 4, 6) covers x 8 to 12 and y -3 to 3, drawn
     * in the current style.
     */
    public void drawCenteredRect(float cx, float cy, float width, float height) {
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        drawRect(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
    }

    public void drawCircleWithPaint(float cx, float cy, float radius, Paint circlePaint) {
        canvas.drawCircle(cx, cy, radius, circlePaint);
    }

    /**
     * Three squares down each side with a small arrow between them. Size 60: squares 10 on a side
     * at x -30 to -20 and 20 to 30, shaft centred at (-5, 0), triangle centred at (5, 0).
     */
    public void drawDistribute(float size) {
        float half = 0.5f * size;
        float cell = size / 6.0f;
        float halfCell = cell / 2.0f;
        setFillStyle();
        float left = -half;
        float top = half - cell;
        float inner = left + cell;
        drawRect(left, top, inner, half);
        drawRect(left, -halfCell, inner, halfCell);
        drawRect(left, left, inner, inner);
        float negHalfCell = -halfCell;
        drawCenteredRect(negHalfCell, 0, cell, halfCell * 1.5f);
        drawTriangleRight(halfCell, 0, cell, 1.5f * cell);
        drawRect(top, top, half, half);
        drawRect(top, negHalfCell, half, halfCell);
        drawRect(top, left, half, inner);
    }

    /**
     * A slanted R shifted left and a filled I-beam on the right. Size 100: the beam's upright is 6
     * wide at x 35, with 30-wide caps at y ±47.
     */
    public void drawRWithBeam(float size) {
        setFillStyle();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTextSkewX(-0.2f);
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        canvas.drawText("R", -0.2f * size, 0.35f * size, paint);
        canvas.restore();
        float half = size * 0.5f;
        float beamW = 0.3f * size;
        float beamX = half - beamW * 0.5f;
        float thickness = 0.2f * beamW;
        drawCenteredRect(beamX, 0, thickness, size);
        float halfThick = 0.5f * thickness;
        drawCenteredRect(beamX, half - halfThick, beamW, thickness);
        drawCenteredRect(beamX, -half + halfThick, beamW, thickness);
    }

    /**
     * Each corner is a quadratic curve with the box corner as control point, not a circular arc.
     * The outline stays simple only while radius is no more than half the width and half the
     * height.
     */
    public void drawRoundRectPath(float left, float bottom, float right, float top, float radius) {
        Path p = resetPath();
        float topInner = top - radius;
        p.moveTo(left, topInner);
        float leftInner = left + radius;
        p.quadTo(left, top, leftInner, top);
        float rightInner = right - radius;
        p.lineTo(rightInner, top);
        p.quadTo(right, top, right, topInner);
        float bottomInner = radius + bottom;
        p.lineTo(right, bottomInner);
        p.quadTo(right, bottom, rightInner, bottom);
        p.lineTo(leftInner, bottom);
        p.quadTo(left, bottom, left, bottomInner);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * A six-tooth cog with a round hole: root arcs on radius 0.4·size, tooth arcs on radius
     * size/2, and a hole of radius 0.25·size.
     */
    public void drawCog(float size) {
        float holeR = 0.25f * size;
        float innerD = 0.8f * size;
        Path p = resetPath();
        // EVEN_ODD makes the hole circle empty whatever its direction; resetPath sets WINDING back
        // for the next user.
        p.setFillType(Path.FillType.EVEN_ODD);
        float segment = 360.0f / 6;
        float gapAngle = segment / 9.0f;
        float toothSweep = 3.0f * gapAngle;
        float rootSweep = 4.0f * gapAngle;
        // Each 60° step is split into root 26.67°, gap 6.67°, tooth 20°, gap 6.67°; the start of
        // 46.67° places the teeth symmetric about the axes.
        float start = segment * 0.5f + (gapAngle + rootSweep) * 0.5f;
        for (int i = 0; i < 6; i++) {
            // arcTo without a move joins each arc to the last point with a straight flank, which
            // closes the gaps between root and tooth.
            p.arcTo(squareRect(innerD), start, rootSweep);
            float toothStart = start + rootSweep + gapAngle;
            p.arcTo(squareRect(size), toothStart, toothSweep);
            start = toothStart + toothSweep + gapAngle;
        }
        p.close();
        p.addCircle(0.0f, 0.0f, holeR, Path.Direction.CW);
        canvas.drawPath(p, paint);
    }

    public void drawSelectedHook(float size) {
        drawShapeStub(size);
        drawAngledHook(size);
    }

    /**
     * A ring with its upper-left quarter erased in a layer and an arrowhead placed at the gap's
     * end.
     */
    public void drawRefresh(float size) {
        float half = size * 0.5f;
        float head = size * 0.3f;
        float radius = half - 0.5f * head;
        float neg = -half;
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        setStrokeStyle(size / 10.0f);
        drawCircle(0, 0, radius);
        // Size 100: the ring has radius 35; the erased rectangle covers x -50 to -9 and y 0 to 50.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setFillStyle();
        float gapRight = -head * 0.3f;
        drawRect(neg, 0, gapRight, half);
        // CLEAR is off again before the triangle, so the arrowhead paints at (-9, 35) on the
        // ring's line.
        paint.setXfermode(null);
        drawTriangleLeft(gapRight, radius, head, head);
        canvas.restore();
    }

    /**
     * Like drawRoundRectPath with its own radius for each corner; each corner only stays tidy
     * while its radius fits within its two sides.
     */
    public void drawRoundRectPathCorners(float left, float bottom, float right, float top,
            float bottomLeft, float topLeft, float bottomRight, float topRight) {
        Path p = resetPath();
        p.moveTo(left, top - topLeft);
        p.quadTo(left, top, topLeft + left, top);
        p.lineTo(right - topRight, top);
        p.quadTo(right, top, right, top - topRight);
        p.lineTo(right, bottom + bottomRight);
        p.quadTo(right, bottom, right - bottomRight, bottom);
        p.lineTo(left + bottomLeft, bottom);
        p.quadTo(left, bottom, left, bottomLeft + bottom);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * Draws a plus rotated 45 degrees into an x, outlined in black and then filled in the caller's
     * color.
     */
    public void drawXMark(float cx, float cy, float length, float thickness) {
        // Translating before rotating makes the 45° turn happen about the mark's own centre.
        saveState();
        translateCanvas(cx, cy);
        glRotate(45);
        int color = getPaintColor();
        setStrokeStyle(0.1f * length);
        setPaintColor(0xFF000000);
        drawCenteredRect(0, 0, thickness, length);
        drawCenteredRect(0, 0, length, thickness);
        setFillStyle();
        setPaintColor(color);
        drawCenteredRect(0, 0, thickness, length);
        drawCenteredRect(0, 0, length, thickness);
        restoreState();
    }

    public void drawCogIcon(float size) {
        drawCog(size);
    }

    /**
     * A filled bar with a triangle on each end, turned 45°. Size 100: bar 10 by 50, triangles 25
     * on a side centred at ±37.5.
     */
    public void drawGearWheel(float size) {
        float head = 0.25f * size;
        float len = size * 0.5f - head;
        saveState();
        canvas.rotate(45);
        setFillStyle();
        drawCenteredRect(0, 0, size / 20.0f * 2.0f, 2.0f * len);
        float halfHead = 0.5f * head;
        drawTriangleUp(0, len + halfHead, head, head);
        drawTriangleDown(0, -len - halfHead, head, head);
        restoreState();
    }

    public void drawRoundRectPathFill(float cx, float cy, float width, float height, float radius) {
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        drawRoundRectPath(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight, radius);
    }

    /**
     * Four corners c + b, c - a, c - b, c + a, a parallelogram whose diagonals are 2a and 2b; a =
     * (r, 0) and b = (0, r) give a diamond with corners r from centre.
     */
    public void drawQuadrilateral(float cx, float cy, float ax, float ay, float bx, float by) {
        Path p = resetPath();
        p.moveTo(cx + bx, cy + by);
        p.lineTo(cx - ax, cy - ay);
        p.lineTo(cx - bx, cy - by);
        p.lineTo(cx + ax, cy + ay);
        p.close();
        canvas.drawPath(p, paint);
    }

    public void drawSettingsIcon(float size) {
        drawCog(size);
    }

    /**
     * The same arc contours as drawGear, but the triangle sits on the right and points down, and a
     * dot of radius 2·size/20 marks the centre.
     */
    public void drawGearCentered(float size) {
        float h = 0.35f * size;
        float w = size / 20.0f;
        float outer = size * 0.5f - (h * 0.5f - w) * 0.5f;
        float twoW = w * 2.0f;
        float inner = outer - twoW;
        Path p = resetPath();
        p.addArc(squareRect(outer * 2.0f), 0, 270);
        p.lineTo(inner, 0);
        p.addArc(squareRect(2.0f * inner), 270, -270);
        p.lineTo(0, -outer);
        p.close();
        setFillStyle();
        canvas.drawPath(p, paint);
        drawTriangleDown((inner + outer) * 0.5f, -0.5f * h, h, h);
        drawCircle(0, 0, twoW);
    }

    public void drawRoundRectPathCornersCentered(float cx, float cy, float width, float height,
            float bottomLeft, float topLeft, float bottomRight, float topRight) {
        float halfWidth = width * 0.5f;
        float halfHeight = 0.5f * height;
        drawRoundRectPathCorners(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight,
                bottomLeft, topLeft, bottomRight, topRight);
    }

    public void drawPath(Path p) {
        canvas.drawPath(p, paint);
    }

    /**
     * An outlined rectangle with a round-stroked V from its top corners down to the centre; size
     * 100 gives a frame 83 by 49.67.
     */
    public void drawEnvelope(float size) {
        float stroke = 0.085f * size;
        float halfH = size / 3.0f - stroke;
        float halfW = size * 0.5f - stroke;
        setStrokeStyle(stroke);
        drawCenteredRect(0, 0, halfW * 2.0f, 2.0f * halfH);
        setRoundStroke(stroke);
        drawLine(-halfW, halfH, 0, 0);
        drawLine(halfW, halfH, 0, 0);
    }

    /**
     * An outlined square in the upper left, a curve from below centre to the right, arrowheads on
     * both ends of the curve, and two dots.
     */
    public void drawRotateHandle(float size) {
        float half = size / 2.0f;
        setStrokeStyle(0.15f * half);
        float box = 0.75f * half;
        drawCenteredRect(-0.275f * half, 0.275f * half, box, box);
        Path p = resetPath();
        float startY = half * -0.725f;
        p.moveTo(0, startY);
        float control = 0.4f * half;
        float endX = half * 0.725f;
        p.cubicTo(control, startY, endX, half * -0.4f, endX, 0);
        canvas.drawPath(p, paint);
        setFillStyle();
        float dotR = 0.3f * half * 0.5f;
        drawCircle(-0.65f * half, 0.65f * half, dotR);
        drawCircle(0.1f * half, -0.1f * half, dotR);
        float headLen = 0.6f * half;
        drawTriangleUp(0.7f * half, 0, headLen, control);
        drawTriangleLeft(0, half * -0.7f, control, headLen);
    }

    /**
     * A null icon draws nothing; otherwise the icon fills the shared path and is scaled like
     * drawScaledShape, with getWidth used as the aspect ratio.
     */
    public void drawIcon(float size, IconEntry icon) {
        if (icon == null) {
            return;
        }
        Path p = resetPath();
        icon.toPath(p);
        float ratio = icon.getWidth();
        float scaleX = size / Shape.getUnitSize();
        float scaleY;
        // A ratio above 1 shrinks y, otherwise x is shrunk: ratio 0.5 maps the unit box to size/2
        // wide and size tall.
        if (ratio > 1.0f) {
            scaleY = scaleX / ratio;
        } else {
            scaleY = scaleX;
            scaleX = ratio * scaleX;
        }
        saveState();
        scaleCanvas(scaleX, scaleY);
        canvas.drawPath(p, paint);
        restoreState();
    }

    public void drawRectBounds(RectF bounds) {
        canvas.drawRect(bounds, paint);
    }

    /**
     * An eight-pointed outline of sixteen vertices 22.5° apart, alternating full and 0.6 radius,
     * starting straight up.
     */
    public void drawBurst(float size) {
        float stroke = 0.06f * size;
        // The outer radius leaves room for half the stroke: size 100 gives radius 47 with stroke
        // 6, so the outline reaches exactly 50.
        float outer = (size - stroke) * 0.5f;
        float angle = (float) (Math.toRadians(360.0) / 16);
        float calc = (float) Math.toRadians(90.0);
        Path p = resetPath();
        double outerR = outer;
        p.moveTo((float) (Math.cos(calc) * outerR), (float) (Math.sin(calc) * outerR));
        calc += angle;
        double innerR = 0.6f * outer;
        p.lineTo((float) (Math.cos(calc) * innerR), (float) (Math.sin(calc) * innerR));
        calc += angle;
        // Seven passes of two points plus the first two points give all sixteen vertices.
        for (int i = 2; i < 16; i += 2) {
            p.lineTo((float) (Math.cos(calc) * outerR), (float) (Math.sin(calc) * outerR));
            calc += angle;
            p.lineTo((float) (Math.cos(calc) * innerR), (float) (Math.sin(calc) * innerR));
            calc += angle;
        }
        p.close();
        setStrokeStyle(stroke);
        canvas.drawPath(p, paint);
    }

    /**
     * A bar with a round knob on each end, drawn at four 45° steps, first as a wide rim in the
     * current colour, then filled in a fixed colour.
     */
    public void drawSpokes(float size) {
        float knobOuter = 55.0f * size / 370.0f;
        float knobR = 30.0f * size / 370.0f;
        float barH = 42.0f * size / 370.0f;
        float reach = size * 0.5f - knobOuter;
        // The rim is twice the gap between knob and outer size: size 370 gives knobs r30 at ±130
        // and a rim of 50, so each knob's edge reaches 185, the half size.
        setFillAndStroke((knobOuter - knobR) * 2.0f);
        Path p = resetPath();
        float neg = -reach;
        p.addRect(neg, -barH * 0.5f, reach, barH * 0.5f, Path.Direction.CCW);
        p.addCircle(neg, 0.0f, knobR, Path.Direction.CCW);
        p.addCircle(reach, 0.0f, knobR, Path.Direction.CCW);
        // The rotations are not saved; each loop turns 180° in total, so after both loops the
        // canvas is back at its starting angle up to rounding.
        for (int i = 0; i < 4; i++) {
            canvas.rotate(45);
            canvas.drawPath(p, paint);
        }
        setFillStyle();
        int color = getPaintColor();
        setPaintColor(Color.rgb(255, 177, 59));
        // The fill pass repeats the same four turns so each fill lands on its rim.
        for (int i = 0; i < 4; i++) {
            canvas.rotate(45);
            canvas.drawPath(p, paint);
        }
        setPaintColor(color);
    }

    /**
     * Starts at c + a + b and walks -2a, -2b, +2a: a = (1, 0) and b = (0, 1) at the origin give
     * (1, 1), (-1, 1), (-1, -1), (1, -1).
     */
    public void drawParallelogramRelative(float x, float y, float ax, float ay, float bx, float by) {
        Path p = resetPath();
        p.moveTo(x + (bx + ax), y + (by + ay));
        p.rLineTo(-ax * 2.0f, -ay * 2.0f);
        p.rLineTo(-bx * 2.0f, -by * 2.0f);
        p.rLineTo(ax * 2.0f, ay * 2.0f);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * The cog is first stroked in black at width 0.1·size, outlining the hole too, then filled in
     * the caller's colour.
     */
    public void drawCogBadge(float cx, float cy, float size) {
        saveState();
        translateCanvas(cx, cy);
        int color = getPaintColor();
        setStrokeStyle(0.1f * size);
        setPaintColor(0xFF000000);
        drawCog(size);
        setFillStyle();
        setPaintColor(color);
        drawCog(size);
        restoreState();
    }

    /**
     * An almond outline from two mirrored cubics. Size 100: ends at ±50, controls at (±18.75,
     * ±15).
     */
    public void drawEye(float size, boolean withPupil) {
        float stroke = 0.1f * size;
        float half = 0.5f * size;
        float span = 3.0f * half;
        float ctrlX = span / 4.0f;
        float ctrlY = span / 5.0f;
        Path p = resetPath();
        float left = -half;
        p.moveTo(left, 0.0f);
        float negCtrlX = -ctrlX;
        p.cubicTo(negCtrlX, ctrlY, ctrlX, ctrlY, half, 0.0f);
        float negCtrlY = -ctrlY;
        p.cubicTo(ctrlX, negCtrlY, negCtrlX, negCtrlY, left, 0.0f);
        p.close();
        setStrokeStyle(stroke);
        drawPath(p);
        // The pupil uses the stroke style still set, so it comes out as a ring of radius
        // 0.15·size.
        if (withPupil) {
            drawCircle(0.0f, 0.0f, half * 0.3f);
        }
    }

    /**
     * A page with a cut corner, two areas erased from it in a layer, then a small bar and three
     * lines drawn in those areas.
     */
    public void drawBookmark(float size) {
        float half = size * 0.5f;
        float unit = size / 8.0f;
        Path p = resetPath();
        float neg = -half;
        p.moveTo(neg, neg);
        p.lineTo(neg, half);
        p.lineTo(neg, half);
        p.lineTo(half - 1.5f * unit, half);
        p.lineTo(half, half - unit);
        p.lineTo(half, neg);
        p.close();
        // The layer keeps the CLEAR areas from cutting through whatever is under the icon.
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        setFillStyle();
        canvas.drawPath(p, getPaint());
        // Size 80: the erased areas are 40 by 30 centred at y 24 and 60 by 30 centred at y -15.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = paint.getColor();
        setPaintColor(0);
        setFillStyle();
        float holeH = 3.0f * unit;
        drawCenteredRect(unit * 0.0f, 2.4f * unit, 4.0f * unit, holeH);
        float textY = -1.5f * unit;
        drawCenteredRect(0.0f, textY, 6.0f * unit, holeH);
        setPaintColor(color);
        // Drawing in the caller's colour again, the bar at (5, 27.5) and lines at y -22.5, -15 and
        // -7.5 sit inside the erased areas.
        paint.setXfermode(null);
        drawCenteredRect(0.5f * unit, 2.75f * unit, 1.0f * unit, 2.5f * unit);
        float lineH = 0.2f * unit;
        float lineGap = 0.75f * unit;
        float lineW = unit * 5.0f;
        drawCenteredRect(0.0f, textY - lineGap, lineW, lineH);
        drawCenteredRect(0.0f, textY, lineW, lineH);
        drawCenteredRect(0.0f, textY + lineGap, lineW, lineH);
        canvas.restore();
    }

    public void drawRotatedBlockArrow(float size, float angle) {
        saveState();
        glRotate(angle);
        drawBlockArrow(size);
        restoreState();
    }

    /**
     * A circle scaled down along the shorter axis: radii 20 and 10 scale y by 0.5 and draw radius
     * 20. The stroke is scaled with it; both radii 0 give a 0/0 scale.
     */
    public void drawOval(float radiusX, float radiusY) {
        saveState();
        // Equal radii take the else branch and scale by 1, drawing a plain circle.
        if (radiusX > radiusY) {
            canvas.scale(1.0f, radiusY / radiusX);
            canvas.drawCircle(0.0f, 0.0f, radiusX, paint);
        } else {
            canvas.scale(radiusX / radiusY, 1.0f);
            canvas.drawCircle(0.0f, 0.0f, radiusY, paint);
        }
        restoreState();
    }

    public void drawEffect(float size, Effect effect, BlurCache blurCache) {
        drawEffectBadge(size, effect, false, blurCache);
    }

    /**
     * drawBookmark's steps followed by drawPageAdd's halo and plus, in the same layer.
     */
    public void drawBookmarkAdd(float size) {
        float half = size * 0.5f;
        float unit = size / 8.0f;
        Path p = resetPath();
        float neg = -half;
        p.moveTo(neg, neg);
        p.lineTo(neg, half);
        p.lineTo(neg, half);
        p.lineTo(half - 1.5f * unit, half);
        p.lineTo(half, half - unit);
        p.lineTo(half, neg);
        p.close();
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        setFillStyle();
        canvas.drawPath(p, getPaint());
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = paint.getColor();
        setPaintColor(0);
        setFillStyle();
        float holeH = 3.0f * unit;
        drawCenteredRect(unit * 0.0f, 2.4f * unit, 4.0f * unit, holeH);
        float textY = -1.5f * unit;
        drawCenteredRect(0.0f, textY, 6.0f * unit, holeH);
        setPaintColor(color);
        paint.setXfermode(null);
        drawCenteredRect(0.5f * unit, 2.75f * unit, 1.0f * unit, 2.5f * unit);
        float lineH = 0.2f * unit;
        float lineGap = 0.75f * unit;
        float lineW = unit * 5.0f;
        drawCenteredRect(0.0f, textY - lineGap, lineW, lineH);
        drawCenteredRect(0.0f, textY, lineW, lineH);
        drawCenteredRect(0.0f, textY + lineGap, lineW, lineH);
        // A FILL_AND_STROKE width of 0.15·size grows the erased plus by 0.075·size on each side, a
        // wider halo than drawPageAdd's.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setPaintColor(0);
        setFillAndStroke(0.15f * size);
        float markX = size * 0.3f;
        float markY = -size * 0.3f;
        float length = 0.45f * size;
        float thickness = size * 0.1f;
        drawPlusBars(markX, markY, length, thickness);
        setPaintColor(color);
        paint.setXfermode(null);
        setFillStyle();
        drawPlusBars(markX, markY, length, thickness);
        canvas.restore();
    }

    /**
     * A filled up arrow: point at (0, size/2), head corners at (±size/2, 0), shaft ±size/4 wide
     * down to -size/2.
     */
    public void drawBlockArrow(float size) {
        float half = 0.5f * size;
        float quarter = size * 0.25f;
        Path p = resetPath();
        p.moveTo(0.0f, half);
        float neg = -half;
        p.lineTo(neg, 0.0f);
        float negQuarter = -quarter;
        p.lineTo(negQuarter, 0.0f);
        p.lineTo(negQuarter, neg);
        p.lineTo(quarter, neg);
        p.lineTo(quarter, 0.0f);
        p.lineTo(half, 0.0f);
        p.close();
        setFillStyle();
        canvas.drawPath(p, getPaint());
    }

    /**
     * A stroked segment from c - d to c + d, built as a path.
     */
    public void drawCenteredLine(float cx, float cy, float dx, float dy) {
        Path p = resetPath();
        p.moveTo(cx - dx, cy - dy);
        p.lineTo(cx + dx, cy + dy);
        canvas.drawPath(p, paint);
    }

    /**
     * Draws "fx" in bold, adding a glow or shadow copy underneath, or blurring the final text, to
     * match the effect type, then a question mark or an x mark.
     */
    public void drawEffectBadge(float size, Effect effect, boolean showQuestion, BlurCache blurCache) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        // Glow draws the letters with a wide round stroke in the glow colour, blurred if the
        // effect asks, under the final fill.
        if (effect instanceof GlowEffect) {
            GlowEffect glow = (GlowEffect) effect;
            int color = getPaintColor();
            setRoundStroke(0.2f * size);
            setPaintColor(glow.getColour());
            if (glow.hasBlur()) {
                paint.setMaskFilter(blurCache.get(0.05f * size));
            }
            float textY = size * 0.3f;
            canvas.drawText("f", size * -0.35f, textY, paint);
            canvas.drawText("x", size * 0.0f, textY, paint);
            paint.setMaskFilter(null);
            setPaintColor(color);
        } else if (effect instanceof ShadowEffect) {
            ShadowEffect shadow = (ShadowEffect) effect;
            int color = getPaintColor();
            if (shadow.hasBlur()) {
                paint.setMaskFilter(blurCache.get(0.05f * size));
            }
            setFillStyle();
            setPaintColor(shadow.blendColour(color));
            float textY = 0.4f * size;
            canvas.drawText("f", -0.25f * size, textY, paint);
            canvas.drawText("x", size * 0.1f, textY, paint);
            paint.setMaskFilter(null);
            setPaintColor(color);
        } else if (effect instanceof EdgeBlurEffect) {
            paint.setMaskFilter(blurCache.get(0.05f * size));
        }
        // Every type reaches this final fill in the caller's colour; the mask filter is cleared
        // after so later draws are sharp.
        setFillStyle();
        float textY = size * 0.3f;
        canvas.drawText("f", -0.35f * size, textY, paint);
        canvas.drawText("x", 0.0f * size, textY, paint);
        paint.setMaskFilter(null);
        canvas.restore();
        // The question mark takes priority; a null effect gets the x mark.
        if (showQuestion) {
            drawQuestionMark(0.25f * size, -size * 0.55f, size * 0.8f);
        } else if (effect == null) {
            drawXMark(textY, -size * 0.3f, 0.5f * size, size * 0.1f);
        }
    }

    /**
     * A chamfered body below the origin and a shaft with a pointed head above it in one path, then
     * a strip erased from the body in a layer.
     */
    public void drawStylus(float size) {
        float half = size * 0.5f;
        Path p = resetPath();
        float bodyHalf = size / 10.0f;
        float chamfer = bodyHalf * 0.5f;
        float negChamfer = -chamfer;
        p.moveTo(negChamfer, -0.0f);
        float negBody = -bodyHalf;
        float upperY = -0.0f - chamfer;
        p.lineTo(negBody, upperY);
        float bottom = -half;
        float lowerY = bottom + chamfer;
        p.lineTo(negBody, lowerY);
        p.lineTo(negChamfer, bottom);
        p.lineTo(chamfer, bottom);
        p.lineTo(bodyHalf, lowerY);
        p.lineTo(bodyHalf, upperY);
        p.lineTo(chamfer, -0.0f);
        p.close();
        float shaft = size / 30.0f;
        float head = size / 15.0f;
        float negShaft = -shaft;
        p.moveTo(negShaft, half);
        float headBase = half - 2.0f * head;
        p.lineTo(-head, headBase);
        p.lineTo(negShaft, headBase);
        p.lineTo(negShaft, -0.0f);
        p.lineTo(shaft, -0.0f);
        p.lineTo(shaft, headBase);
        p.lineTo(head, headBase);
        p.lineTo(shaft, half);
        p.close();
        setFillStyle();
        // Size 90: the body spans x ±9 from 0 to -45; the erased strip is 6 wide and 33.75 tall,
        // centred at y -22.5.
        canvas.saveLayer(bottom, bottom, half, half, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawPath(p, getPaint());
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawCenteredRect(0.0f, bottom * 0.5f, head, half * 0.75f);
        paint.setXfermode(null);
        canvas.restore();
    }

    /**
     * Same points as drawChevron but closed, so it fills as a triangle.
     */
    public void drawArrowTip(float cx, float cy, float dx, float dy, float wingX, float wingY) {
        Path p = resetPath();
        float backX = cx - dx;
        float backY = cy - dy;
        p.moveTo(backX - wingX, backY - wingY);
        p.lineTo(cx + dx, cy + dy);
        p.lineTo(backX + wingX, backY + wingY);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * Four outward triangles with their inner parts erased by a circle, then a filled centre dot,
     * all in one layer.
     */
    public void drawPanIcon(float size) {
        float half = size * 0.5f;
        float neg = -half;
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        float head = 0.3f * size;
        float halfHead = 0.5f * head;
        float reach = half - head;
        setFillStyle();
        float far = reach + halfHead;
        drawTriangleUp(0.0f, far, head, head);
        float near = -reach - halfHead;
        drawTriangleDown(0.0f, near, head, head);
        drawTriangleLeft(near, 0.0f, head, head);
        drawTriangleRight(far, 0.0f, head, head);
        // Size 100: triangles span 20 to 50 from centre; erasing radius 30 trims them to 30,
        // leaving a clear gap around a dot of radius 15.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawCircle(0.0f, 0.0f, head);
        paint.setXfermode(null);
        drawCircle(0.0f, 0.0f, size * 0.15f);
        canvas.restore();
    }

    public void drawFillBadge(float size, FillPainter fill) {
        drawFillSwatch(size, fill, false);
    }

    public void drawPointerSelected(float size) {
        drawPointer(size);
        drawShapeStub(size);
    }

    /**
     * Flat edge at cy + height/2, point at cy - height/2; drawTriangleUp is the reverse.
     */
    public void drawTriangleDown(float cx, float cy, float width, float height) {
        Path p = resetPath();
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        float topY = cy + halfHeight;
        p.moveTo(cx + halfWidth, topY);
        p.lineTo(cx - halfWidth, topY);
        p.lineTo(cx, cy - halfHeight);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * Covers the whole clip area with the current paint.
     */
    public void fillCanvas() {
        canvas.drawPaint(paint);
    }

    /**
     * A swatch: checkerboard and a square in the fill's paint when a fill exists, a hairline
     * rounded outline, and a question mark or an x mark.
     */
    public void drawFillSwatch(float size, FillPainter fill, boolean showQuestion) {
        float radius = size * 0.05f;
        float inner = size;
        // The fill's own Paint is used for the square, then the construction paint comes back.
        if (fill != null && fill.getFill() != null) {
            drawCheckerboard(inner);
            setPaint(fill.getPaint());
            drawCenteredRect(0.0f, 0.0f, inner, inner);
            useBasePaint();
        }
        // Width 0 gives a hairline outline.
        setStrokeStyle(0.0f);
        drawRoundRectPathFill(0.0f, 0.0f, inner, inner, radius);
        if (showQuestion) {
            drawQuestionMark(0.25f * size, -size * 0.55f, size * 0.8f);
        } else if (fill == null || fill.getFill() == null) {
            drawXMark(size * 0.3f, -size * 0.3f, 0.5f * size, size * 0.1f);
        }
    }

    public void drawSelectedSpinner(float size) {
        drawLoadingSpinner(0.7f * size);
        drawShapeStub(size);
    }

    /**
     * Flat edge at cx + width/2, point at cx - width/2; drawTriangleRight is the reverse.
     */
    public void drawTriangleLeft(float cx, float cy, float width, float height) {
        Path p = resetPath();
        float halfWidth = width * 0.5f;
        float rightX = cx + halfWidth;
        float halfHeight = height * 0.5f;
        p.moveTo(rightX, cy - halfHeight);
        p.lineTo(rightX, halfHeight + cy);
        p.lineTo(cx - halfWidth, cy);
        p.close();
        canvas.drawPath(p, paint);
    }

    public void fillCanvasWithPaint(Paint fillPaint) {
        canvas.drawPaint(fillPaint);
    }

    /**
     * Chooses between a question-mark badge, an empty badge with an x mark, and a real stroke
     * frame and fill square.
     */
    public void drawStyleBadge(float size, FillPainter fill, boolean fillUndefined,
            StrokePainter stroke, boolean strokeUndefined) {
        boolean showQuestion;
        // Anything null or undefined goes to the question-mark badge.
        if (fill != null && stroke != null && !fillUndefined && !strokeUndefined) {
            if (fill.getFill() != null || stroke.getStroke() != null) {
                float frame = 0.2f * size;
                float inner = size - frame - frame;
                if (stroke.getStroke() != null) {
                    drawFilledBadge(size, stroke);
                }
                if (fill.getFill() != null) {
                    drawCheckerboard(inner);
                    setPaint(fill.getPaint());
                    drawCenteredRect(0.0f, 0.0f, inner, inner);
                    useBasePaint();
                }
                return;
            }
            // Both painters exist but neither has content, so the empty badge with an x mark is
            // drawn.
            showQuestion = false;
        } else {
            showQuestion = true;
        }
        // The fill square drawn on the other path is 0.6·size, matching the hole drawBadge leaves
        // inside its ring.
        drawBadge(size, null, showQuestion);
    }

    /**
     * A filled arrow-pointer outline, turned by a fixed angle of about 25° inside save/restore.
     */
    public void drawPointer(float size) {
        float reach = size * 0.45f;
        Path p = resetPath();
        p.moveTo(0.0f, reach);
        float neg = -reach;
        float wingY = 0.5f * neg;
        p.lineTo(neg * 0.7f, wingY);
        float stemX = neg * 0.2f;
        float stemTop = 0.3f * neg;
        p.lineTo(stemX, stemTop);
        p.lineTo(stemX, neg);
        float stemRight = 0.2f * reach;
        p.lineTo(stemRight, neg);
        p.lineTo(stemRight, stemTop);
        p.lineTo(reach * 0.7f, wingY);
        p.close();
        setFillStyle();
        saveState();
        glRotate(25.016893f);
        canvas.drawPath(p, paint);
        restoreState();
    }

    /**
     * Flat edge at cx - width/2, point at cx + width/2.
     */
    public void drawTriangleRight(float cx, float cy, float width, float height) {
        Path p = resetPath();
        float halfWidth = width * 0.5f;
        float leftX = cx - halfWidth;
        float halfHeight = height * 0.5f;
        p.moveTo(leftX, cy - halfHeight);
        p.lineTo(cx + halfWidth, cy);
        p.lineTo(leftX, cy + halfHeight);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * Six corners with one straight up; radius 10 gives (0, 10), (8.66, 5), (8.66, -5), (0, -10),
     * (-8.66, -5), (-8.66, 5).
     */
    public void drawHexagon(float cx, float cy, float radius) {
        Path p = resetPath();
        p.moveTo(cx, cy + radius);
        float cos = COS_30;
        float sin = SIN_30;
        p.lineTo(radius * cos + cx, radius * sin + cy);
        p.lineTo(radius * cos + cx, cy - radius * sin);
        p.lineTo(cx, cy - radius);
        p.lineTo(cx - radius * cos, cy - radius * sin);
        p.lineTo(cx - cos * radius, cy + radius * sin);
        p.close();
        canvas.drawPath(p, paint);
    }

    /**
     * A full-height upright bar with two horizontal arrows pointing opposite ways at y ±size/4.
     * Size 90: arrow shafts from -30 to 30, triangle centres at ±30, 30 on each side.
     */
    public void drawSwapArrows(float size) {
        float thick = size / 10.0f;
        float head = size / 3.0f;
        float len = 2.0f * head;
        setFillStyle();
        drawCenteredRect(0.0f, 0.0f, thick, size);
        float upperY = 0.25f * size;
        drawCenteredRect(0.0f, upperY, len, thick);
        drawTriangleRight(head, upperY, head, head);
        float lowerY = size * -0.25f;
        drawCenteredRect(0.0f, lowerY, len, thick);
        drawTriangleLeft(-head, lowerY, head, head);
    }

    /**
     * One corner bracket and one edge tick, built once and drawn four times at 90° steps, marking
     * the corners and edge middles of a box.
     */
    public void drawShapeStub(float size) {
        float thin = size / 20.0f;
        float arm = size / 5.0f;
        float half = size * 0.5f;
        setFillStyle();
        Path p = resetPath();
        float neg = -half;
        p.moveTo(neg, half);
        p.rLineTo(0.0f, -arm);
        p.rLineTo(thin, 0.0f);
        float rest = arm - thin;
        p.rLineTo(0.0f, rest);
        p.rLineTo(rest, 0.0f);
        p.rLineTo(0.0f, thin);
        p.close();
        // Size 100: the tick spans x -10 to 10 and y 45 to 50, centred on the top edge.
        p.moveTo(neg + 2.0f * arm, half);
        p.rLineTo(0.0f, -thin);
        p.rLineTo(arm, 0.0f);
        p.rLineTo(0.0f, thin);
        p.close();
        saveState();
        // Four turns of 90° come full circle, and the save/restore also restores the matrix.
        for (int i = 0; i < 4; i++) {
            canvas.drawPath(p, paint);
            canvas.rotate(90);
        }
        restoreState();
    }

    /**
     * Flat edge at cy - height/2, point at cy + height/2.
     */
    public void drawTriangleUp(float cx, float cy, float width, float height) {
        Path p = resetPath();
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        float baseY = cy - halfHeight;
        p.moveTo(cx + halfWidth, baseY);
        p.lineTo(cx, cy + halfHeight);
        p.lineTo(cx - halfWidth, baseY);
        p.close();
        canvas.drawPath(p, paint);
    }

    public void drawRotatedSwapArrows(float size) {
        saveState();
        glRotate(90);
        drawSwapArrows(size);
        restoreState();
    }

    /**
     * drawShapesIcon's circle, triangle and rectangle sized from 0.4·size without the frame, plus
     * the corner brackets.
     */
    public void drawSelectedShapesIcon(float size) {
        float unit = 0.4f * size;
        float stroke = size / 15.0f;
        setStrokeStyle(stroke);
        float neg = -unit;
        float radius = unit * 0.5f;
        float circleY = radius - stroke;
        drawCircle(neg * 0.1f, circleY, radius);
        float lowY = 0.5f * neg;
        drawTriangleUp(circleY, lowY + stroke, unit, unit);
        drawRect(neg + stroke, lowY, 0.1f * unit, unit * 0.2f);
        drawShapeStub(size);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void drawGaugeNegative(float size) {
        drawGauge(size, 0.75f * size, -1);
    }

    /**
     * Curved draws a cubic with dots on its ends, like drawCubicCurve without the control dots;
     * otherwise a filled dot of radius size/4.
     */
    public void drawCurveToggle(float size, boolean curved) {
        if (curved) {
            float radius = 0.1f * size;
            float half = size * 0.5f;
            float neg = -half;
            float start = neg + radius;
            float end = half - radius;
            Path p = resetPath();
            p.moveTo(start, start);
            p.cubicTo(radius * 2.0f, neg * 0.5f, -radius * 2.0f, half * 0.5f, end, end);
            setStrokeStyle(0.05f * size);
            canvas.drawPath(p, paint);
            setFillStyle();
            drawCircle(start, start, radius);
            drawCircle(end, end, radius);
        } else {
            setFillStyle();
            drawCircle(0.0f, 0.0f, size * 0.5f * 0.5f);
        }
    }

    /**
     * Eight rounded bars 45° apart, each from size/6 to size/2 from the centre; size 90 gives bars
     * 9 wide from 15 to 45. The rotations are undone by the restore.
     */
    public void drawLoadingSpinner(float size) {
        float width = size / 10.0f;
        float height = size / 3.0f;
        float y = size * 0.5f - 0.5f * height;
        setFillStyle();
        saveState();
        float radius = width / 4.0f;
        drawRoundRectPathFill(0.0f, y, width, height, radius);
        for (int i = 0; i < 7; i++) {
            canvas.rotate(45);
            drawRoundRectPathFill(0.0f, y, width, height, radius);
        }
        restoreState();
    }

    /**
     * Hands out the shared path empty; anything built into it before is lost.
     */
    public Path resetPath() {
        // Clearing contours does not change the fill type, and drawCog sets EVEN_ODD on this path,
        // so WINDING is put back explicitly.
        path.setFillType(Path.FillType.WINDING);
        path.rewind();
        return path;
    }

    public void drawStripesCentered(float size) {
        drawStripes(size, 0.75f * size, 0.0f);
    }

    /**
     * A rectangle with a small tail below the bottom edge, drawn as one round-stroked outline;
     * size 100 gives a box ±41.5 by ±24.83 and a tail point at (10.375, -50).
     */
    public void drawSpeechBubble(float size) {
        Path p = resetPath();
        float stroke = 0.085f * size;
        float halfH = size / 3.0f - stroke;
        float halfW = size * 0.5f - stroke;
        p.moveTo(halfW, halfH);
        float negW = -halfW;
        p.lineTo(negW, halfH);
        float negH = -halfH;
        p.lineTo(negW, negH);
        p.lineTo(0.0f, negH);
        p.lineTo(0.25f * halfW, -size * 0.5f);
        p.lineTo(0.5f * halfW, negH);
        p.lineTo(halfW, negH);
        p.close();
        setRoundStroke(stroke);
        drawPath(p);
    }

    public void drawSelectedPlus(float size) {
        float thick = 0.15f * size;
        float len = 0.6f * size;
        setFillStyle();
        drawCenteredRect(0.0f, 0.0f, thick, len);
        drawCenteredRect(0.0f, 0.0f, len, thick);
        drawShapeStub(size);
    }

    public int getCanvasHeight() {
        return canvas.getHeight();
    }

    /**
     * Short width equal to size means all six bars are full width; the offset becomes 0 whatever
     * the sign.
     */
    public void drawEqualStripes(float size) {
        drawStripes(size, size, 1.0f);
    }

    /**
     * A lens in the middle and a corner piece drawn in each corner by four 90° turns.
     */
    public void drawZoomFit(float size) {
        float half = size / 2.0f;
        float third = size / 3.0f;
        drawLens(1.2f * third);
        double square = third * third;
        // The step works out to third/3: size 90 gives 10, and the corner path runs (-45, 45),
        // (-45, 15), (-35, 25), (-25, 15), (-15, 25), (-25, 35), (-15, 45).
        float step = (float) Math.sqrt(square * 2.0) / 3.0f * 0.70710677f;
        setFillStyle();
        Path p = resetPath();
        p.moveTo(-half, half);
        float negThird = -third;
        p.rLineTo(0.0f, negThird);
        p.rLineTo(step, step);
        float negStep = -step;
        p.rLineTo(step, negStep);
        p.rLineTo(step, step);
        p.rLineTo(negStep, step);
        p.rLineTo(step, step);
        p.rLineTo(negThird, 0.0f);
        p.close();
        saveState();
        for (int i = 0; i < 4; i++) {
            drawPath(p);
            glRotate(90);
        }
        restoreState();
    }

    /**
     * Two small opposite arrows, right-pointing at y size/4 and left-pointing at -size/4, plus the
     * corner brackets.
     */
    public void drawSelectedSwap(float size) {
        float quarter = size * 0.25f;
        drawTriangleRight(quarter, quarter, quarter, quarter);
        float barW = 1.5f * quarter;
        float barH = 0.5f * quarter;
        drawCenteredRect(-0.25f * quarter, quarter, barW, barH);
        float neg = -quarter;
        drawTriangleLeft(neg, neg, quarter, quarter);
        drawCenteredRect(quarter * 0.25f, neg, barW, barH);
        drawShapeStub(size);
    }

    public void drawStripesMirrored(float size) {
        drawStripes(size, 0.75f * size, -1.0f);
    }

    /**
     * Three lines each way at -size/3, 0 and size/3, spanning ±size/2, stroke size/10.
     */
    public void drawHashGrid(float size) {
        float half = 0.5f * size;
        float third = size / 3.0f;
        setStrokeStyle(size / 10.0f);
        float neg = -half;
        canvas.drawLine(neg, third, half, third, paint);
        canvas.drawLine(neg, 0.0f, half, 0.0f, paint);
        float negThird = -third;
        canvas.drawLine(neg, negThird, half, negThird, paint);
        canvas.drawLine(negThird, neg, negThird, half, paint);
        canvas.drawLine(0.0f, neg, 0.0f, half, paint);
        canvas.drawLine(third, neg, third, half, paint);
    }

    public void drawFramePointer(float size) {
        drawShapeStub(size);
        drawPointer(size);
    }

    /**
     * Returns the shared tempMatrix, which the next call overwrites.
     */
    public Matrix copyMatrix(Matrix source) {
        tempMatrix.set(source);
        return tempMatrix;
    }

    public void drawPageOutline(float size) {
        setStrokeStyle(0.05f * size);
        drawCenteredRect(0.0f, 0.0f, 0.7f * size, size);
    }

    /**
     * The same grid drawn twice: first black at 1.4 times the stroke, then the caller's colour at
     * the normal stroke, leaving a dark edge of 0.2 strokes on each side (2 for size 100).
     */
    public void drawOutlinedHashGrid(float size) {
        int color = getPaintColor();
        float half = 0.5f * size;
        float third = size / 3.0f;
        setPaintColor(0xFF000000);
        float stroke = size / 10.0f;
        // The wider black pass must go first so the coloured lines cover its middle.
        setStrokeStyle(1.4f * stroke);
        float neg = -half;
        canvas.drawLine(neg, third, half, third, paint);
        canvas.drawLine(neg, 0.0f, half, 0.0f, paint);
        float negThird = -third;
        canvas.drawLine(neg, negThird, half, negThird, paint);
        canvas.drawLine(negThird, neg, negThird, half, paint);
        canvas.drawLine(0.0f, neg, 0.0f, half, paint);
        canvas.drawLine(third, neg, third, half, paint);
        setPaintColor(color);
        setStrokeStyle(stroke);
        canvas.drawLine(neg, third, half, third, paint);
        canvas.drawLine(neg, 0.0f, half, 0.0f, paint);
        canvas.drawLine(neg, negThird, half, negThird, paint);
        canvas.drawLine(negThird, neg, negThird, half, paint);
        canvas.drawLine(0.0f, neg, 0.0f, half, paint);
        canvas.drawLine(third, neg, third, half, paint);
    }

    public void drawSelectedMinus(float size) {
        setFillStyle();
        drawCenteredRect(0.0f, 0.0f, 0.6f * size, 0.15f * size);
        drawShapeStub(size);
    }

    /**
     * Returns the current paint object itself, which may be a caller's paint after setPaint.
     */
    public Paint getPaint() {
        return paint;
    }

    public void drawVerticalWedge(float size) {
        saveState();
        glRotate(90);
        drawWedge(size);
        restoreState();
    }

    /**
     * An outlined frame inset by half the stroke, holding a circle, a triangle and a small
     * rectangle.
     */
    public void drawShapesIcon(float size) {
        float half = size * 0.5f;
        float stroke = size / 15.0f;
        setStrokeStyle(stroke);
        float frame = size - stroke;
        drawCenteredRect(0.0f, 0.0f, frame, frame);
        float neg = -half;
        float radius = half * 0.5f;
        float circleY = radius - stroke;
        drawCircle(neg * 0.1f, circleY, radius);
        float lowY = 0.5f * neg;
        drawTriangleUp(circleY, lowY + stroke, half, half);
        drawRect(neg + stroke, lowY, 0.1f * half, half * 0.2f);
    }

    /**
     * A filled square in the lower right, a centre area erased in a layer, and that area's outline
     * stroked. Size 100: filled square 60 at (30, -30), erased and outlined square 50 at the
     * origin.
     */
    public void drawFrontSquare(float size) {
        float front = 0.6f * size;
        float offset = front * 0.5f;
        float back = 0.5f * size;
        float neg = -back;
        canvas.saveLayer(neg, neg, back, back, null, Canvas.ALL_SAVE_FLAG);
        setFillStyle();
        drawCenteredRect(offset, -offset, front, front);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = paint.getColor();
        setPaintColor(0);
        setFillStyle();
        drawCenteredRect(0.0f, 0.0f, back, back);
        paint.setXfermode(null);
        setStrokeStyle(size * 0.08f);
        setPaintColor(color);
        drawCenteredRect(0.0f, 0.0f, back, back);
        canvas.restore();
    }

    public int getPaintColor() {
        return paint.getColor();
    }

    /**
     * drawWedge centred: the stem runs up the middle and all three outlined bars are centred on x
     * 0.
     */
    public void drawTeardrop(float size) {
        float half = 0.5f * size;
        setFillStyle();
        float stemWidth = 0.15f * size;
        drawCenteredRect(0.0f, 0.0f, stemWidth, size);
        float stroke = 0.05f * size;
        setStrokeStyle(stroke);
        float barHeight = 0.2f * size;
        drawCenteredRect(0.0f, half - stemWidth, 0.7f * size, barHeight);
        drawCenteredRect(0.0f, stroke, 0.4f * size, barHeight);
        drawCenteredRect(0.0f, -half + barHeight, 0.6f * size, size * 0.3f);
    }

    /**
     * A ring of radius size/2 around a bold "i"; the ring's stroke extends half its width past
     * size/2.
     */
    public void drawInfo(float size) {
        paint.setTypeface(Typeface.SERIF);
        float stroke = size / 15.0f;
        setStrokeStyle(stroke);
        canvas.drawCircle(0.0f, 0.0f, 0.5f * size, paint);
        setFillStyle();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size - stroke);
        paint.setTextSkewX(0.0f);
        canvas.save();
        canvas.scale(1, -1, 0, 0);
        canvas.drawText("i", 0.0f, size * 0.35f, paint);
        canvas.restore();
    }

    /**
     * A filled centre square with two corner squares erased in a layer and then outlined. Size
     * 100: centre square 60, corner squares 50 at (-25, 25) and (25, -25).
     */
    public void drawBackSquares(float size) {
        float front = 0.6f * size;
        float half = size * 0.5f;
        float stroke = size * 0.08f;
        float offset = 0.5f * half;
        float neg = -half;
        canvas.saveLayer(neg, neg, half, half, null, Canvas.ALL_SAVE_FLAG);
        setFillStyle();
        drawCenteredRect(0.0f, 0.0f, front, front);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = paint.getColor();
        setPaintColor(0);
        setFillStyle();
        float negOffset = -offset;
        drawCenteredRect(negOffset, offset, half, half);
        drawCenteredRect(offset, negOffset, half, half);
        paint.setXfermode(null);
        setPaintColor(color);
        setStrokeStyle(stroke);
        drawCenteredRect(negOffset, offset, half, half);
        drawCenteredRect(offset, negOffset, half, half);
        canvas.restore();
    }


    // region Placeholder icons

    /**
     * Stand-in art for an icon that has no drawing of its own: one solid shape (0 circle, 1 square,
     * 2 triangle, 3 hexagon, 4 diamond) in its own colour. The alpha of the current colour is kept,
     * so faded and disabled states still show; the current colour is put back afterwards.
     */
    private void drawPlaceholder(float size, int shape, int rgb) {
        // Keeps the current alpha and takes only the low 24 bits of rgb: current 0x80xxxxxx with
        // rgb 0x123456 becomes 0x80123456.
        int color = getPaintColor();
        setPaintColor((color & 0xFF000000) | (rgb & 0x00FFFFFF));
        setFillStyle();
        // Every shape reaches 0.35·size from centre, so size 100 gives a circle of radius 35 or a
        // 70 square.
        float r = size * 0.35f;
        switch (shape) {
            case 0:
                drawCircle(0, 0, r);
                break;
            case 1:
                drawCenteredRect(0, 0, 2 * r, 2 * r);
                break;
            case 2:
                drawTriangleUp(0, 0, 2 * r, 2 * r);
                break;
            case 3:
                drawHexagon(0, 0, r);
                break;
            // Any code outside 0 to 3 reaches this branch, so 4 and any other value give the
            // diamond.
            default:
                drawQuadrilateral(0, 0, r, 0, 0, r);
                break;
        }
        setPaintColor(color);
    }

    /**
     * Each method from here to drawSwitchFocusIcon only forwards to drawPlaceholder with a fixed
     * shape code and colour.
     */
    public void drawRotatedCircleMarker(float size) {
        drawPlaceholder(size, 0, 0xF26D6D);
    }

    public void drawGridLines(float size) {
        drawPlaceholder(size, 1, 0x6D93F2);
    }

    public void drawCurvedArrow(float size) {
        drawPlaceholder(size, 2, 0xBAF26D);
    }

    public void drawTrashBin(float size) {
        drawPlaceholder(size, 3, 0xF26DE1);
    }

    public void drawSprocket(float size) {
        drawPlaceholder(size, 4, 0x6DF2DB);
    }

    public void drawRotatedKnob(float size) {
        drawPlaceholder(size, 0, 0xF2B56D);
    }

    public void drawEditModeIcon(float size) {
        drawPlaceholder(size, 1, 0x8E6DF2);
    }

    public void drawDeselectIcon(float size) {
        drawPlaceholder(size, 2, 0x72F26D);
    }

    public void drawStarShape(float size) {
        drawPlaceholder(size, 3, 0xF26D99);
    }

    public void drawSearchIcon(float size) {
        drawPlaceholder(size, 4, 0x6DC0F2);
    }

    public void drawRuler(float size) {
        drawPlaceholder(size, 0, 0xE7F26D);
    }

    public void drawRuledIcon(float size) {
        drawPlaceholder(size, 1, 0xD66DF2);
    }

    public void drawRotatedDots(float size) {
        drawPlaceholder(size, 2, 0x6DF2AF);
    }

    public void drawRotatedBrush(float size) {
        drawPlaceholder(size, 3, 0xF2886D);
    }

    public void drawRotatedBox(float size) {
        drawPlaceholder(size, 4, 0x6D78F2);
    }

    public void drawRingCut(float size) {
        drawPlaceholder(size, 0, 0x9FF26D);
    }

    public void drawPlusBlock(float size) {
        drawPlaceholder(size, 1, 0xF26DC6);
    }

    public void drawPathSelectedIcon(float size) {
        drawPlaceholder(size, 2, 0x6DECF2);
    }

    public void drawPasteSizeIcon(float size) {
        drawPlaceholder(size, 3, 0xF2D06D);
    }

    public void drawOvalPair(float size) {
        drawPlaceholder(size, 4, 0xA96DF2);
    }

    public void drawOutlineWidth(float size) {
        drawPlaceholder(size, 0, 0x6DF282);
    }

    public void drawObjectIcon(float size) {
        drawPlaceholder(size, 1, 0xF26D7E);
    }

    public void drawMovePointsIcon(float size) {
        drawPlaceholder(size, 2, 0x6DA4F2);
    }

    public void drawKnob(float size) {
        drawPlaceholder(size, 4, 0xF16DF2);
    }

    public void drawKey(float size) {
        drawPlaceholder(size, 0, 0x6DF2CA);
    }

    public void drawGridBoxes(float size) {
        drawPlaceholder(size, 1, 0xF2A46D);
    }

    public void drawFreehandIcon(float size) {
        drawPlaceholder(size, 2, 0x7D6DF2);
    }

    public void drawFlipVerticalIcon(float size) {
        drawPlaceholder(size, 3, 0x83F26D);
    }

    public void drawFlipHorizontalIcon(float size) {
        drawPlaceholder(size, 4, 0xF26DAA);
    }

    public void drawEllipseRing(float size) {
        drawPlaceholder(size, 0, 0x6DD1F2);
    }

    public void drawEditPathIcon(float size) {
        drawPlaceholder(size, 1, 0xF2EC6D);
    }

    public void drawDoubleRow(float size) {
        drawPlaceholder(size, 2, 0xC56DF2);
    }

    public void drawDensityIcon(float size) {
        drawPlaceholder(size, 3, 0x6DF29E);
    }

    public void drawCrossAndBars(float size) {
        drawPlaceholder(size, 4, 0xF2776D);
    }

    public void drawCircleCut(float size) {
        drawPlaceholder(size, 0, 0x6D89F2);
    }

    public void drawCenteredBar(float size) {
        drawPlaceholder(size, 1, 0xB0F26D);
    }

    public void drawCapsule(float size) {
        drawPlaceholder(size, 2, 0xF26DD7);
    }

    public void drawBoxIcon(float size) {
        drawPlaceholder(size, 3, 0x6DF2E6);
    }

    public void drawArrowLines(float size) {
        drawPlaceholder(size, 4, 0xF2BF6D);
    }

    /**
     * The smaller of the two sides is used so the shape fits both.
     */
    public void drawWedgeCorner(float width, float height) {
        drawPlaceholder(Math.min(width, height), 2, 0x986DF2);
    }

    /**
     * edges picks the square and one colour, otherwise the circle and another.
     */
    public void drawSwitchFocusIcon(float size, boolean edges) {
        drawPlaceholder(size, edges ? 1 : 0, edges ? 0xF26D8F : 0x6DB5F2);
    }

    // endregion

    // Keeps the last blur filter so it is only rebuilt when the radius changes.
    public static class BlurCache {
        /**
         * Radius of the filter in filter; starts at 0 with no filter.
         */
        private float radius = 0.0f;
        private BlurMaskFilter filter = null;

        /**
         * Returns the same object while the radius repeats: get(2.4) builds, a second get(2.4)
         * reuses it, get(3.0) builds again.
         */
        public BlurMaskFilter get(float newRadius) {
            if (filter == null || newRadius != radius) {
                radius = newRadius;
                // A radius of zero or below yields null, which callers pass to setMaskFilter to
                // draw without blur; the null also makes the next call build again.
                if (newRadius > 0.0f) {
                    filter = new BlurMaskFilter(newRadius, BlurMaskFilter.Blur.NORMAL);
                } else {
                    filter = null;
                }
            }
            return filter;
        }
    }
}
