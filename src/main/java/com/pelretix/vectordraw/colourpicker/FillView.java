/*
 * A pressable button that previews a Fill: a checkerboard rounded rectangle, the fill painted by a
 * FillPainter in a space centred on the view with y pointing up, and a black border on top.
 * updateShape recomputes all geometry from the view size, on every size change and lazily on draw,
 * and hands the inner size to the FillPainter. Every setter funnels into setFill, which makes the
 * same hand-off and requests a redraw.
 */
package com.pelretix.vectordraw.colourpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.view.TextButton;

public class FillView extends TextButton {

    private FillPainter fillHelper = new FillPainter();
    private Fill fill = null;
    private float tileSize = 0;
    private final Paint fillPaint = PaintFactory.createPaint();
    private final Paint strokePaint = PaintFactory.createPaint();
    private final RectF outerBounds = new RectF();
    private final RectF innerBounds = new RectF();
    private Matrix matrix = new Matrix();

    @SuppressLint("NewApi")
    public FillView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(App.pressedColour));
        background.addState(StateSet.WILD_CARD, null);
        setBackgroundDrawable(background);

    }

    void updateShape() {
        // Cleared first, so an early return leaves it at 0 and onDraw retries once the view has a
        // size.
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
        // These four steps centre the outer bounds on the origin and widen them by thinLineWidth
        // per side, out to the border's outer edge; for a 100 by 60 view with medium 4 and thin 2,
        // 6,6,94,54 becomes -46,-26,46,26.
        innerBounds.left -= fcx + thinLineWidth;
        innerBounds.right -= fcx - thinLineWidth;
        innerBounds.top -= fcy + thinLineWidth;
        innerBounds.bottom -= fcy - thinLineWidth;
        fillHelper.setFill(fill, Math.abs(innerBounds.right - innerBounds.left), Math.abs(innerBounds.bottom - innerBounds.top));

        // Four tiles fit the height inside the borders, for example (60 - 8) / 4 = 13.
        tileSize = (h - mediumLineWidth * 2) / 4f;
        int tileInt = Math.round(tileSize);
        Bitmap bitmap = Checkerboard.createCheckerBitmap(tileInt);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        // Aligns the first checker tile with the outer edge of the border stroke.
        matrix.postTranslate(mediumLineWidth, mediumLineWidth);
        shader.setLocalMatrix(matrix);
        fillPaint.setShader(shader);

        strokePaint.setColor(0xff000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(border);
    }


    // Draw the fill over a checkerboard with a border, or nothing if there is no fill
    @Override
    public void onDraw(Canvas canvas) {
        if (tileSize == 0) {
            updateShape();
        }

        final float radius = tileSize / 4;
        final float fcx = getWidth() * 0.5f;
        final float fcy = getHeight() * 0.5f;

        if (fill == null)
            return;

        // Still 0 when updateShape could not size the view, so the checkerboard and border are
        // skipped and only the fill is drawn.
        if (tileSize == 0) {
            canvas.save();

            // Centre and flip
            matrix.reset();
            matrix.preTranslate(fcx, fcy);
            // With preTranslate then preScale, points are flipped first and then moved to the
            // centre; innerBounds is symmetric about the origin, so only the fill's orientation
            // changes, not where it lands.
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

            // The border is drawn last so it covers the edge of the fill, which extends under the
            // stroke.
            canvas.drawRoundRect(outerBounds, radius, radius, this.strokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the geometry and the FillPainter's size in step with the new dimensions.
        updateShape();
    }


    public void setColour(SolidFill solid) {
        setFill(solid);
    }

    public void setFill(Fill fill) {
        this.fill = fill;
        // Before the first layout innerBounds is empty, so the painter gets a size of 0 until
        // updateShape passes the real one; a null fill is stored and onDraw then draws nothing.
        fillHelper.setFill(fill, Math.abs(innerBounds.right - innerBounds.left), Math.abs(innerBounds.bottom - innerBounds.top));
        invalidate();
    }

    public void setGradient(GradientStroke gradient) {
        // A null stroke gradient clears the fill rather than being dereferenced.
        setFill(gradient == null ? null : gradient.getFill());
    }

    public void setGradient(FillGradient gradient) {
        setFill(gradient);
    }

    public void setPicture(PictureFill picture) {
        setFill(picture);
    }
}
