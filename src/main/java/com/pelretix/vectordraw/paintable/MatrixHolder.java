/*
 * Lends callers one Matrix, created on the first getMatrix call and returned again by each later
 * call.
 */
package com.pelretix.vectordraw.paintable;

import android.graphics.Matrix;

public class MatrixHolder {

    protected Matrix matrix = null;

    public Matrix getMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }
        return matrix;
    }

    public static class Flags {
        public boolean enabled;
    }
}
