package com.pelretix.vectordraw.colourpicker;

import android.graphics.Color;

import java.util.Locale;

/**
 * Helper methods for dealing with Hex colour values.
 *
 * Android uses its own format, sometimes: ARGB
 */
public class HexColours {

    /**
     * Android stores hex colour values as #aarrggbb.
     * Most other things store them as #rrggbbaa
     * This method converts from one to the other.
     */
    static public String argbToRgba(String value) {
        // Only 8-character (no hash) or 9-character (hash) strings are rotated; any other length
        // comes back unchanged.
        int length = value.length();
        if (length == 8) {
            // No hash
            value = value.substring(2) + value.substring(0, 2);
        }
        else if (length == 9) {
            // With hash.
            value = '#' + value.substring(3) + value.substring(1, 3);
        }
        return value;
    }


    /**
     * Android stores hex colour values as #aarrggbb.
     * Most other things store them as #rrggbbaa
     *
     * This method converts from one to the other.
     */
    static public String rgbaToArgb(String value) {
        // The reverse of argbToRgba: the last two characters, alpha, move to the front. Other
        // lengths come back unchanged.
        int length = value.length();
        if (length == 8) {
            // No hash
            value = value.substring(6, 8) + value.substring(0, 6);
        }
        else if (length == 9) {
            // With hash.
            value = '#' + value.substring(7, 9) + value.substring(1, 7);
        }
        return value;
    }

    static public int parseHex(String value) {
        // Short hash forms are zero-padded on the left to 6 digits, e.g. "#FFF" becomes "#000FFF",
        // not a CSS-style expansion.
        if (value.charAt(0) == '#') {
            // Strings already 7 or more long are passed through unpadded.
            final int padLength = 7 - value.length();
            if (padLength > 0) {
                value = "#" + "0000000000".substring(0, padLength) + value.substring(1);
            }
        }
        // Color.parseColor throws IllegalArgumentException on bad input; an empty string fails on
        // charAt first.
        return Color.parseColor(value);
    }

    static private String toPaddedHex(int colour) {
        // Fixed locale so upper-casing does not change with the device language.
        String hex = Integer.toHexString(colour).toUpperCase(Locale.UK);
        int padding = 8 - hex.length();
        if (padding > 0) {
            hex = "0000000000".substring(0, padding) + hex;
        }
        return hex;
    }

    /**
     * Opaque colours drop the alpha digits, e.g. "#FF0000"; the rest keep Android's AARRGGBB
     * order, not CSS's RRGGBBAA.
     */
    static public String toCssHex(int colour) {
        String hex = Color.alpha(colour) == 255 ?
                "#" + toPaddedHex(colour).substring(2) :
                "#" + toPaddedHex(colour);
        return hex;
    }

    static public String toHashHex(int colour) {
        return "#" + toPaddedHex(colour);
    }



}
