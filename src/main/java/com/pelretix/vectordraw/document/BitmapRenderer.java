/*
 * Renders a Page into a new ARGB_8888 bitmap whose longer side is 160 pixels, for use as a
 * thumbnail. A ShapeDrawer bound to a Canvas over the bitmap draws the page's paper first and then
 * its items, with a LayerRenderer handling the items, and the drawer's canvas is released before
 * the bitmap is returned.
 */
package com.pelretix.vectordraw.document;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.layer.LayerRenderer;

public class BitmapRenderer {

	public BitmapRenderer() {
	}

	
	public static Bitmap render(Page page)
	{
		Bitmap bitmap=null;
		// determine size
		float pWidth=page.getWidth();
		float pHeight=page.getHeight();
		float outWidth;
		float outHeight;
		float scale;
		int thumbnailSize=160;
		
		// The longer page side sets the scale. For a 400 by 252 page, scale is 160/400 = 0.4, so
		// the bitmap is 160 by 101 (252 × 0.4 = 100.8, rounded).
		if (pHeight>pWidth) {
			scale = ((float)thumbnailSize)/pHeight;
		
		} else {
			scale = ((float)thumbnailSize)/pWidth;
		
		}
		outWidth=Math.round(pWidth * scale);
		outHeight=Math.round(pHeight * scale);
			
		/// try to make a bitmap to draw into
		bitmap = Bitmap.createBitmap(
				Math.round(outWidth),
				Math.round(outHeight),
				Bitmap.Config.ARGB_8888);
		if (null==bitmap) {
			return null;
		}
		int bitmapWidth = bitmap.getWidth(); 
		int bitmapHeight = bitmap.getHeight();
		
		
		Canvas c = new Canvas(bitmap);
		
		LayerRenderer renderer= new LayerRenderer();
		
		ShapeDrawer drawer = new ShapeDrawer();
		drawer.setCanvas(c);
		
		
			
		// origin at the bitmap centre, scaled to the thumbnail, y axis pointing up
		c.translate(bitmapWidth*0.5f, bitmapHeight*0.5f);
		
		c.scale(scale, -1f*scale);
		
		
		
		// The paper goes first so that the items are drawn over it.
		page.drawPaper(drawer, true);
		page.drawItems(renderer, drawer, false);
		
		drawer.releaseCanvas();
		return bitmap;
		
	}
	
}
