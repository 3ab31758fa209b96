package com.pelretix.vectordraw.icon2;

import android.graphics.Canvas;

/**
 * Base for drawn icons; this base provides no drawing of its own.
 */
public class Glyph {

    /**
     * Subclasses must override this; the base throws a NullPointerException when called.
     */
    public void draw(Canvas canvas) {
        throw null;
    }

    public void setSize(float w, float h) {
        throw null;
    }
}
