package com.pelretix.vectordraw.colourpicker;

import android.graphics.Color;

public class Palette
{
    /**
     * Returns a new array on each call, so callers can change it without affecting one another.
     * The order sets the order the swatches are laid out in. Every entry is fully opaque, so the
     * swatches draw without the checker backdrop.
     */
    public static Integer[] getPresetColours()
    {
        return new Integer[]
        {
            // Blacks, greys and whites.
            Color.BLACK,
            Color.DKGRAY,
            Color.GRAY,
            Color.LTGRAY,
            Color.WHITE,
            Color.argb(0xff, 0xff, 0xff, 0xf0), // Off-white
            Color.argb(0xff, 0xff, 0xfa, 0xcd),

            // Browns
            Color.argb(0xff, 0xff, 0xe4, 0xc4),
            Color.argb(0xff, 0xd2, 0xb4, 0x8c),
            Color.argb(0xff, 0x98, 0x66, 0x48),
            Color.argb(0xff, 0x64, 0x3c, 0x0c),
            Color.argb(0xff, 0xd2, 0x69, 0x1e),

            // Oranges
            Color.argb(0xff, 0xff, 0xa5, 0x00),
            Color.argb(0xff, 0xff, 0x78, 0x28),
            Color.argb(0xff, 0xf8, 0x7f, 0x50),
            Color.argb(0xff, 0xff, 0x56, 0x45),

            // Reds
            Color.RED,
            Color.argb(0xff, 0xb9, 0x28, 0x2d), // Dark red
            Color.argb(0xff, 0xdc, 0x14, 0x3c), // Strong red
            Color.argb(0xff, 0xff, 0x80, 0x80), // Pastel red
            Color.argb(0xff, 0xff, 0xa7, 0xc2), // Pastel pink

            // Pinks and purples
            Color.argb(0xff, 0xff, 0x14, 0x93), // Deep pink
            Color.MAGENTA,
            Color.argb(0xff, 0xee, 0x82, 0xee), // Violet
            Color.argb(0xff, 0x94, 0x00, 0xd3), // Dark violet

            Color.argb(0xff, 0x80, 0x00, 0x80), // Purple
            Color.argb(0xff, 0x4b, 0x00, 0x82), // Indigo
            Color.argb(0xff, 0x00, 0x00, 0x80), // Navy

            // Blues
            Color.BLUE,
            Color.argb(0xff, 0x41, 0x69, 0xe1), // Royal blue
            Color.argb(0xff, 0x00, 0xbf, 0xff), // Deep sky blue
            Color.argb(0xff, 0x87, 0xce, 0xfa), // Light sky blue

            // Greens, cyan and turquoise
            Color.CYAN,
            Color.argb(0xff, 0x40, 0xe0, 0xd0), // Turquoise
            Color.argb(0xff, 0x00, 0x80, 0x80),
            Color.argb(0xff, 0x2e, 0x8b, 0x57), // Sea green
            Color.argb(0xff, 0x00, 0x64, 0x00), // Dark green
            Color.GREEN,
            Color.argb(0xff, 0x98, 0xfb, 0x98), // Pale green
            Color.argb(0xff, 0x9a, 0xcd, 0x32), // Yellow green

            // Yellows,
            Color.YELLOW,
            Color.argb(0xff, 0xff, 0xd7, 0x00), // gold
        };
    }
}
