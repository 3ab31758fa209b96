/*
 * Paints the alpha slider as a checkerboard under a vertical gradient of the current colour,
 * transparent at the top and opaque at the bottom. This matches updateColorFromHandles, where
 * fractionY 0 means alpha 0. The shader is rebuilt on the next draw after ColorPicker marks the
 * part dirty.
 */
package com.pelretix.vectordraw.colourpicker;

import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;

class AlphaPart extends ColorPicker.Handle.FillPart {
    final ColorPicker colorPicker;
    final float originX;
    final float size;
    final float gradientHeight;

    AlphaPart(ColorPicker colorPicker, ColorPicker.Handle hand, float originX, float size, float gradientHeight) {
        hand.super();
        this.colorPicker = colorPicker;
        this.originX = originX;
        this.size = size;
        this.gradientHeight = gradientHeight;
    }

    @Override
    public void updateShader() {
        if(paint != null) {
            final float gcHeight = gradientHeight * -0.5f;  // because we are doing everything from the centre
            Shader checkerShader = Checkerboard.createCheckerShader(originX, 0f, size, 2f);
            // the current colour with no alpha and with full alpha
            int argb = colorPicker.getColor();
            int argbMin = ColorUtils.setChannel(argb, 3, 0.0);
            int argbMax = ColorUtils.setChannel(argb, 3, 1.0);
            Shader gradient = new LinearGradient(0, gcHeight, 0, gradientHeight * 0.5f, argbMin, argbMax, Shader.TileMode.CLAMP);
            // The gradient is composited over the opaque checks, which show through wherever its
            // alpha is low.
            ComposeShader composeShader = new ComposeShader(checkerShader, gradient, PorterDuff.Mode.SRC_ATOP);
            paint.setShader(composeShader);
        }
        this.dirty = false;
    }
}
