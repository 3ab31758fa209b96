/*
 * Holds one shared empty fill whose copies all return that same instance, and which draws nothing,
 * returning null for both its paint and its type.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.Paint;

public class NoFill {
    public final static Fill NONE = new Fill() {
        @Override
        public Object copy() {
            copyFill();
            return this;
        }

        @Override
        public Fill copyFill() {
            return this;
        }

        @Override
        public FillType getType() {
            return null;
        }

        @Override
        public Paint draw(Paint outline, float w, float h) {
            return null;
        }
    };
}
