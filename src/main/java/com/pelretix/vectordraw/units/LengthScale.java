/*
 * Takes the unit from an item's packed width and formats millimetre lengths in that unit through
 * LengthUtil, so measurements read in the unit the item was sized in.
 */
package com.pelretix.vectordraw.units;

import com.pelretix.vectordraw.paintable.ItemPlacement;

/**
 * Turns a length in drawing units (millimetres) into the text shown for an item, in the unit the
 * item's size is kept in.
 */
public class LengthScale {
    private final Length.LengthUnit unit;

    private LengthScale(Length.LengthUnit unit) {
        this.unit = unit;
    }

    /** The scale of an item: its width's packed length carries the unit. */
    public static LengthScale of(ItemPlacement placement) {
        // Only the width is consulted; the height's unit plays no part.
        return new LengthScale(LengthUtil.unitOf(placement.getWidthPdu()));
    }

    /** For example 25.4 for an item kept in inches gives "1 in". */
    public String format(float millimetres) {
        return LengthUtil.formatLength(LengthUtil.packInUnit(unit, millimetres));
    }
}
