/*
 * Converts fill rules between short text names, the FillTypeValue enum, its integer values and
 * Android's Path.FillType, and builds the fill-rule choice for editors. parseFillRule and
 * formatFillRule map the same four names in opposite directions, so a known rule survives a round
 * trip.
 */
package com.pelretix.vectordraw.drawing;

import android.graphics.Path;

import com.pelretix.vectordraw.editors.ChoiceOption;

public class FillTypeCodec {


    /**
     * Matching is exact and case-sensitive; unknown names and null give null.
     */
    public static FillTypeValue parseFillRule(final String name) {
        if ("winding".equals(name)) {
            return FillTypeValue.Winding;
        } else if ("evenodd".equals(name)) {
            return FillTypeValue.EvenOdd;
        } else if ("invwinding".equals(name)) {
            return FillTypeValue.InverseWinding;
        } else if ("invevenodd".equals(name)) {
            return FillTypeValue.InverseEvenOdd;
        }
        return null;
    }

    /**
     * A null rule throws NullPointerException from the switch.
     */
    public static String formatFillRule(final FillTypeValue rule) {

        switch (rule) {
            case Winding:
                return "winding";

            default:
                return "invalid";
            case EvenOdd:
                return "evenodd";
            case InverseWinding:
                return "invwinding";

            case InverseEvenOdd:
                return "invevenodd";
        }
    }

    /**
     * value is both the fromValue code and the index into names.
     */
    public enum FillTypeValue {
        Winding(0),
        EvenOdd(1),
        InverseWinding(2),
        InverseEvenOdd(3);
        private int value;
        FillTypeValue(int i) {
            value = i;
        }

        /**
         * A null type throws NullPointerException from the switch.
         */
        public static FillTypeValue fromFillType(final Path.FillType type) {

            switch (type) {
                case WINDING:
                    return Winding;
                case INVERSE_WINDING:
                    return InverseWinding;
                case EVEN_ODD:
                    return EvenOdd;
                case INVERSE_EVEN_ODD:
                    return InverseEvenOdd;
            }
            return null;
        }

        /**
         * Integers outside 0 to 3 give null.
         */
        public static FillTypeValue fromValue(final int value) {

            switch (value) {
                case 3:
                    return InverseEvenOdd;
                case 1:
                    return EvenOdd;
                case 2:
                    return InverseWinding;
                case 0:
                    return Winding;
            }
            return null;
        }
        public static final String[] names = new String[]{"non-zero", "even-odd", "inverse non-zero", "inverse even-odd"};
        /**
         * The choice preselects the rule's value, so names must stay in value order; a null rule
         * throws NullPointerException.
         */
        public static ChoiceOption toChoiceItem(final int drawCallbackHandle, final FillTypeValue rule) {
            return new ChoiceOption(drawCallbackHandle, "Fill rule", rule.getValue(), names);
        }

        public int getValue() {
            return value;
        }

        public Path.FillType toFillType() {
            switch (this) {
                case Winding:
                    return Path.FillType.WINDING;
                case EvenOdd:
                    return Path.FillType.EVEN_ODD;
                case InverseWinding:
                    return Path.FillType.INVERSE_WINDING;
                case InverseEvenOdd:
                    return Path.FillType.INVERSE_EVEN_ODD;

            }
            // Should never get here.
            return null;

        }
    }
}
