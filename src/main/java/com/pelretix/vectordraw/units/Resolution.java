/*
 * Holds a resolution as pixels per millimetre plus the unit it is shown and edited in. Setters
 * convert an input in any ResolutionUnit to ppmm, and getters convert back, so changing the unit
 * alone never changes the stored density. State is saved to and restored from an Android Bundle
 * under two keys derived from a name.
 */
package com.pelretix.vectordraw.units;

import android.os.Bundle;

import com.pelretix.vectordraw.App;

public class Resolution {
    private float ppmm = 0;
    /**
     * A new Resolution is 0 ppmm shown in ppcm.
     */
    private ResolutionUnit unit = ResolutionUnit.PPCM;

    public Resolution(){}

    public Resolution(ResolutionUnit unit, float value){
        setValue(unit, value);
    }

    public Resolution(Resolution other){
        ppmm = other.ppmm;
        unit = other.unit;
    }

    public Resolution loadFrom(String name, Bundle b) {
        // A missing ppmm key keeps the current value, and a missing or unknown type falls back to
        // ppcm through parseOrDefault.
        ppmm = b.getFloat(name + ".ppmm", ppmm);
        unit = ResolutionUnit.parseOrDefault(b.getString(name + ".type"));
        return this;
    }

    public static Resolution fromBundle(String key, Bundle b){
        Resolution res = new Resolution();
        res.loadFrom(key, b);
        return res;
    }

    public void setPpcm(float ppcm) {
        ppmm = 0.1f * ppcm;
    }

    public void setPpi(float ppi) {
        // 254 ppi becomes about 10 ppmm; getPpi divides by the same factor to go back.
        ppmm = 0.03937007874015748f * ppi;
    }

    public void setPpmm(float ppmm) {
        this.ppmm = ppmm;
    }

    public void setValueInUnit(float value){
        setValue(unit, value);
    }

    /**
     * A null unit changes nothing, neither the value nor the unit.
     */
    public void setValue(ResolutionUnit unit, float value){
        if(unit != null){
            switch (unit){
                case PPMM:
                    setPpmm(value);
                    break;
                case PPCM:
                    setPpcm(value);
                    break;
                case PPI:
                    setPpi(value);
                    break;
            }
            this.unit = unit;
        }
    }

    public void copyFrom(Resolution other) {
        if(other == null)
            return;
        ppmm = other.ppmm;
        unit = other.unit;
    }

    public float getPpmm() {
        return ppmm;
    }

    public float getPpcm() {
        return ppmm / 0.1f;
    }

    public float getPpi() {
        return ppmm / 0.03937007874015748f;
    }

    public boolean sameAs(Resolution other) {
        // The unit must match too, so equal densities shown in different units are not the same.
        // The ppmm values may differ by less than 0.000001.
        return this.unit == other.unit && Math.abs(ppmm - other.ppmm) < 0.000001f;
    }

    public ResolutionUnit getUnit(){
        return this.unit;
    }

    public void setUnit(ResolutionUnit unit){
        if(unit != null)
            this.unit = unit;
    }

    public float getValue(){
        return getValueIn(this.unit);
    }

    public CharSequence getText(){
        // NaN shows as a dash. Otherwise the value is shown with at most one decimal via
        // Length.format, so 11.811 ppmm in ppi gives 300.
        if(Float.isNaN(ppmm))
            return "-";
        return Length.format.format(getValue());
    }

    public float getValueIn(ResolutionUnit unit){
        if(unit != null) {
            switch (unit){
                case PPMM:
                    return getPpmm();
                case PPCM:
                    return getPpcm();
                case PPI:
                    return getPpi();
            }
        }
        // A null unit falls back to ppmm.
        return getPpmm();
    }

    public void saveTo(String key, Bundle b){
        b.putFloat(key+".ppmm", ppmm);
        // Writes the enum name, which valueOf in parseOrDefault reads back.
        b.putString(key+".type", unit.toString());
    }

    public enum ResolutionUnit {
        /**
         * Codes equal the positions in unitList, which MeasureRow uses as spinner positions.
         */
        PPMM(0, 1.0), PPCM(1, 0.1), PPI(2, 0.03937007874015748);

        int code;
        static final ResolutionUnit[] unitList = { PPMM, PPCM, PPI };

        static public ResolutionUnit[] getAll() {
            return unitList;
        }

        /**
         * Null or an unknown name yields PPCM, and an unknown name also prints its stack trace.
         */
        public static ResolutionUnit parseOrDefault(String t) {
            if(t != null){
                try{
                    return ResolutionUnit.valueOf(t);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return PPCM;
        }

        /**
         * Maps the default length unit from settings: inches and points both give ppi, and an
         * unmatched value such as null gives ppcm.
         */
        public static ResolutionUnit detectDefault() {
            Length.LengthUnit u = App.getSettings().getDefaultUnit();
            if (u == Length.LengthUnit.uCentimetre) {
                return Resolution.ResolutionUnit.PPCM;
            } else if (u == Length.LengthUnit.uMillimetre){
                return Resolution.ResolutionUnit.PPMM;
            } else if (u == Length.LengthUnit.uInch){
                return Resolution.ResolutionUnit.PPI;
            } else if (u == Length.LengthUnit.uPoint){
                return Resolution.ResolutionUnit.PPI;
            }
            return ResolutionUnit.PPCM;
        }

        ResolutionUnit(int code, double mmPerPixOrSomething) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public CharSequence getLabel(){
            switch (this){
                case PPMM:
                    return "ppmm";
                case PPCM:
                    return "ppcm";
                case PPI:
                    return "ppi";
            }
            return "";
        }
    }
}
