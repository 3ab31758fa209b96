/*
 * Angles are packed FixedPoint ints with tag 0 and a value in thousandths of a degree. These
 * helpers convert them to floats and text, parse them, and write them with a trailing degree sign.
 */
package com.pelretix.vectordraw.units;

import com.pelretix.vectordraw.document.XmlWriter;

public class AngleUtil {
    public static XmlWriter applyAngle(XmlWriter context, int angle) {
        context.writeString(FixedPoint.formatValue(angle));
        context.writeChar('\u00B0');
        return context;
    }

    public static String formatAngle(int angle) {
        return FixedPoint.formatNegated(angle) + '\u00B0';
    }

    public static float angleToFloat(int angle) {
        return FixedPoint.toFloat(angle);
    }

    public static int floatToAngle(float angle) {
        int value1000 = FixedPoint.fromDouble(angle);
        return FixedPoint.pack(0, value1000);
    }

    public static int parseAngle(String s) {
        int value1000 = FixedPoint.parseThousandths(s);
        return FixedPoint.pack(0, value1000);
    }

    public static int parseAngleSymbol(String s) {
        s = s.trim();
        // The degree sign is optional, and text without it is parsed the same way.
        if (s.endsWith("\u00B0")) {
            s = s.substring(0, s.length() - 1);
        }
        return parseAngle(s);
    }
}
