/*
 * Holds six fixed colour constants as packed ARGB ints. Color.rgb makes each fully opaque from
 * red, green and blue components in 0–255.
 */
package com.pelretix.vectordraw.arrowhead;

import android.graphics.Color;

public class SymbolColors {

    public static final int colorIvory = Color.rgb(255, 255, 240);
    public static final int colorGreen = Color.rgb(0, 200, 0);
    public static final int colorOrange = Color.rgb(255, 120, 40);
    public static final int colorDarkOrange = Color.rgb(200, 95, 30);
    public static final int colorLightGrey = Color.rgb(205, 205, 205);
    public static final int colorGrey = Color.rgb(150, 150, 150);
}
