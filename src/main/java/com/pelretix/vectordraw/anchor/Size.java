/*
 * Stores a width and height in Offset's `first` and `second`, saved as floats under ".X" and ".Y".
 * restore treats a missing key, or a saved NaN, as absent and returns null.
 */
package com.pelretix.vectordraw.anchor;

import android.os.Bundle;

@SuppressWarnings("WeakerAccess")
public final class Size extends Offset {
    public Size(float first, float second) {
        super(first, second);
    }

    public static Size restore(String prefix, Bundle bundle) {
        float x = bundle.getFloat(prefix + ".X", Float.NaN);
        float y = bundle.getFloat(prefix + ".Y", Float.NaN);
        if (Float.isNaN(x) || Float.isNaN(y)) {
            return null;
        }
        return new Size(x, y);
    }

    public void save(String prefix, Bundle b) {
        b.putFloat(prefix + ".X", first);
        b.putFloat(prefix + ".Y", second);
    }
}
