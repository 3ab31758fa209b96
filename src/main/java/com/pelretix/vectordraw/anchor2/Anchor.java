/*
 * Holds one AxisRule per axis in the array slot given by the axis index, so getRule(X) reads slot
 * 0 and getRule(Y) reads slot 1.
 */
package com.pelretix.vectordraw.anchor2;

import static com.pelretix.vectordraw.anchor2.Axis.X;
import static com.pelretix.vectordraw.anchor2.Axis.Y;

import com.pelretix.vectordraw.anchor2.AxisRule.RuleMode;

public class Anchor {
    AxisRule[] rules = new AxisRule[2];

    public Anchor(RuleMode u, RuleMode v) {
        rules[X.index] = new AxisRule(X, u);
        rules[Y.index] = new AxisRule(Y, v);
    }

    public AxisRule getRule(Axis a) {
        return rules[a.index];
    }
}
