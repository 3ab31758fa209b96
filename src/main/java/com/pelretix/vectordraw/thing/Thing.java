/*
 * Base type for drawable items with a width, a height and a draw method, whose scale and user-data
 * hooks do nothing or return null by default.
 */
package com.pelretix.vectordraw.thing;

import android.graphics.Canvas;

import com.pelretix.vectordraw.drawing.Viewport;

public abstract class Thing {
    public abstract float getWidth();
    public abstract float getHeight();
    public abstract void draw(Canvas canvas, Viewport viewport);

    /**
     * Float division: a zero height gives infinity, or NaN when the width is zero as well.
     */
    public float getAspectRatio() {
        return getWidth()/getHeight();
    }

    /**
     * ThingView's MeasureThing mode calls this with the available space before reading getWidth
     * and getHeight; here it changes nothing.
     */
    public void setScale(float width, float height) {
    }

    public void setUserData(Object object) {
    }

    public Object getUserData() {
        return null;
    }
}
