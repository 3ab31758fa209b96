/*
 * Paints the right-hand slider with a vertical gradient built from the swatch handle's current hue
 * and saturation fractions. The last hsvToArgb argument is 0.0 at the top and 1.0 at the bottom,
 * the same direction in which updateColorFromHandles reads this handle's fraction as HSV value. It
 * reads ColorPicker's handles directly, so it only works once they are built.
 */
package com.pelretix.vectordraw.colourpicker;

import android.graphics.LinearGradient;
import android.graphics.Shader;

class HuePart extends ColorPicker.Handle.FillPart {
    final ColorPicker colorPicker;
    final float gradientHeight;
    HuePart(ColorPicker colorPicker, ColorPicker.Handle hand, float gradientHeight) {
        hand.super();
        this.colorPicker = colorPicker;
        this.gradientHeight = gradientHeight;
    }

    @Override
    public void updateShader() {
        if(paint != null) {
            final double hue = colorPicker.handles[1].getFractionX();
            final double sat = colorPicker.handles[1].getFractionY();
            int col0 = ColorUtils.hsvToArgb(1.0, hue, sat, 0.0);
            int col1 = ColorUtils.hsvToArgb(1.0, hue, sat, 1.0);
            final float gcHeight = gradientHeight * -0.5f;  // because we are doing everything from the centre
            Shader gradient = new LinearGradient(0, gcHeight, 0, gradientHeight * 0.5f, col0, col1, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        this.dirty = false;
    }
}
