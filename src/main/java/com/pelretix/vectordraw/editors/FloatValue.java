/*
 * A parameter holding a length. A Length spec holds the number in a unit, and min, max, wraps and
 * precision bound it. setFloat2 wraps or clamps a value to min–max, converts it from millimetres
 * into the spec's unit, rounds it to precision decimals and stores it. setValueClamped first
 * converts a value in the spec's unit to millimetres. setSpec applies these rules again to a new
 * spec. spec starts as null and must be set before any value is read or written.
 */
package com.pelretix.vectordraw.editors;

import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

public class FloatValue extends Parameter {
    protected FloatValue(){
        super(0,null);
    }

    @Override
    public ParameterType getType() {
        return ParameterType.Float;
    }

    @Override
    public float getFloat2() {
        return spec.getNumber();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FloatValue)) return false;

        FloatValue that = (FloatValue) o;

        if (!Equality.objectsEqual(spec, that.spec)) return false;
        if (!Equality.floatsEqual(min, that.min)) return false;
        if (!Equality.floatsEqual(max, that.max)) return false;
        if (!Equality.booleansEqual(wraps, that.wraps)) return false;
        if (!Equality.longsEqual(precision, that.precision)) return false;
        return super.equals(o);
    }

    @Override
    public ParameterKind getKind() {
        return ParameterKind.Unit;
    }

    @Override
    public int hashCode() {
        int result = HashUtil.seed();
        result = HashUtil.combine(result,super.hashCode());
        result = HashUtil.combine(result,HashUtil.hashObject(spec));
        // The result of hashInt is discarded, so the hash is the combined value.
        HashUtil.hashInt(result);
        return result;
    }

    @Override
    public boolean setFloat2(float value) {
        double v = value;
        // wrap into the range or clamp to it, then round in the spec's unit
        if(wraps){
            // Example of wrapping with min 0 and max 360: v −30 gives r −30, and −30 + 360 = 330;
            // v 400 gives r 40, and 40 + 0 = 40.
            double r = (v - min) % (max - min);
            v = r + ((r < 0) ? max : min);
        } else {
            if (v < min) {
                v = min;
            } else if (v > max) {
                v = max;
            }
        }
        LengthUnit unit = spec.getUnit();
        double unitValue = unit.fromMillimetres((float) v);
        // Precision 0 rounds half up to a whole number. With precision 2, 1.234 gives floor(123.4
        // + 0.5) / 100 = 1.23. A negative precision leaves the value unrounded.
        if(precision == 0){
            unitValue = Math.floor(unitValue+0.5);
        } else if(precision > 0){
            double ff = Math.pow(10,precision);
            unitValue = Math.floor((unitValue*ff)+0.5)/ff;
        }

        spec.setValue((float) unitValue);
         return ! Equality.floatsEqual(spec.getNumber(),value);
    }

    private int precision;
    private boolean wraps = false;
    private com.pelretix.vectordraw.units.Length spec = null;
    private float min = 0;
    public float getMin() {
        return min;
    }

    private float max = 0;

    /**
     * The step is 10 to the power of −precision: precision 2 gives 0.01 and precision 0 gives 1.
     */
    public float getStep(){
        return (float)( 1 / Math.pow(10,precision ));
    }

    public Length getSpec() {
        return spec;
    }

    public float getRawValue(){
        return spec.getValue();
    }

    public CharSequence getDisplayText(){
        return spec.getText();
    }

    public void setSpec(Length spec) {
        this.spec = spec;
        setFloat2(getFloat2());
    }

    public boolean setValueClamped(float value) {
        value = this.spec.getUnit().toMillimetres(value);
        return setFloat2(value);
    }
}
