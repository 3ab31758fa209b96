package com.pelretix.vectordraw.editors;

import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

/**
 * Integer parameter kept within [min, max], either clamped or wrapped around when set.
 */
public class IntOption extends Parameter {
    private int value;
    private int min;
    private int max;
    private boolean wrap;

    public IntOption(int id, CharSequence label, int value, int min, int max, boolean wrap) {
        super(id, label);
        this.value = value;
        this.min = min;
        this.max = max;
        this.wrap = wrap;
    }

    @Override
    public ParameterType getType() {
        return ParameterType.Int;
    }

    @Override
    public int getInt2() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof IntOption))
            return false;
        IntOption other = (IntOption) obj;
        if (!Equality.longsEqual(value, other.value))
            return false;
        if (!Equality.longsEqual(min, other.min))
            return false;
        if (!Equality.longsEqual(max, other.max))
            return false;
        if (!Equality.booleansEqual(wrap, other.wrap))
            return false;
        return super.equals(obj);
    }

    @Override
    public ParameterKind getKind() {
        return ParameterKind.Int;
    }

    @Override
    public int hashCode() {
        // Only the inherited hash and value are combined, while equals also compares min, max and
        // wrap; objects that are equal still hash alike.
        int hash = HashUtil.seed();
        hash = HashUtil.combine(hash, super.hashCode());
        HashUtil.hashInt(value);
        hash = HashUtil.combine(hash, value);
        HashUtil.hashInt(hash);
        return hash;
    }

    @Override
    public boolean setInt2(int newValue) {
        int adjusted;
        if (wrap) {
            // Wraps into [min, max] with span max - min + 1, e.g. min 0, max 359, input 370 gives
            // 10. Java's % keeps the sign of the dividend, so the span is added back to bring an
            // input below min into range as well.
            adjusted = min + (((newValue - min) % (max - min + 1)) + (max - min + 1)) % (max - min + 1);
        } else {
            // Without wrap, out-of-range input is clamped, e.g. min 1, max 10, input 15 gives 10.
            adjusted = Math.max(min, Math.min(max, newValue));
        }
        value = adjusted;
        // reports whether the requested value had to be adjusted
        return !Equality.longsEqual(value, newValue);
    }

    public int getMin() {
        return min;
    }

    public int getStep() {
        return 1;
    }

    public CharSequence getDisplayText() {
        return Integer.toString(value);
    }
}
