/*
 * EMPTY is a single shared placeholder stroke with no type. Its copy methods return the instance
 * itself, so it is never duplicated.
 */
package com.pelretix.vectordraw.stroke;

public class StrokeConstants
{
    public static final Stroke EMPTY = new Stroke()
    {
        @Override
        public StrokeType getType() { return null; }

        @Override
        public Object copy()
        {
            copyStroke();
            return this;
        }

        @Override
        public Stroke copyStroke()
        {
            return this;
        }
    };
}
