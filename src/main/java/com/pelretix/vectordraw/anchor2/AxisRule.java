/*
 * Turns a rule mode into a coordinate on one axis of an Extent.
 */
package com.pelretix.vectordraw.anchor2;

import com.pelretix.vectordraw.bounds.Extent;

public class AxisRule {

    /**
     * Each mode carries a fraction along the axis: Min 0, Mid 0.5, Max 1, and NaN for Unspecified
     * and Value.
     */
    public static enum RuleMode {
        Unspecified(Double.NaN),
        Value(Double.NaN),
        Min(0.0),
        Mid(0.5),
        Max(1.0);
        public double fraction;

        RuleMode(double d) {
            this.fraction = d;
        }
    }

    ;

    public final Axis axis;
    public final RuleMode mode;
    public final double fraction;


    public AxisRule(Axis axis, RuleMode mode) {
        this.mode = mode;
        this.axis = axis;

        this.fraction = mode.fraction;
    }

    /**
     * Min, Mid and Max read the extent directly, and Value interpolates with the stored fraction.
     * Unspecified falls out of the switch and yields NaN, which Aligner treats as no shift.
     */
    public double resolve(Extent bounds) {
        switch (mode) {
            case Value:
                return axis.interpolate(bounds, fraction);
            case Max:
                return axis.max(bounds);
            case Min:
                return axis.min(bounds);
            case Mid:
                return axis.mid(bounds);
        }
        return Double.NaN;
    }
}
