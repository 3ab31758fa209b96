/*
 * Declares the abstract length contract and the LengthUnit enum, which gives each unit a numeric
 * code and a millimetre factor. The code is what FixedPoint tags and settings parameters store,
 * and conversions between units go through millimetres using mmPerUnit. In settings, a unit is
 * offered as a ChoiceOption whose selected index equals the code.
 */
package com.pelretix.vectordraw.units;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.Parameter;

import java.text.DecimalFormat;

public abstract class Length {
    abstract public float getValue();
    abstract public LengthUnit getUnit();
    abstract public void setValue(float v);
    abstract public Length withUnit(LengthUnit u);
    abstract public float getNumber();
    abstract public CharSequence getText();

    public enum LengthUnit {
        /**
         * Code values match positions in allUnits, the switch in fromSettingIndex and the labels
         * in createSetting, so changing one means changing all of them.
         */
        uMillimetre(0, 1.0),
        uCentimetre(1, 10.0),
        uInch(2, 25.399999618530273),
        uPoint(3, 0.35277777247958714);
        int code;
        public final double mmPerUnit;
        /* allUnits is in the order of the codes */
        static final LengthUnit[] allUnits = {uMillimetre, uCentimetre, uInch, uPoint};

        LengthUnit(int code, double mmPerInchOrSomething) {
            this.code = code;
            this.mmPerUnit = mmPerInchOrSomething;
        }

        public int getCodeValue() {
            return code;
        }

        public CharSequence getSuffix() {
            switch (this) {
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

        @Override
        public String toString() {
            return getSuffix().toString();
        }

        /**
         * Multiplies by the factor: 2 inches give about 50.8 mm, and 72 points about 25.4 mm.
         */
        public float toMillimetres(float unitValue) {
            return (float) (unitValue * mmPerUnit);
        }

        public float fromMillimetres(float mm) {
            return (float) (mm / mmPerUnit);
        }

        public double getMmPerUnit() {
            return mmPerUnit;
        }

        public static LengthUnit getCurrent() {
            return App.getSettings().getDefaultUnit();
        }

        /**
         * Unknown codes, including tags 4 to 7 read from a packed value, fall back to millimetres
         * instead of failing.
         */
        public static LengthUnit fromCode(int code) {
            if (code == uMillimetre.getCodeValue())
                return uMillimetre;
            if (code == uCentimetre.getCodeValue())
                return uCentimetre;
            if (code == uInch.getCodeValue())
                return uInch;
            if (code == uPoint.getCodeValue())
                return uPoint;
            return uMillimetre;
        }

        /**
         * Returns the shared static array itself, so callers must not modify it.
         */
        public static LengthUnit[] getAllUnits() {
            return allUnits;
        }

        /**
         * A null unit preselects millimetres, and the labels are listed in code order so that the
         * selected index is the code.
         */
        public static ChoiceOption createSetting(int id, String name, LengthUnit unit) {
            if (unit == null)
                unit = LengthUnit.uMillimetre;
            return new ChoiceOption(id, name, unit.getCodeValue(),
                    new String[]{"mm", "cm", "in", "pt"});
        }

        public static void saveSetting(Parameter param, LengthUnit unit) {
            param.setInt2(unit.getCodeValue());
        }

        /**
         * Reads the code stored by saveSetting; unlike fromCode, an unknown value yields null.
         */
        public static LengthUnit fromSettingIndex(Parameter param) {
            switch (param.getInt2()) {
                case 0:
                    return LengthUnit.uMillimetre;
                case 1:
                    return LengthUnit.uCentimetre;
                case 2:
                    return LengthUnit.uInch;
                case 3:
                    return LengthUnit.uPoint;
            }
            return null;
        }
    }

    /**
     * Shared formatter that shows at most one fraction digit, used by Resolution.getText: 118.11
     * shows as 118.1 and 3.0 as 3.
     */
    static final DecimalFormat format;

    static {
        format = new DecimalFormat("#.#");

    }
}
