/*
 * Names sixteen ways to pick a point on a box, each as a pair of rule modes for X and Y. An
 * Unspecified mode leaves that axis free, so Left only fixes X at its minimum and Bottom only
 * fixes Y at its minimum. The int code is accepted by the constructor but not stored.
 */
package com.pelretix.vectordraw.anchor2;

import com.pelretix.vectordraw.anchor2.AxisRule.RuleMode;

public enum Alignment {
    Unspecified(15, RuleMode.Unspecified, RuleMode.Unspecified),
    Bottom(9, RuleMode.Unspecified, RuleMode.Min),
    Horizontal(10, RuleMode.Unspecified, RuleMode.Mid),
    Top(11, RuleMode.Unspecified, RuleMode.Max),
    Left(12, RuleMode.Min, RuleMode.Unspecified),
    Vertical(13, RuleMode.Mid, RuleMode.Unspecified),
    Right(14, RuleMode.Max, RuleMode.Unspecified),
    BottomLeft(0, RuleMode.Min, RuleMode.Min),
    BottomCentre(1, RuleMode.Mid, RuleMode.Min),
    BottomRight(2, RuleMode.Max, RuleMode.Min),
    CentreLeft(3, RuleMode.Min, RuleMode.Mid),
    Centre(4, RuleMode.Mid, RuleMode.Mid),
    CentreRight(5, RuleMode.Max, RuleMode.Mid),
    TopLeft(6, RuleMode.Min, RuleMode.Max),
    TopCentre(7, RuleMode.Mid, RuleMode.Max),
    TopRight(8, RuleMode.Max, RuleMode.Max);

    public final RuleMode xMode;
    public final RuleMode yMode;

    private Alignment(int code, RuleMode x, RuleMode y) {
        xMode = x;
        yMode = y;
    }

    /**
     * Each call builds a new Anchor from the two stored modes.
     */
    public Anchor createAnchor() {
        return new Anchor(xMode, yMode);
    }
}
