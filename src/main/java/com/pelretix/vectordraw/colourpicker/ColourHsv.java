/*
 * Converts between Android colour ints and hue, saturation and value scaled to integers from 0 to
 * 255, through static scratch arrays that both methods share.
 */
package com.pelretix.vectordraw.colourpicker;

import android.graphics.Color;

/**
 * Hue/Saturation/Value helpers, with conversion to and from Android colours.
 */
public class ColourHsv {
    private static float hsv[] = { 0, 0, 0 };
    private static int rgb[] = { 0, 0, 0 };


    static public int hsvToColour(int h, int s, int v) {
        hsv[0] = (float) (360.0 * ColorUtils.intToFraction(h, 1.0, 255));
        hsv[1] = (float) ColorUtils.intToFraction(s, 1.0, 255);
        hsv[2] = (float) ColorUtils.intToFraction(v, 1.0, 255);
        int colour = Color.HSVToColor(hsv);
        return colour;
    }

    static public int[] colourToScaledHsv(int colour) {
        Color.colorToHSV(colour, hsv);
        // Hue comes back in degrees, so dividing by 360 brings it into the same fraction range as
        // saturation and value.
        rgb[0] = ColorUtils.scaleToInt(hsv[0] / 360.0, 1.0, 255);
        rgb[1] = ColorUtils.scaleToInt(hsv[1], 1.0, 255);
        rgb[2] = ColorUtils.scaleToInt(hsv[2], 1.0, 255);
        // The same static array is returned on every call, so the next call overwrites it.
        return rgb;
    }
}
