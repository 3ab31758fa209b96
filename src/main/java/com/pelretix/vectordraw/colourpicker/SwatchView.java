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
import android.view.View;

import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

/**
 * Draws a colour as a rounded rectangle with a border, showing a checkerboard behind it when the
 * colour is not fully opaque.
 */
public class SwatchView extends View {
    private int colour = Color.BLACK;
    private float radius = 0f;

    private final Paint checkerPaint = PaintFactory.createPaint();
    private final Paint colourPaint = PaintFactory.createPaint();
    private final Paint strokePaint = PaintFactory.createPaint();

    private final RectF bounds = new RectF();

	public SwatchView(Context context) {
        super(context);
		setBackgroundDrawable(null);
	}

	void prepareDrawing() {
		int thinLineWidth = Sizes.getThinLineWidth();
		int mediumLineWidth = Sizes.getMediumLineWidth();
		int w = getWidth();
		int h = getHeight();

		// Insets by the border widths so the stroke stays inside the view.
		bounds.set(thinLineWidth + mediumLineWidth,
				thinLineWidth + mediumLineWidth,
				w - thinLineWidth - mediumLineWidth,
				h - thinLineWidth - mediumLineWidth);

		// 1. create a checker-board pattern shown behind transparent colours
		radius = Math.max(0f, (h-mediumLineWidth*2)/4f);
		if (radius == 0f) return;
		Bitmap bitmap = Checkerboard.createCheckerBitmap(Math.round(radius));
		// 2. initialise shader with matrix to align with the border
		BitmapShader shader = new BitmapShader(bitmap,
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Matrix m = new Matrix();
		// Shifts the tile so the checker pattern starts at the inner edge and not at the view
		// corner.
		m.postTranslate(mediumLineWidth, mediumLineWidth);
		shader.setLocalMatrix(m);
		checkerPaint.setShader(shader);

		colourPaint.setStyle(Paint.Style.FILL);

		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2f * thinLineWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		radius = 0f;
	}

	@Override
	public void onDraw(Canvas canvas) {
        // Layout sizes are only known once drawing starts; a zero radius means there was no height
        // yet or the size changed, so the setup is tried again and the plain fill is used if it fails.
        if (radius==0f) prepareDrawing();
		if (radius == 0f){
			canvas.drawColor(colour);
		} else {
			float r = radius / 4f;
			boolean transparent = Color.alpha(colour) < 255;
			if (transparent) canvas.drawRoundRect(bounds, r, r, checkerPaint);
			canvas.drawRoundRect(bounds, r, r, colourPaint);
			canvas.drawRoundRect(bounds, r, r, strokePaint);
		}
	}

	public void setColour(int c2) {
		colour = c2;
		colourPaint.setColor(colour);
		invalidate();
	}
}
