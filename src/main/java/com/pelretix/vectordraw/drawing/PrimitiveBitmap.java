package com.pelretix.vectordraw.drawing;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

/**
*	A simple class for holding a bitmap in an int array that can be drawn to a canvas very quickly.
 *	Preallocate and use a minimum number of PrimitiveBitmap objects for best effect.
**/
public class PrimitiveBitmap
{
	private int width = 0;
	private int height = 0;
	private boolean hasAlpha = false;
	private int[] pixels = null;

	public PrimitiveBitmap()
	{ }

	public PrimitiveBitmap(int w, int h)
	{
		setSize(w, h);
	}

	public void setSize(int w, int h)
	{
		this.width = w;
		this.height = h;
		pixels = new int[w*h];
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	@SuppressLint("NewApi")
	public void draw(Canvas canvas, Viewport viewport, float x, float y, Paint paint)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (canvas.isHardwareAccelerated())
			{
				Log.w("PrimativeBitmap", "canvas.drawBitmap on a HardwareAccelerated canvas will cause a copy to be made");
			}
		}
		canvas.save();
		// The canvas is flipped vertically about its origin, so callers pass y in a y-up space;
		// the bitmap is centred on (x, y).
		canvas.scale(1.0f, -1.0f, 0, 0);
		canvas.drawBitmap(pixels, 0, width, x - 0.5f*width, y - 0.5f*height, width, height, hasAlpha, paint);
		canvas.restore();
	}

	public void setPixel(int x, int y, int color)
	{
		// No bounds check: x must be below width, or the write lands on a later row instead of
		// failing.
		pixels[x + y*width] = color;
	}

	public boolean resize(int w, int h)
	{
		if (pixels != null)
		{
			// When only the shape changes but the pixel count stays, the array is kept and its
			// contents are reinterpreted with the new width.
			if (width*height == w*h)
			{
				if (width == w && height == h)
					return false;//No resize required.
				else
				{
					width = w;
					height = h;
					return true;
				}
			}
			//Pixel count differs, so reallocate.
			pixels = null;
		}
		if (pixels == null)
			setSize(w, h);
		// Returns true whenever the dimensions changed, whether or not the array was reallocated.
		return true;
	}
}
