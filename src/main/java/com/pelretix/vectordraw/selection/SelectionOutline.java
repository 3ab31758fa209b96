package com.pelretix.vectordraw.selection;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

public class SelectionOutline
{
	private boolean highlighted = false;
	private Paint paint = PaintFactory.createPaint();
	private Path path = new Path();
	private int sides = 0;

	SelectionOutline()
	{
		paint.setColor(Color.argb(150, 0, 255, 0));
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public void clearHighlight()
	{
		highlighted = false;
	}
	
	public void highlight()
	{
		highlighted = true;
	}
	
	public void draw(ShapeDrawer canvas)
	{
		if(highlighted)
		{
			canvas.setPaint(paint);
			// Draw the outline in black, to provide higher contrast
			float sw = paint.getStrokeWidth();
			// The black pass is 10% wider, so a thin black rim shows around the green line.
			paint.setStrokeWidth(sw * 1.1f);
			paint.setColor(Color.BLACK);
			canvas.drawPath(path);
			// Now draw the green color over it with the correct width
			paint.setStrokeWidth(sw);
			paint.setColor(Color.argb(150, 0, 255, 0));
			canvas.drawPath(path);
			// The shared paint goes back to base so later draws don't inherit the outline style.
			canvas.useBasePaint();
		}
	}
	
	public void setStrokeWidth(float width)
	{
		paint.setStrokeWidth(width);
	}
	
	public void buildPolygon(float centerX, float centerY, float width, float height, int newSides, float rot, float sw)
	{
		// The same side count reuses the path storage; a different count frees it.
		if(newSides == sides)
			// Reuse the array, we don't need to free and reallocate it again
			path.rewind();
		else
			// Free path memory and create it again at the new size
			path.reset();
		// Radius is half the smaller dimension, so a 200x100 box gives radius 50, ticks from 20 to
		// 40.
		float radius = (width<height)?width:height;
		radius *= 0.5f;
		paint.setStrokeWidth(sw);
		sides = newSides;
		// Inner and outer radius of the tick marks
		float in = radius * 0.4f;
		float out = radius * 0.8f;
		// Above 90 sides, a single tick at the rotation angle replaces the individual ticks.
		if(newSides > 90)
		{
			double r = Math.toRadians(90 + rot);
			float cr = (float)Math.cos(r);
			float sr = (float)Math.sin(r);
			path.moveTo(centerX+in*cr*1f, centerY+in*sr);
			path.lineTo(centerX+out*cr*1f, centerY+out*sr);
			path.close();
		}
		else if(newSides > 1)
		{
			// One tick mark per side, evenly spaced
			float a = (float) Math.toRadians(90);
			float inc = (float) Math.toRadians(360f/newSides);
			// Ticks begin at 90 degrees and ignore rot; with 4 sides they fall at 90, 180, 270 and
			// 360.
			for(int i=0; i<sides; i++)
			{
				float r = a;
				float cr = (float)Math.cos(r);
				float sr = (float)Math.sin(r);
				path.moveTo(centerX+in*cr*1f, centerY+in*sr);
				path.lineTo(centerX+out*cr*1f, centerY+out*sr);
				path.close();
				a += inc;
			}
		}
		// Add a dot just beyond the outer radius, in the rotation direction
		float tx, ty, dotSize;
		tx = out;
		dotSize = radius * 0.1f;
		// The dot centre sits one dot radius past the tick ends: with radius 50, at 45 with radius
		// 5.
		ty= tx + dotSize;
		double r = Math.toRadians(90 + rot);
		tx = ty * (float)Math.cos(r);
		ty = ty * (float)Math.sin(r);
		path.addCircle(centerX+tx*1f, centerY+ty, dotSize, Path.Direction.CCW);
	}
}
