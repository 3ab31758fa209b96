/*
 * Works on packed lengths whose tag is the LengthUnit code and whose value is the number in that
 * unit, in thousandths. Arithmetic converts to millimetres, operates, and repacks in the original
 * unit. Parsing and formatting attach or strip the unit suffix. Each repack rounds the value to
 * three decimals.
 */
package com.pelretix.vectordraw.units;

import com.pelretix.vectordraw.document.XmlWriter;

public class LengthUtil {
    public static XmlWriter applyLength(XmlWriter context, int p) {
        Length.LengthUnit unit = unitOf(p);
        String unitText = unitSuffix(unit);
        // Writes the number and suffix with no space between, as in 2.5cm, which is the form
        // parseLength reads back.
        context.writeString(FixedPoint.formatValue(p));
        context.writeString(unitText);
        return context;
    }

    public static int convertUnit(int packed, Length.LengthUnit unit) {
        Length.LengthUnit fromUnit = unitOf(packed);
        // The same unit returns the input untouched with no float round trip. Otherwise 1 in goes
        // to about 25.4 mm, then to 2.54 cm, and is packed as 2540 with tag 1.
        if (fromUnit == unit) return packed;
        double mm = FixedPoint.toFloat(packed) * fromUnit.getMmPerUnit();
        return packLength(unit, (float) (mm / unit.getMmPerUnit()));
    }

    /**
     * The length is divided in millimetres; the quotient is then stored back in the original
     * unit.
     */
    public static int divideLength(int packed, float val) {
        // For example, 2 cm divided by 4 is 5 mm, which is repacked as 0.5 cm.
        float mmVal = toMillimetres(packed);
        mmVal /= val;
        return setLengthValue(packed, mmVal);
    }

    public static float toMillimetres(int packed) {
        float f = FixedPoint.toFloat(packed);
        Length.LengthUnit u = unitOf(packed);
        return u == Length.LengthUnit.uMillimetre ? f : u.toMillimetres(f);
    }

    public static int multiplyLength(int packed, float val) {
        float mmVal = toMillimetres(packed);
        mmVal *= val;
        return setLengthValue(packed, mmVal);
    }

    /**
     * Puts a space before the suffix, unlike applyLength and formatWithUnit.
     */
    public static String formatLength(int p) {
        Length.LengthUnit u = unitOf(p);
        String s = FixedPoint.formatValue(p);
        s += " " + u.getSuffix();
        return s;
    }

    public static String unitSuffix(Length.LengthUnit unit) {
        switch (unit) {
            case uMillimetre:
                return "mm";
            case uCentimetre:
                return "cm";
            case uInch:
                return "in";
            case uPoint:
                return "pt";
        }
        return "";
    }

    /**
     * Tags without a matching code fall back to millimetres through fromCode.
     */
    public static Length.LengthUnit unitOf(int packed) {
        int code = FixedPoint.getTag(packed);
        return Length.LengthUnit.fromCode(code);
    }

    public static int packLength(Length.LengthUnit u, float value) {
        int value1000 = FixedPoint.fromDouble(value);
        return FixedPoint.pack(u.getCodeValue(), value1000);
    }

    /**
     * Unlike packLength, this expects the value to already be in thousandths.
     */
    public static int packRaw(Length.LengthUnit u, int value1000) {
        return FixedPoint.pack(u.getCodeValue(), value1000);
    }

    public static int packParsed(Length.LengthUnit u, String s) {
        int value1000 = FixedPoint.parseThousandths(s);
        return FixedPoint.pack(u.getCodeValue(), value1000);
    }

    public static int setLengthValue(int packed, float mm) {
        return packInUnit(unitOf(packed), mm);
    }

    /**
     * Converts millimetres into u before packing: 25.4 mm for inches becomes about 1.0, stored as
     * 1000.
     */
    public static int packInUnit(Length.LengthUnit u, float mm) {
        if (u == Length.LengthUnit.uMillimetre)
            return packLength(u, mm);
        float f = u.fromMillimetres(mm);
        return packLength(u, f);
    }

    public static int parseLength(String s) {
        s = s.trim();
        Length.LengthUnit u;
        // Suffixes are matched case-sensitively after trimming, and any other ending is read as a
        // bare millimetre number. Text that is not a number makes parseThousandths throw
        // NumberFormatException. A space before the suffix is allowed because the number is
        // trimmed again.
        if (s.endsWith("cm")) {
            u = Length.LengthUnit.uCentimetre;
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("mm")) {
            u = Length.LengthUnit.uMillimetre;
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("in")) {
            u = Length.LengthUnit.uInch;
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("pt")) {
            u = Length.LengthUnit.uPoint;
            s = s.substring(0, s.length() - 2);
        } else {
            u = Length.LengthUnit.uMillimetre;
        }
        return packParsed(u, s);
    }

    public static String formatWithUnit(int p) {
        Length.LengthUnit u = unitOf(p);
        return FixedPoint.formatValue(p) + unitSuffix(u);
    }
}
