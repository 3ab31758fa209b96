/*
 * Abstract middle layer between Stroke and the concrete strokes: it passes each constructor
 * straight to Stroke and sends the generic copy() to copyStroke().
 */
package com.pelretix.vectordraw.stroke;

import android.graphics.Paint;

abstract class BaseStroke extends Stroke {

    protected BaseStroke() {}

    protected BaseStroke(BaseStroke rhs) {
        super(rhs);
    }

    @Override
    public Object copy()
    {
        return copyStroke();
    }

    protected BaseStroke(boolean strokeAbove, float strokeWidth, Paint.Cap cap, Paint.Join join, float miterLimit)
    {
        super(strokeAbove, strokeWidth, cap, join, miterLimit);
    }

    /**
     * This variant takes width and miter limit as packed integers, not as a float width and a
     * float limit.
     */
    protected BaseStroke(boolean strokeAbove, int widthPdu, Paint.Cap cap, Paint.Join join, int miterLimit)
    {
        super(strokeAbove,widthPdu,cap,join,miterLimit);
    }
}
