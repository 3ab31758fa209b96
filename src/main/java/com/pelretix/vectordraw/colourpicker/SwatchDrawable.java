/*
 * A ShapeThing that draws a colour swatch as a rounded square centred on the origin. Paths and
 * paints are built once in the constructor from the diameter and the current line sizes; setColour
 * changes only the colour used on the next draw. Both draw methods run the same steps, one on a
 * given canvas and one on the ShapeDrawer's canvas. They paint a checkerboard under translucent
 * colours, then the colour itself, then the half with positive y repainted fully opaque, and
 * finally a black outline.
 */
package com.pelretix.vectordraw.colourpicker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;

public class SwatchDrawable extends ShapeThing {
    private float radius;
    private Paint shadowPaint = null;
    private Paint fillPaint = null;
    private Paint strokePaint = null;
    private Path shadowPath = null;
    private Path returnPath = null;
    private int colour;

    public SwatchDrawable(float diameter, int colour) {
        this.radius = diameter * 0.5f;
        this.colour = colour;
        buildPaths();
    }


    @Override
    public float getHeight() {
        return radius * 2;
    }

    @Override
    public float getWidth() {
        return radius * 2;
    }

    @Override
    public Object getUserData() {
        return null;
    }

    @Override
    public void setUserData(Object object) {
        // The object must be an Integer holding the colour; App.check is given that test before
        // the cast.
        App.check(object instanceof Integer);
        setColour((Integer) object);
    }

    @Override
    public void draw(Canvas canvas, Viewport viewport) {
        boolean transparent = Color.alpha(colour) < 255;
        // A fully invisible colour still gets the checkerboard but skips the opaque half, which
        // would otherwise paint its RGB at full alpha.
        boolean invisible = Color.alpha(colour) == 0;

        // Draw shadow
        if (transparent)
            canvas.drawPath(shadowPath, shadowPaint);

        // Draw fill
        fillPaint.setColor(colour);
        canvas.drawPath(shadowPath, fillPaint);

        // return triangle
        if (transparent && !invisible) {
            // Same RGB at alpha 255, so that half shows the translucent colour beside its opaque
            // form.
            fillPaint.setColor(Color.argb(255, Color.red(colour), Color.green(colour), Color.blue(colour)));
            canvas.drawPath(returnPath, fillPaint);
        }

        // Draw outline
        canvas.drawPath(shadowPath, strokePaint);
    }

    @Override
    public void drawShape(ShapeDrawer shapeDrawer) {
        boolean transparent = Color.alpha(colour) < 255;
        boolean invisible = Color.alpha(colour) == 0;

        // Draw shadow
        if (transparent)
            shapeDrawer.getCanvas().drawPath(shadowPath, shadowPaint);

        // Draw fill
        fillPaint.setColor(colour);
        shapeDrawer.getCanvas().drawPath(shadowPath, fillPaint);

        // return triangle
        if (transparent && !invisible) {
            fillPaint.setColor(Color.argb(255, Color.red(colour), Color.green(colour), Color.blue(colour)));
            shapeDrawer.getCanvas().drawPath(returnPath, fillPaint);
        }

        // Draw outline
        shapeDrawer.getCanvas().drawPath(shadowPath, strokePaint);
    }

    void buildPaths() {
        final float thinLineWidth = Sizes.getThinLineWidth();
        final float mediumLineWidth = Sizes.getMediumLineWidth();

        // Half the square's side, leaving room for the border; a diameter of 40 with medium 4 and
        // thin 2 gives 14, so the square spans -14 to 14 with corners of 3.5.
        float tileFloat = radius - mediumLineWidth - thinLineWidth;

        // Shadow paint
        shadowPaint = PaintFactory.createPaint();
        int tileInt = Math.round(tileFloat);
        Bitmap bitmap = Checkerboard.createCheckerBitmap(tileInt);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-tileFloat, -tileFloat);
        // The translate applies first, so the bitmap is halved in size and its origin lands at
        // -tileFloat / 2.
        matrix.postScale(0.5f, 0.5f);
        shader.setLocalMatrix(matrix);
        shadowPaint.setShader(shader);

        fillPaint = PaintFactory.createPaint();
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = PaintFactory.createPaint();
        strokePaint.setColor(0xff000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(thinLineWidth * 2);

        // Swatch shape
        final float cornerRadius = tileFloat / 4;

        shadowPath = new Path();
        shadowPath.moveTo(-tileFloat, tileFloat - cornerRadius);
        // Each quadTo uses the square's corner as its control point, rounding that corner over
        // cornerRadius along each edge.
        shadowPath.quadTo(-tileFloat, tileFloat, -tileFloat + cornerRadius, tileFloat);
        shadowPath.lineTo(tileFloat - cornerRadius, tileFloat);
        shadowPath.quadTo(tileFloat, tileFloat, tileFloat, tileFloat - cornerRadius);
        shadowPath.lineTo(tileFloat, -tileFloat + cornerRadius);
        shadowPath.quadTo(tileFloat, -tileFloat, tileFloat - cornerRadius, -tileFloat);
        shadowPath.lineTo(-tileFloat + cornerRadius, -tileFloat);
        shadowPath.quadTo(-tileFloat, -tileFloat, -tileFloat, -tileFloat + cornerRadius);
        shadowPath.close();

        returnPath = new Path();
        // Covers the swatch from y = 0 to tileFloat, following the outline's rounded corners on
        // that side and closed by a straight edge along y = 0.
        returnPath.moveTo(-tileFloat, 0);
        returnPath.lineTo(-tileFloat, tileFloat - cornerRadius);
        returnPath.quadTo(-tileFloat, tileFloat, -tileFloat + cornerRadius, tileFloat);
        returnPath.lineTo(tileFloat - cornerRadius, tileFloat);
        returnPath.quadTo(tileFloat, tileFloat, tileFloat, tileFloat - cornerRadius);
        returnPath.lineTo(tileFloat, 0);
        returnPath.close();
    }


    int getColour() {
        return colour;
    }

    void setColour(int colour) {
        // Paths are not rebuilt; the new colour shows on the next draw.
        this.colour = colour;
    }

}
