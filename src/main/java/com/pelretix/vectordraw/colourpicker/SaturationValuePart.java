/*
 * Fills the central swatch bitmap pixel by pixel with colorAt, hue across and saturation down at
 * full value. The result depends only on the bitmap size, not on the chosen colour.
 */
package com.pelretix.vectordraw.colourpicker;

import com.pelretix.vectordraw.drawing.PrimitiveBitmap;

class SaturationValuePart extends ColorPicker.Handle.BitmapPart {
    final ColorPicker colorPicker;
    SaturationValuePart(ColorPicker colorPicker, ColorPicker.Handle hand, PrimitiveBitmap colorSwatch) {
        hand.super(colorSwatch);
        this.colorPicker = colorPicker;
    }
    @Override
    public void updateShader() {
        // fill the swatch with hue across and saturation down
        final int sWidth = swatch.getWidth();
        final int sHeight = swatch.getHeight();
        // Steps of 1/width mean the last column gets fraction (w-1)/w: with width 360, column 90
        // gets hue 90 and column 359 gets hue 359.
        final float xIncrement = 1/(float)sWidth;
        final float yIncrement = 1/(float)sHeight;
        for(int x = 0; x < sWidth; x++) {
            for(int y = 0; y < sHeight; y++) {
                swatch.setPixel(x, y, colorPicker.colorAt(x * xIncrement, y * yIncrement));
            }
        }
        this.dirty = false;
    }
}
