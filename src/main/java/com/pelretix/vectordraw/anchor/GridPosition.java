/*
 * Names the nine cells of a 3x3 grid, numbered 0 to 8 row by row from the top left, for use as a
 * single-choice setting; read turns a stored selection back into a cell, toAnchor maps a cell to
 * the matching Anchor, and toOption builds the choice with this cell preselected.
 */
package com.pelretix.vectordraw.anchor;

import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.Parameter;

/**
 * Useful for setting up a choice of anchors with a selection in the middle
 */
public enum GridPosition {
    TopLeft(0),
    TopCentre(1),
    TopRight(2),
    CentreLeft(3),
    Centre(4),
    CentreRight(5),
    BottomLeft(6),
    BottomCentre(7),
    BottomRight(8);

    /**
     * Declaration order matches `index`, so `all[i]` is the cell numbered `i`.
     */
    static final GridPosition[] all = values();

    public final int index;

    GridPosition(int index) {
        this.index = index;
    }

    /**
     * Unlike Anchor.read, an out-of-range selection returns Centre instead of null.
     */
    public static GridPosition read(Parameter p) {
        final int i = p.getInt2();
        if ((i >= 0) && (i < all.length)) {
            return all[i];
        }
        return Centre;
    }

    /**
     * The mapping follows the same row-by-row order as Anchor's grid, so index `i` here converts
     * to Anchor's grid entry `i`; the final return is reached by no constant.
     */
    public Anchor toAnchor() {
        switch (this) {
            case TopLeft:
                return Anchor.TopLeft;
            case TopCentre:
                return Anchor.TopCentre;
            case TopRight:
                return Anchor.TopRight;
            case CentreLeft:
                return Anchor.LeftCentre;
            case Centre:
                return Anchor.Centre;
            case CentreRight:
                return Anchor.RightCentre;
            case BottomLeft:
                return Anchor.BottomLeft;
            case BottomCentre:
                return Anchor.BottomCentre;
            case BottomRight:
                return Anchor.BottomRight;
        }
        return Anchor.Centre;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The labels follow the cell order, so the preselected entry is this cell's own label.
     */
    public ChoiceOption toOption(int id, String title) {
        return new ChoiceOption(id, title,
                getIndex(), new String[]{
                "top left",
                "top",
                "top right",
                "left",
                "middle",
                "right",
                "bottom left",
                "bottom",
                "bottom right"});
    }
}
