/*
 * Builds white and grey checkerboards in two forms: a repeating shader scaled and placed in
 * drawing coordinates, and a bitmap with square blocks of a given pixel size.
 */
package com.pelretix.vectordraw.colourpicker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class Checkerboard {
    public static Shader createCheckerShader(float originX, float originY, float size, float scaleFactor) {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.WHITE);
        bitmap.setPixel(1, 1, Color.WHITE);
        bitmap.setPixel(1, 0, Color.GRAY);
        bitmap.setPixel(0, 1, Color.GRAY);
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix shadeMatrix = new Matrix();
        // Shifting by one pixel before scaling makes the white pixel (1,1) start exactly at
        // (originX, originY).
        shadeMatrix.postTranslate(-1f, -1f);
        float scale = (size/2) / scaleFactor;   // scaleFactor determines the displayed size of the checks
        // With size 40 and scaleFactor 2 the scale is 10, so each check is 10 units and 40 units
        // hold four checks.
        shadeMatrix.postScale(scale, scale);
        shadeMatrix.postTranslate(originX, originY);
        shader.setLocalMatrix(shadeMatrix);
        return shader;
    }

    public static Bitmap createCheckerBitmap(int blockPixels) {
        Bitmap bitmap;
        // An input of -3 gives a 6x6 bitmap, and zero becomes 1; Integer.MIN_VALUE stays negative
        // when negated, so it also becomes 1.
        if (blockPixels < 0) blockPixels *= -1;
        if (blockPixels < 1) blockPixels = 1;
        // Create a bitmap to start with:
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        bitmap = Bitmap.createBitmap(blockPixels * 2, blockPixels * 2, conf);
        // Create a blank (white), paint (GRAY), and canvas:
        Canvas tempCanvas = new Canvas(bitmap);
        Paint p = new Paint(); // paint defaults to black
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.FILL);
        tempCanvas.drawColor(Color.WHITE);
        // Grey goes top-left and bottom-right, the opposite phase to createCheckerShader.
        tempCanvas.drawRect(0, 0, blockPixels, blockPixels, p);
        tempCanvas.drawRect(blockPixels, blockPixels, blockPixels * 2, blockPixels * 2, p);
        return bitmap;
    }

}
