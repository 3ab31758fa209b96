/*
 * Callback base that receives coordinate pairs one at a time through accept.
 */
package com.pelretix.vectordraw.bounds;

public abstract class PointSink {
    public abstract void accept(double x, double y);
}
