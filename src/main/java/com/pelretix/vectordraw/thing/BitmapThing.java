/*
 * Draws an optional Bitmap centred on the origin and flipped for a y-up canvas, reporting the
 * bitmap's pixel size, or 0 by 0 when there is none.
 */
package com.pelretix.vectordraw.thing;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelretix.vectordraw.drawing.Viewport;

public class BitmapThing extends Thing {
    private Bitmap bitmap = null;

    public BitmapThing(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public float getHeight() {
        // With no bitmap both sizes are 0, so getAspectRatio gives NaN.
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    @Override
    public float getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    @Override
    public void draw(Canvas canvas, Viewport viewport) {
        if (bitmap != null) {
            canvas.save();
            // Flip vertically so the bitmap is upright in the y-up viewport.
            canvas.scale(1,-1,0,0);
            // Offsets by half the size so the centre sits on the origin: a 100 by 50 bitmap is
            // drawn from (-50, -25).
            canvas.drawBitmap(bitmap, -getWidth()*0.5f, -getHeight()*0.5f, null);
            canvas.restore();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
