/*
 * Shows a gradient or picture fill over a checkerboard inside a rounded black border, or only the
 * border when no fill is set. updateShape recomputes the geometry, the checker shader and a corner
 * triangle from the view size, on size changes and lazily on draw. setOptions turns the triangle
 * and a two-line "Tap to / Select" hint on or off, and startBlink flashes the border green by
 * reposting a Runnable on the view. One stroke paint serves the border, the triangle and the text,
 * so any draw that changes its style restores STROKE afterwards.
 */
package com.pelretix.vectordraw.colourpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

public class TapHintView extends View {

    private FillPainter fillHelper = new FillPainter();
    private Fill fill = null;
    private float tileSize = 0;
    private final Paint fillPaint = PaintFactory.createPaint();
    private final Paint strokePaint = PaintFactory.createPaint();
    private final RectF outerBounds = new RectF();
    private final RectF innerBounds = new RectF();
    private boolean showArrow = false;
    private Path arrowPath = null;
    private boolean showHint = false;
    private Matrix matrix = new Matrix();

    @SuppressLint("NewApi")
    public TapHintView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setBackgroundDrawable(null);

        strokePaint.setColor(0xff000000);
    }

    public void startBlink() {
        Blinker blinker = new Blinker();
        blinker.start();
    }

    /**
     * Each run after the first alternates the border colour, 400 ms apart: runs 1 to 6 give green,
     * saved, green, saved, green, saved. The border therefore ends at the colour saved in start
     * after three flashes.
     */
    private class Blinker implements Runnable {
        int blinkCount = 0;
        int savedColour;

        public void start() {
            savedColour = strokePaint.getColor();
            // This first call runs directly with blinkCount 0, changing nothing and only
            // scheduling the first flash.
            run();
        }

        public void run() {
            if (blinkCount > 0) {
                int colour = blinkCount % 2 == 0 ? savedColour : 0xff00ff00;
                setBorderColour(colour);
            }
            if (blinkCount < 6) {
                blinkCount++;
                postDelayed(this, 400);
            }
        }
    }

    void updateShape() {
        // Reset first so a view with no size leaves it at 0 and onDraw tries again later.
        tileSize = 0;

        final int w = getWidth();
        final int h = getHeight();
        if (w == 0 || h == 0) return;
        final int thinLineWidth = Sizes.getThinLineWidth();
        final int mediumLineWidth = Sizes.getMediumLineWidth();
        final int border = thinLineWidth * 2;

        int inset = mediumLineWidth + thinLineWidth;
        outerBounds.set(inset, inset, w - inset, h - inset);

        final float fcx = w * 0.5f;
        final float fcy = h * 0.5f;

        innerBounds.set(outerBounds);
        innerBounds.left -= fcx + thinLineWidth;
        innerBounds.right -= fcx - thinLineWidth;
        innerBounds.top -= fcy + thinLineWidth;
        // Centres the outer bounds on the origin and widens them by thinLineWidth per side,
        // matching the flipped, centred canvas used in onDraw.
        innerBounds.bottom -= fcy - thinLineWidth;
        fillHelper.setFill(fill, Math.abs(innerBounds.right - innerBounds.left), Math.abs(innerBounds.bottom - innerBounds.top));

        // Uses the mean of width and height; a 100 by 60 view with medium 4 gives (80 - 8) / 4 =
        // 18.
        tileSize = ((w + h) * 0.5f - mediumLineWidth * 2) / 4f;
        int tileInt = Math.round(tileSize);
        Bitmap bitmap = Checkerboard.createCheckerBitmap(tileInt);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.postTranslate(mediumLineWidth, mediumLineWidth);
        shader.setLocalMatrix(matrix);
        fillPaint.setShader(shader);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(border);

        // Corner marker, an eighth of the border's width
        {
            float size = Math.abs(outerBounds.right - outerBounds.left) / 8;

            // Triangle in the bottom-right corner
            arrowPath = new Path();
            // For an outer width of 88 the triangle has legs of 11, with its right angle at the
            // outer bounds' bottom-right corner.
            arrowPath.moveTo(outerBounds.right - size, outerBounds.bottom);
            arrowPath.rLineTo(size, 0);
            arrowPath.rLineTo(0, -size);
            arrowPath.close();
        }
    }

    public void setOptions(boolean showArrow, boolean showHint) {
        this.showArrow = showArrow;
        this.showHint = showHint;
        invalidate();
    }

    // Draw the fill over a checkerboard with a border, or only the border if there is no fill
    @Override
    public void onDraw(Canvas canvas) {
        if (tileSize == 0) {
            updateShape();
        }

        final float radius = tileSize / 4;
        final float fcx = getWidth() * 0.5f;
        final float fcy = getHeight() * 0.5f;

        if (fill == null) {
            // Only the border is drawn; with no fill the arrow and hint are skipped.
            canvas.drawRoundRect(outerBounds, radius, radius, strokePaint);
            return;
        }

        // Still 0 only when updateShape could not size the view; then only the fill is drawn.
        if (tileSize == 0) {
            canvas.save();

            // Centre and flip
            matrix.reset();
            matrix.preTranslate(fcx, fcy);
            matrix.preScale(1, -1);
            canvas.concat(matrix);

            canvas.drawRoundRect(innerBounds, radius, radius, fillHelper.getPaint());

            canvas.restore();
        }
        else {
            // Draw checkerboard background
            canvas.drawRoundRect(outerBounds, radius, radius, fillPaint);

            canvas.save();

            // Centre and flip
            matrix.reset();
            matrix.preTranslate(fcx, fcy);
            matrix.preScale(1, -1);
            canvas.concat(matrix);

            canvas.drawRoundRect(innerBounds, radius, radius, fillHelper.getPaint());

            canvas.restore();

            canvas.drawRoundRect(outerBounds, radius, radius, this.strokePaint);
        }
        if (showArrow) {
            // FILL_AND_STROKE fills the triangle and thickens it by the border width; STROKE is
            // restored for the next border draw.
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(arrowPath, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        if (showHint) {
            // Text size and baselines scale with half the height: a 60 high view gets 12 px text
            // with baselines at 13.5 and 54, above and below the centre.
            strokePaint.setTextSize(fcy * 0.4f);
            strokePaint.setTextAlign(Paint.Align.CENTER);
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawText("Tap to", fcx * 1f, fcy * 0.45f, strokePaint);
            canvas.drawText("Select", fcx * 1f, fcy * 1.8f, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateShape();
    }

    public void setBorderColour(int colour) {
        // The blinker also uses this, and the colour persists until it is set again.
        strokePaint.setColor(colour);
        invalidate();
    }

    public void setGradient(FillGradient gradient) {
        fill = gradient;
        // Before the first layout innerBounds is empty, so the painter's size is 0 until
        // updateShape passes the real one.
        fillHelper.setFill(gradient, Math.abs(innerBounds.right - innerBounds.left), Math.abs(innerBounds.bottom - innerBounds.top));
        invalidate();
    }

    public void setPicture(PictureFill picture) {
        fill = picture;
        fillHelper.setFill(picture, Math.abs(innerBounds.right - innerBounds.left), Math.abs(innerBounds.bottom - innerBounds.top));
        invalidate();
    }

}
