package com.pelretix.vectordraw.util;

/**
 * Hands out consecutive ints starting at 0, one per call to next.
 */
public class ColorPalette {

    int count = 0;

    public int next() {
        // Post-increment returns the current value before advancing, so the calls yield 0, 1, 2
        // and so on.
        return count++;
    }

}
