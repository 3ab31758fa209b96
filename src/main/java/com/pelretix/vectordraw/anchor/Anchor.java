/*
 * Defines fifteen anchors on a rectangle, each pairing a stable integer id with a horizontal and a
 * vertical alignment; an UNSPECIFIED alignment marks an anchor that spans that whole axis (an
 * edge) rather than a single point. Two numberings coexist: `index`, which save and restore use
 * against `all`, and the position in `gridAnchors`, which read and toOption use alongside the nine
 * `labels`. describe builds a two-word label from Labels words, and toString reuses it.
 */
package com.pelretix.vectordraw.anchor;

import android.os.Bundle;

import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.text.Labels;

public enum Anchor {
    /**
     * Each index equals the constant's ordinal (0 to 14 in declaration order), so reordering
     * constants or changing these numbers changes what previously saved bundles restore to.
     */
    BottomCentre(0, AnchorAlignment.CENTRE, AnchorAlignment.MIN),
    BottomEdge(1, AnchorAlignment.UNSPECIFIED, AnchorAlignment.MIN),
    BottomLeft(2, AnchorAlignment.MIN, AnchorAlignment.MIN),
    BottomRight(3, AnchorAlignment.MAX, AnchorAlignment.MIN),
    Centre(4, AnchorAlignment.CENTRE, AnchorAlignment.CENTRE),
    CentreVEdge(5, AnchorAlignment.CENTRE, AnchorAlignment.UNSPECIFIED),
    CentreHEdge(6, AnchorAlignment.UNSPECIFIED, AnchorAlignment.CENTRE),
    LeftCentre(7, AnchorAlignment.MIN, AnchorAlignment.CENTRE),
    LeftEdge(8, AnchorAlignment.MIN, AnchorAlignment.UNSPECIFIED),
    RightCentre(9, AnchorAlignment.MAX, AnchorAlignment.CENTRE),
    RightEdge(10, AnchorAlignment.MAX, AnchorAlignment.UNSPECIFIED),
    TopCentre(11, AnchorAlignment.CENTRE, AnchorAlignment.MAX),
    TopEdge(12, AnchorAlignment.UNSPECIFIED, AnchorAlignment.MAX),
    TopLeft(13, AnchorAlignment.MIN, AnchorAlignment.MAX),
    TopRight(14, AnchorAlignment.MAX, AnchorAlignment.MAX);

    /**
     * Holds values() in declaration order, so `all[i]` is the constant whose `index` is `i`;
     * restore depends on this.
     */
    static final Anchor[] all = values();

    /**
     * The nine point anchors of a 3x3 grid, read row by row from the top; the position here is
     * what choice options store, and it lines up with `labels` and with GridPosition's indexes.
     */
    static final Anchor[] gridAnchors = new Anchor[]{
            TopLeft, // 0
            TopCentre, // 1
            TopRight, // 2
            LeftCentre, // 3
            Centre, // 4
            RightCentre, // 5
            BottomLeft, // 6
            BottomCentre, // 7
            BottomRight, // 8
    };

    /**
     * Display text for the grid choice, in the same order as `gridAnchors`, so entry `i` labels
     * `gridAnchors[i]`.
     */
    static final String[] labels = new String[]{
            "top left",
            "top",
            "top right",
            "left",
            "middle",
            "right",
            "bottom left",
            "bottom",
            "bottom right",
    };

    public final int index;
    public final AnchorAlignment horizontal;
    public final AnchorAlignment vertical;

