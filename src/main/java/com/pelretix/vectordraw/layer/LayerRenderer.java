package com.pelretix.vectordraw.layer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.util.EnumParser;

public class LayerRenderer
{
	/**
	 * Mode 1 renders each layer through an offscreen bitmap so per-layer opacity applies; mode 0
	 * draws straight to the display and ignores opacity.
	 */
	private int mode = 1;
	
	// Layer canvas objects are allocated once and reused
	private final Matrix matrix = new Matrix();
	private final Canvas canvas = new Canvas();
	private final Paint paint = new Paint();
	private Bitmap bitmap = null;

	private void drawLayersDirect(ShapeDrawer shapeDrawer, Viewport viewport, Page layers)
	{
		for(Layer item: layers.getItems())
		{
			item.drawIfVisible(shapeDrawer, viewport);
		}
	}

	private void drawLayersDirectFiltered(ShapeDrawer shapeDrawer, Page layers, boolean all)
	{
		for(Layer item: layers.getItems())
		{
			if(item.isVisible() || all)
			{
				item.draw(shapeDrawer);
			}
		}
	}

	private void drawLayersToBitmap(ShapeDrawer shapeDrawer, Viewport viewport, Page layers)
	{
		// The bitmap tracks the display size and is reallocated only when the size changes.
		allocateBitmap(shapeDrawer.getCanvasWidth(), shapeDrawer.getCanvasHeight());
		// Without a bitmap, layers still draw, but without opacity.
		if(bitmap==null)
		{
			drawLayersDirect(shapeDrawer, viewport, layers);
			return;
		}
		Canvas displayCanvas = shapeDrawer.getCanvas();
		// We need to save the translation matrix, so we can set up the normal identity matrix
		displayCanvas.getMatrix(matrix);
		// The offscreen canvas takes the display transform, so the display must be reset to
		// identity before the bitmap is copied at 0,0.
		canvas.setMatrix(matrix);
		shapeDrawer.resetCanvasMatrix();
		shapeDrawer.setCanvas(canvas);

		for(Layer layer: layers.getItems())
		{
			if(layer.isVisible())
			{
				// Pending edits are flushed first so the bounds used for clipping are current.
				layer.endEdit();
				// Clip both canvases to the bounds of this layer only
				Bounds viewBounds = layer.getShapes().getBounds();
				float vcl = viewport.toViewX(viewBounds.left);
				// Top and bottom are swapped because view Y runs opposite to model Y.
				float vct = viewport.toViewY(viewBounds.bottom);
				float vcr = viewport.toViewX(viewBounds.right);
				float vcb = viewport.toViewY(viewBounds.top);
				canvas.save();
				displayCanvas.save();
				canvas.clipRect(viewBounds.left, viewBounds.bottom, viewBounds.right, viewBounds.top);
				// A false result means the layer is fully off screen, so clearing and copying are
				// skipped.
				if(displayCanvas.clipRect(vcl, vct, vcr, vcb))
				{
					// Draw the content for this layer only, then copy it to the display
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					layer.drawIfVisible(shapeDrawer, viewport);
					// Opacity is 0..255 and is applied once per layer while compositing.
					paint.setAlpha(layer.getOpacity());
					displayCanvas.drawBitmap(bitmap, 0, 0, paint);
				}
				canvas.restore();
				displayCanvas.restore();
			}
		}
		// Restore the display canvas and its matrix
		displayCanvas.setMatrix(matrix);
		shapeDrawer.setCanvas(displayCanvas);
	}

	private void drawLayersToBitmapFiltered(ShapeDrawer shapeDrawer, Page layers, boolean all)
	{
		allocateBitmap(shapeDrawer.getCanvasWidth(), shapeDrawer.getCanvasHeight());
		if(bitmap==null)
		{
			drawLayersDirectFiltered(shapeDrawer, layers, all);
			return;
		}
		Canvas displayCanvas = shapeDrawer.getCanvas();
		// We need to save the translation matrix, so we can set up the normal identity matrix
		displayCanvas.getMatrix(matrix);
		canvas.setMatrix(matrix);
		shapeDrawer.resetCanvasMatrix();
		shapeDrawer.setCanvas(canvas);
		// draw the layers to the display using opacity
		for(Layer layer: layers.getItems())
		{
			if(all || layer.isVisible())
			{
				// Draw the content for this layer only, then copy it to the display
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				layer.draw(shapeDrawer);
				paint.setAlpha(layer.getOpacity());
				displayCanvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
		// Restore the display canvas and its matrix
		displayCanvas.setMatrix(matrix);
		shapeDrawer.setCanvas(displayCanvas);
	}

	@SuppressLint("NewApi")
	public void allocateBitmap(int w, int h)
	{
		if((bitmap==null) || (bitmap.getWidth()!=w) || (bitmap.getHeight()!=h))
		{
			if(bitmap!=null)
			{
				// The canvas is detached before recycle so it never points at a recycled bitmap.
				EnumParser.releaseCanvas(canvas);
				bitmap.recycle();
			}
			Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
			try
			{
				bitmap = Bitmap.createBitmap(w, h, conf);
				if(Build.VERSION.SDK_INT >= 17)
				{
					bitmap.setHasMipMap(false);
				}
				if(Build.VERSION.SDK_INT >= 12)
				{
					bitmap.setHasAlpha(true);
				}
				canvas.setBitmap(bitmap);
			}
			catch(OutOfMemoryError e)
			{
				EnumParser.releaseCanvas(canvas);
				bitmap = null;
				// The field is nulled before rethrowing, so the next call tries to allocate again.
				throw new OutOfMemoryError("Out of Memory, couldn't create layer canvas");
			}
		}
	}

	public void releaseBitmap()
	{
		if(bitmap!=null)
		{
			EnumParser.releaseCanvas(canvas);
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Modes other than 0 and 1 draw nothing.
	 */
	public void drawLayers(ShapeDrawer shapeDrawer, Viewport viewport, Page pages)
	{
		switch(mode)
		{
			case 0:
				drawLayersDirect(shapeDrawer, viewport, pages);
				break;
			case 1:
				drawLayersToBitmap(shapeDrawer, viewport, pages);
				break;
		}
	}

	public void drawLayersFiltered(ShapeDrawer shapeDrawer, Page pages, boolean all)
	{
		switch(mode)
		{
			case 0:
				drawLayersDirectFiltered(shapeDrawer, pages, all);
				break;
			case 1:
				drawLayersToBitmapFiltered(shapeDrawer, pages, all);
				break;
		}
	}
}
