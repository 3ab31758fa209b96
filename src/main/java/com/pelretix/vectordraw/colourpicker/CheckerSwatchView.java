/*
 * Draws a colour swatch inside a button. Once a colour is set, onDraw fills a rounded rectangle
 * inset from the edges and outlines it in black. When the colour is translucent, a tiled
 * checkerboard is painted under it first. updatePaints builds the shader and the border on the
 * first draw from the view's size, and setColour only changes the fill colour and asks for a
 * redraw.
 */
package com.pelretix.vectordraw.colourpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.view.TextButton;

/**
 *
 * Colour swatch button. Draws the colour as a rounded rectangle with a black
 * border, over a checkered backdrop when the colour is not fully opaque.
 *
 */
public class CheckerSwatchView extends TextButton
{
    private Integer colour = null;
    private final Paint checkerPaint = PaintFactory.createPaint();
    private final Paint colourPaint = PaintFactory.createPaint();
    private final Paint borderPaint = PaintFactory.createPaint();
    private final RectF  bounds = new RectF();
    private float cellSize = 0.0f;

    public CheckerSwatchView(final Context context)
    {
        super(context);
        // The inherited background is cleared and replaced by one that shows App.pressedColour
        // only while the button is pressed and nothing otherwise.
        setBackgroundDrawable(null);
        final StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(App.pressedColour));
        bg.addState(StateSet.WILD_CARD, null);
        setBackgroundDrawable(bg);
    }

    void updatePaints()
    {
        final int thin = Sizes.getThinLineWidth();
        final int medium = Sizes.getMediumLineWidth();
        int w = getWidth();
        int h = getHeight();
        // The rectangle is inset by thin plus medium on every side. For example, with thin 1,
        // medium 2 and a height of 40, the bounds run from 3 to h-3, and after subtracting
        // 2*medium the cell size is 36/4 = 9.
        final int padding = thin + medium;
        bounds.set(padding, padding, w-padding, h-padding);

        h -= 2*medium;

        cellSize = h/4.0f;

        final int intCell = Math.round(cellSize);
        Bitmap checker = Checkerboard.createCheckerBitmap(intCell);

        final BitmapShader shader = new BitmapShader(checker, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix localMatrix = new Matrix();
        localMatrix.postTranslate(medium, medium);
        shader.setLocalMatrix(localMatrix);
        checkerPaint.setShader(shader);

        colourPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(0xFF000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2*thin);
    }

    @Override
    public void onDraw(final Canvas c)
    {
        //
        // The paints are set up lazily on the first draw, from the view's current size.
        //
        if (cellSize == 0.0f) updatePaints();

        // The corner radius is a quarter of a checker cell, e.g. 9 / 4 = 2.25 pixels.
        float r = cellSize / 4.0f;
        if (colour == null) return;

        // This is zero only when the height equals exactly 2*medium; then the plain colour fills
        // the whole canvas instead of the rounded shape.
        if (cellSize == 0)
            c.drawColor(colour);
        else
        {
            // The checkerboard goes under the colour only when alpha is below 255, so it shows
            // through translucent colours.
            boolean alphaTransparent  = Color.alpha(colour) < 255;
            if (alphaTransparent)
                c.drawRoundRect(bounds, r, r, checkerPaint);

            c.drawRoundRect(bounds, r, r, colourPaint);
            c.drawRoundRect(bounds, r, r, borderPaint);
        }
    }

    public void setColour(final int colour_)
    {
        colour = colour_;
        colourPaint.setColor(colour);

        invalidate();
    }
}
