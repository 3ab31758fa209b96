/*
 * Provides equality checks on primitives and nullable objects, used by equals implementations such
 * as Copyable's.
 */
package com.pelretix.vectordraw.util;

/**
 * Equality comparison helpers that avoid boxing primitives.
 */
public final class Equality {

    public static boolean floatsEqual(float a, float b) {
        // Compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ, unlike the ==
        // operator.
        return Float.floatToIntBits(a) == Float.floatToIntBits(b);
    }

    public static boolean longsEqual(long a, long b) {
        return a == b;
    }

    public static boolean objectsEqual(Object a, Object b) {
        // Two nulls are equal; a null and a non-null value are not.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean booleansEqual(boolean a, boolean b) {return a == b;}

}
