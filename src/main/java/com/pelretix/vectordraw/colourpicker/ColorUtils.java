/*
 * Static helpers that convert between packed ARGB ints and 0-1 fractions. intToFraction and
 * scaleToInt do the clamping and scaling, and the other helpers unpack channels with Color, pass
 * them through those two and pack them again.
 */
package com.pelretix.vectordraw.colourpicker;

import android.graphics.Color;

public abstract class ColorUtils
{
    /**
     * Scratch array shared by every hsvToArgb call and overwritten on each call.
     */
    static private float tmpHsv[] = new float[]{ 0.0f, 0.0f, 0.0f };

    public static int withAlpha(final int colour, final int alpha)
    {
        // Takes the alpha byte of the second argument (its bits 24-31) and pairs it with the first
        // argument's red, green and blue.
        return Color.argb(Color.alpha(alpha), Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    public static double alphaToDouble(final int alpha)
    {
        return intToFraction(alpha, 1.0, 255);
    }

    public static int stripAlpha(final int colour)
    {
        return Color.rgb(Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    public static int fractionToChannel(final double f)
    {
        return scaleToInt(f, 1.0, 255);
    }

    public static float alphaToFloat(final int colour)
    {
        return (float)alphaToDouble(Color.alpha(colour));
    }

    public static double intToFraction(final int x, final double scale, final int max)
    {
        // The input is clamped to 0..max before dividing, e.g. 128 of 255 gives about 0.502, and
        // 300 gives exactly scale.
        final int value = Math.max(0, Math.min(max, x));
        final double inverseMax = 1.0 / max;
        return value * inverseMax * scale;
    }

    public static int scaleToInt(final double x, final double scale, final int max)
    {
        // The value is clamped to 0..scale, then scaled and rounded to nearest, e.g. 0.5 * 255 =
        // 127.5 rounds to 128. The cast is needed because Math.round returns a long.
        final double clamped = Math.max(0.0, Math.min(scale, x));
        return (int)(double)Math.round(clamped * max);
    }

    public static int withAlphaFraction(final int colour, final float alpha)
    {
        return Color.argb(scaleToInt(alpha,  1.0,  255), Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    public static int hsvToArgb(final double alpha, final double h, final double s, final double v)
    {
        // Color.HSVToColor expects the hue in degrees, so a 0-1 hue is multiplied by 360, while
        // saturation and value stay 0-1.
        tmpHsv[0] = (float)( h * 360.0);
        tmpHsv[1] = (float)s;
        tmpHsv[2] = (float)v;

        final int rgb = Color.HSVToColor(tmpHsv);

        return Color.argb(scaleToInt(alpha, 1.0, 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    // Channel 0-3: red, green, blue, alpha.
    public static int setChannel(final int argb, final int channel, final double value)
    {
        int red = Color.red(argb);
        int green = Color.green(argb);
        int blue = Color.blue(argb);
        int alpha = Color.alpha(argb);

        // A channel number outside 0-3 matches no case, so the colour is returned unchanged.
        switch (channel)
        {
            case 0:
                red = scaleToInt(value, 1.0, 255);
                break;

            case 1:
                green = scaleToInt(value, 1.0, 255);
                break;

            case 2:
                blue = scaleToInt(value, 1.0, 255);
                break;

            case 3:
                alpha = scaleToInt(value, 1.0, 255);
                break;
        }

        return Color.argb(alpha, red, green, blue);
    }
}
