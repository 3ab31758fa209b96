package com.pelretix.vectordraw.stroke;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;

import static com.pelretix.vectordraw.util.Equality.longsEqual;
import static com.pelretix.vectordraw.util.HashUtil.combine;
import static com.pelretix.vectordraw.util.HashUtil.hashInt;
import static com.pelretix.vectordraw.util.HashUtil.seed;

/** Editable dash pattern: a fixed-capacity value array plus the number of
 *  intervals in use, convertible to a {@link DashPattern}. */
public class DashEffectBuilder
    extends DashPattern
{
    /**
     * The builder always allocates this many interval slots, so each grow or restore stays within
     * the value array.
     */
    private static final int MAXIMUM_NUMBER_OF_INTERVALS = 20;

    /**
     * Always even (stepped by two), so dash and gap lengths stay paired; it starts at zero,
     * meaning no pattern until reset or restore.
     */
    private int intervals = 0;

    public DashEffectBuilder()
    {
        super(MAXIMUM_NUMBER_OF_INTERVALS);
    }

    @Override
    public void saveToBundle(String name, android.os.Bundle bundle)
    {
        //The whole value array is saved, the interval count separately
        bundle.putIntArray(name + ".Values", values.clone());
        // The count is stored apart from the array, so restoreState can tell a full-capacity save
        // from one sized to its intervals.
        bundle.putInt(name + ".Intervals", intervals);
        bundle.putBoolean(name + ".LinkSW", linked);
    }

    @Override
    public int getSegmentCount()
    {
        return intervals;
    }

    /** Builds a {@link DashPattern} from the intervals in use, or null if
     *  there are no intervals or the unit is zero. */
    public DashPattern toDashEffect()
    {
        //Zero intervals means we lack a dash pattern
        if(intervals == 0) return null;
        // A zero unit would scale every interval to nothing, so no pattern is produced.
        if(getUnit() == 0) return null;
        // The first two slots come before the intervals, so 4 intervals copy 6 values.
        int[] array = new int[intervals + 2];
        for(int i = 0; i < array.length; i++) array[i] = values[i];
        return new DashPattern(array, linked);
    }

    public boolean shrinkIntervals()
    {
        // Two intervals (one dash and one gap) is the floor, so shrinking never leaves an empty
        // pattern.
        if(intervals > 2) {
            intervals -= 2;
            // Any change to the count drops the cached effect so it is rebuilt from the new
            // values.
            cachedEffect = null;
            return true;
        } else return false;
    }

    public boolean growIntervals()
    {
        if(intervals < MAXIMUM_NUMBER_OF_INTERVALS) {
            intervals += 2;
            cachedEffect = null;
            return true;
        } else return false;
    }

    public boolean restoreState(String name, android.os.Bundle bundle)
    {
        int[] array = bundle.getIntArray(name + ".Values");
        if(array == null)
        {
            return false;
        }
        int intervals = bundle.getInt(name + ".Intervals",-1);
        // A missing count reads as -1, and then the array holds just the used values plus the two
        // leading slots.
        if(intervals < 0) {
            //No interval count saved: derive it from the array length
            this.intervals = array.length - 2;
            this.linked = bundle.getBoolean(name + ".LinkSW",true);
            cachedEffect = null;
            // A longer array would overrun the fixed capacity.
            App.check(array.length <= values.length);
            for(int i = 0; i < array.length; i++ )
            {
                values[i] = array[i];
            }
        } else {
            //The saved array holds the full capacity
            App.check(array.length == values.length);
            for(int i = 0; i < array.length; i++) {
                values[i] = array[i];
            }
            this.intervals = intervals;
            this.linked = bundle.getBoolean(name + ".LinkSW",true);
            cachedEffect = null;
        }
        return true;
    }

    public void reset()
    {
        // Reset gives one dash and one gap, both at the default interval, with a unit of 1.0 in
        // the current length unit.
        intervals = 2;
        linked = true;
        values[0] = LengthUtil.packLength(LengthUnit.getCurrent(),1.0f);
        values[1] = 0;
        values[3] = values[2] = DashPattern.DEFAULT_UNIT;
        cachedEffect = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DashEffectBuilder)) return false;
        DashEffectBuilder that = (DashEffectBuilder) o;
        // Two builders with the same values but different interval counts are unequal, since
        // unused slots may differ.
        return super.equals(that)
                && longsEqual(this.intervals,that.intervals);
    }

    @Override
    public int hashCode() {
        int result = seed();
        result = combine(result,super.hashCode());
        hashInt(intervals);
        result = combine(result,intervals);
        return result;
    }
}
