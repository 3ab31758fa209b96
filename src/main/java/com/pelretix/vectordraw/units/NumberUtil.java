/*
 * Handles plain numbers packed with tag 0 and their value in thousandths, converting them to and
 * from floats and text; 2.5 packs to 2500.
 */
package com.pelretix.vectordraw.units;

import com.pelretix.vectordraw.document.XmlWriter;

public class NumberUtil {
    public static XmlWriter applyNumber(XmlWriter context, int number) {
        context.writeString(FixedPoint.formatValue(number));
        return context;
    }

    public static float toFloat(int number) {
        return FixedPoint.toFloat(number);
    }

    public static int packFloat(float value) {
        // Rounds to the nearest thousandth before packing.
        return FixedPoint.pack(0, FixedPoint.fromDouble(value));
    }

    public static int parseNumber(String s) {
        int value1000 = FixedPoint.parseThousandths(s);
        return FixedPoint.pack(0, value1000);
    }

    public static int parseTrimmedNumber(String s) {
        return parseNumber(s.trim());
    }
}
