/*
 * Packs a unit tag and a signed number into one int, keeping the number as integer thousandths
 * (1.5 is stored as 1500), and converts such ints to and from floats and text. Every other method
 * reads and writes the layout only through pack, getTag and unpackValue.
 */
package com.pelretix.vectordraw.units;

// the top 3 bits of a packed value hold a tag, the low 29 bits a signed value in thousandths
public class FixedPoint {

    public static int pack(int tag, int value) {
        // Only the low 29 bits of the value survive, so anything outside -268435456..268435455
        // thousandths loses its high bits.
        value = value & 0x1fffffff;
        value = value | (tag << 29);
        return value;
    }

    public static int getTag(int packed) {
        return packed >>> 29;
    }

    public static int getValue(int packed) {
        return unpackValue(packed);
    }

    public static int addValue(int packed, int value) {
        value += getValue(packed);
        return pack(getTag(packed), value);
    }

    public static float toFloat(int packed) {
        return (float) toDouble(unpackValue(packed));
    }

    public static double toDouble(int value1000) {
        return value1000 / 1000d;
    }

    public static int unpackValue(int packed) {
        // Shifting the 29 value bits to the top and arithmetically back copies bit 28 into the tag
        // bits, which restores the sign: pack(1, -1500) unpacks to -1500.
        packed = (packed & 0x1fffffff) << 3;
        packed = packed >> 3;
        return packed;
    }

    public static int fromDouble(double value1000) {
        // Takes a value in whole units, not thousandths, and rounds to the nearest thousandth: 2.5
        // becomes 2500.
        return (int) Math.round(1000 * value1000);
    }

    // formats with at most 3 digits after the decimal point
    public static String formatValue(int packed) {
        int value1000 = unpackValue(packed);
        return formatThousandths(value1000);
    }

    public static String formatNegated(int packed) {
        int value = unpackValue(packed);
        return formatThousandths(value * -1);
    }

    private static String formatThousandths(int value) {
        String s;
        // Integer division truncates toward zero, so a and b share the sign: -1500 gives a = -1, b
        // = -500 and the text -1.5, while 1250 gives 1.25.
        int a = value / 1000;
        int b = value - 1000 * a;
        if (b != 0) {
            s = "" + Math.abs(b);
            while (s.length() < 3) {
                s = "0" + s;
            }
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            // With a == 0 the sign lives only in b, so it is added by hand: -50 becomes -0.05.
            if (a == 0) {
                s = (b >= 0 ? "0." : "-0.") + s;
            } else {
                s = a + "." + s;
            }
        } else {
            s = "" + a;
        }
        return s;
    }

    public static int parseThousandths(String s) {
        s = s.trim();
        int n = 1000;
        int k = s.indexOf('.');
        if (k == -1)
            return Integer.parseInt(s) * 1000;
        String left = s.substring(0, k);
        boolean neg = s.startsWith("-");
        if (neg)
            left = left.substring(1, left.length());
        int a = left.length() > 0 ? Integer.parseInt(left) : 0;
        String right = s.substring(k + 1);
        // Digits past the third are cut off, not rounded, so 1.2349 parses to 1234.
        if (right.length() > 3) {
            right = right.substring(0, 3);
        }
        while (right.length() < 3) {
            right += "0";
        }
        int b = Integer.parseInt(right);
        int num =  a * n + b;
        return neg?-num:num;
    }

    /**
     * Cuts the value toward zero to 0, 1 or 2 decimals: with one decimal 1.789 becomes 1.7 and
     * -1.789 becomes -1.7. Any other maxDecimals leaves the value unchanged.
     */
    public static int roundTo(int packed, int maxDecimals) {
        int value1000 = getValue(packed);
        if (maxDecimals == 0) {
            int x = value1000 / 1000;
            value1000 = x * 1000;
        } else if (maxDecimals == 1) {
            value1000 = (value1000 / 100) * 100;
        } else if (maxDecimals == 2) {
            value1000 = (value1000 / 10) * 10;
        } //else nothing
        return pack(getTag(packed), value1000);
    }
}
