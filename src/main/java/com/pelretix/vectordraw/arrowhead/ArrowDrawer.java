/*
 * Draws one arrow-end symbol onto a ShapeDrawer, centred on the origin and sized from a radius.
 * drawArrow first derives the two inner handle points from the style's end type and picks the
 * centre dot colour from the style. It then optionally draws a dashed mirror axis. Finally it
 * strokes a two-segment cubic path, the handle lines and dots, and the centre dot. The dash paint
 * is kept between calls, and the drawer's paint colour is put back before returning.
 */
package com.pelretix.vectordraw.arrowhead;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowEndType;
import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

public class ArrowDrawer
{
	/**
	 * Created on the first mirrored draw and reused after that; later calls only reset its colour,
	 * so its dash weight and pattern come from the radius of that first call.
	 */
	Paint dashPaint = null;
	/**
	 * Reused scratch vector for the inner handle directions; it is overwritten on each corner or
	 * mirrored draw.
	 */
	float[] scratch = {0, 0};

	public void draw(ShapeDrawer drawer, float radius, ArrowStyle style)
	{
		// Colour 0 keeps the built-in colour scheme.
		drawArrow(drawer, radius, style, 0);
	}

	public void drawArrow(ShapeDrawer drawer, float radius, ArrowStyle style, int color)
	{
		if (style == null)
			return;
		// For radius 30: normal stroke 1, thick 2.5, arrow size 15, and outer ends at (-12,-12)
		// and (12,-12).
		float normalWeight = radius/30;
		float thickWeight = radius/12;
		float arrowSize = 0.5f*radius;
		float rightX = arrowSize*0.8f;
		float rightY = -arrowSize*0.8f;
		float leftX = -arrowSize*0.8f;
		float leftY = -arrowSize*0.8f;
		float leftEndFactor = 0.5f;

		// With leftSide the right inner handle reaches the full outer offset; otherwise it is half
		// of it, for example 6 instead of 12 at radius 30.
		if (style.leftSide)
			leftEndFactor = 1.0f;
		float leftInnerX = 0;
		float leftInnerY = 0;
		float rightInnerX = 0;
		float rightInnerY = 0;
		switch (style.end)
		{
			case None:
				scratch[0] = -1;
				scratch[1] = 1;
				VectorMath.scaleToLength(scratch, rightX);
				leftInnerX = scratch[0];
				leftInnerY = scratch[1];
				rightInnerX = 0 + rightX*leftEndFactor;
				rightInnerY = 0;
				break;
			// Both handles lie on the x axis; at radius 30 they are (-12,0) and (6,0), or (-12,0)
			// and (12,0) with leftSide.
			case Opposite:
				leftInnerX = -rightX;
				leftInnerY = 0;
				rightInnerX = 0 + rightX*leftEndFactor;
				rightInnerY = 0;
				break;
			case Mirrorred:
				scratch[0] = -1;
				scratch[1] = 1;
				VectorMath.scaleToLength(scratch, rightX);
				leftInnerX = scratch[0];
				leftInnerY = scratch[1];
				scratch[0] = 1;
				scratch[1] = 1;
				VectorMath.scaleToLength(scratch, rightX*leftEndFactor);
				rightInnerX = scratch[0];
				rightInnerY = scratch[1];
				break;
		}
		int halo = Color.RED;
		switch (style)
		{
			case Corner:
				halo = SymbolColors.colorOrange;
				break;
			case CornerLs:
				halo = SymbolColors.colorDarkOrange;
				break;
			case Mirror:
				halo = SymbolColors.colorLightGrey;
				break;
			case MirrorLs:
				halo = SymbolColors.colorGrey;
				break;
			case Straight:
				halo = Color.GREEN;
				break;
			case StraightLs:
				halo = SymbolColors.colorGreen;
				break;
		}
		int diamondBorder = Color.BLACK;
		int crossBorder = Color.BLACK;
		int mirrorLineColor = Color.BLUE;
		// A non-zero colour replaces every style colour except the black rim of the centre dot,
		// which is why 0 is reserved to mean no override.
		if (color != 0)
		{
			diamondBorder = color;
			crossBorder = color;
			mirrorLineColor = color;
			halo = color;
		}
		if (style.end == ArrowEndType.Mirrorred)
		{
			if (dashPaint == null)
			{
				float dashWeight = radius/45f;

				dashPaint = PaintFactory.createStroke(dashWeight, diamondBorder);
				dashPaint.setPathEffect(new DashPathEffect(new float[] {dashWeight*2, dashWeight*4},0));
			}
			dashPaint.setColor(diamondBorder);
			drawer.setPaint(dashPaint);
			drawer.drawLine(0, 0, 0, -0.9f*arrowSize);
			drawer.drawLine(0, 0, 0, 0.9f*arrowSize);
			drawer.useBasePaint();
		}

		//Now draw the thing
		final int oldColor = drawer.getPaint().getColor();
		Path path = drawer.resetPath();
		path.moveTo(leftX, leftY);
		path.cubicTo(leftX, leftY, leftInnerX, leftInnerY, 0, 0);
		path.cubicTo(rightInnerX, rightInnerY, rightX, rightY, rightX, rightY);

		drawer.setPaintColor(crossBorder);
		drawer.setStrokeStyle(normalWeight);
		drawer.drawPath(path);

		drawer.setPaintColor(mirrorLineColor);
		drawer.setStrokeStyle(normalWeight);
		drawer.drawLine(leftInnerX, leftInnerY, 0, 0);
		drawer.drawLine(0, 0, rightInnerX, rightInnerY);

		drawer.setFillStyle();
		drawer.drawCircle(leftInnerX, leftInnerY, normalWeight);
		drawer.drawCircle(rightInnerX, rightInnerY, normalWeight);

		// The black disc is drawn first and slightly larger, so the halo colour shows with a black
		// rim.
		drawer.setPaintColor(Color.BLACK);
		drawer.drawCircle(0, 0, thickWeight*1.2f);
		drawer.setPaintColor(halo);
		drawer.drawCircle(0, 0, thickWeight);

		drawer.setPaintColor(oldColor);
	}
}
