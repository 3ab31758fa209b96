/*
 * Reads a string from a Bundle and returns the given default when the key is absent or maps to
 * null.
 */
package com.pelretix.vectordraw.util;

import android.os.Bundle;

public class BundleUtils {

    public static String getStringOrDefault(Bundle b, String key, String defaultValue) {
        String res = b.getString(key);
        if(res == null)
            return defaultValue;
        return res;
    }

}