    Anchor(int index, AnchorAlignment horizontal, AnchorAlignment vertical) {
        this.index = index;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * Interprets the option's second int as a grid position, not as `index`; for example 3 gives
     * LeftCentre, while anything outside 0 to 8 gives null.
     */
    public static Anchor read(ChoiceOption dt) {
        final int index = dt.getInt2();
        if ((index < 0) || (index >= gridAnchors.length)) {
            return null;
        }
        return gridAnchors[index];
    }

    public static Anchor[] getGridAnchors() {
        return gridAnchors;
    }

    /**
     * Searches the grid for `a` and preselects its position; an anchor not in the grid (any edge
     * anchor, or null) falls back to position 4, the middle.
     */
    public static ChoiceOption toOption(int id, String title, Anchor a) {
        for (int i = 0; i < gridAnchors.length; i++) {
            if (gridAnchors[i] == a) {
                return new ChoiceOption(id, title, i, labels);
            }
        }
        return new ChoiceOption(id, title, 4, labels);
    }

    /**
     * Reads the value written by save; a missing key yields the default -1, which, like any
     * out-of-range id, returns null.
     */
    public static Anchor restore(String prefix, Bundle b) {
        final int anchorID = b.getInt(prefix + ".AnchorID", -1);
        if ((anchorID >= 0) && (anchorID < all.length)) {
            return all[anchorID];
        }
        return null;
    }

    /**
     * Joins two Labels words with a space; Centre repeats the centre word. Every constant has a
     * case, so the trailing return is reached by none of them.
     */
    public CharSequence describe() {
        switch (this) {
            case TopCentre:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorTop)).append(" ").append(Labels.word(Labels.Word.AnchorCentre)).toString();
            case TopEdge:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorTop)).append(" ").append(Labels.word(Labels.Word.AnchorEdge)).toString();
            case TopLeft:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorTop)).append(" ").append(Labels.word(Labels.Word.AnchorLeft)).toString();
            case TopRight:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorTop)).append(" ").append(Labels.word(Labels.Word.AnchorRight)).toString();
            case BottomCentre:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorBottom)).append(" ").append(Labels.word(Labels.Word.AnchorCentre)).toString();
            case BottomEdge:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorBottom)).append(" ").append(Labels.word(Labels.Word.AnchorEdge)).toString();
            case BottomLeft:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorBottom)).append(" ").append(Labels.word(Labels.Word.AnchorLeft)).toString();
            case BottomRight:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorBottom)).append(" ").append(Labels.word(Labels.Word.AnchorRight)).toString();
            case LeftCentre:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorLeft)).append(" ").append(Labels.word(Labels.Word.AnchorCentre)).toString();
            case LeftEdge:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorLeft)).append(" ").append(Labels.word(Labels.Word.AnchorEdge)).toString();
            case RightCentre:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorRight)).append(" ").append(Labels.word(Labels.Word.AnchorCentre)).toString();
            case RightEdge:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorRight)).append(" ").append(Labels.word(Labels.Word.AnchorEdge)).toString();
            case CentreVEdge:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorCentre)).append(" ").append(Labels.word(Labels.Word.AnchorVEdge)).toString();
            case CentreHEdge:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorCentre)).append(" ").append(Labels.word(Labels.Word.AnchorHEdge)).toString();
            case Centre:
                return new StringBuilder().append(Labels.word(Labels.Word.AnchorCentre)).append(" ").append(Labels.word(Labels.Word.AnchorCentre)).toString();
        }
        return "!invalid!";
    }

    /**
     * Mirrors the eight outer grid points through the centre, for example TopLeft to BottomRight;
     * Centre and all six edge anchors return null, so callers must handle null.
     */
    public Anchor opposite() {
        switch (this) {
            case TopLeft:
                return BottomRight;
            case BottomLeft:
                return TopRight;
            case TopRight:
                return BottomLeft;
            case BottomRight:
                return TopLeft;
            case TopCentre:
                return BottomCentre;
            case BottomCentre:
                return TopCentre;
            case LeftCentre:
                return RightCentre;
            case RightCentre:
                return LeftCentre;
            default:
                return null;
        }
    }

    /**
     * Stores `index`, not the grid position, under the same key that restore reads.
     */
    public void save(String prefix, Bundle b) {
        b.putInt(prefix + ".AnchorID", index);
    }

    @Override
    public String toString() {
        return describe().toString();
    }

    /**
     * Position along one axis: MIN and MAX are the low and high ends, CENTRE is the middle, and
     * UNSPECIFIED means the anchor covers the whole axis.
     */
    public enum AnchorAlignment {
        UNSPECIFIED,
        CENTRE,
        MIN,
        MAX;

        /**
         * Gives the multiplier of the half-extent that Placement applies: with width 40, MAX gives
         * 1 × 20 = 20 and MIN gives -20; UNSPECIFIED yields NaN, which spreads through any
         * arithmetic.
         */
        public float toFactor() {
            switch (this) {
                case CENTRE:
                    return 0;
                case MAX:
                    return 1;
                case MIN:
                    return -1;
                default:
                    return Float.NaN;
            }
        }
    }

}
