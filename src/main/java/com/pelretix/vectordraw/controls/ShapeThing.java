package com.pelretix.vectordraw.controls;

import android.graphics.Canvas;

import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.thing.Thing;

/**
 * A thing that draws itself through a shared shape drawer.
 * No need to pass coordinates around.
 */
public abstract class ShapeThing extends Thing {

    /**
     * Bounds are centred on the origin, e.g. a width of 40 gives left -20 and right 20.
     */
    public float getLeft() {
        return -0.5f * getWidth();
    }

    public float getTop() {
        return -0.5f * getHeight();
    }

    public float getRight() {
        return 0.5f * getWidth();
    }

    public float getBottom() {
        return 0.5f * getHeight();
    }

    /**
     * Overrides Thing.draw(), so the caller can avoid passing coordinates around.
     */
    @Override
    public void draw(Canvas c, Viewport unused) {
        // One shared drawer serves all shape things, so drawing is expected to happen on a single
        // thread.
        ShapeDrawer d = sharedPainter;
        d.setCanvas(c);
        drawShape(d);
    }

    /**
     * Provide a thing by drawing it on a 2D stateful shape drawer
     */
    public abstract void drawShape(ShapeDrawer sd);

    public static final ShapeDrawer sharedPainter = new ShapeDrawer();
}
