/*
 * Describes a rectangle by an origin point, which xAt and yAt treat as the centre because CENTRE
 * adds a zero offset, and by a Size. Anchor positions come from half-extent offsets added to that
 * origin. save and restore keep both parts under the ".CP" and ".D" sub-prefixes, and restore
 * returns null if either part is missing.
 */
package com.pelretix.vectordraw.anchor;

import android.os.Bundle;

public final class Placement {
    private final Point origin;
    private final Size size;

    public Placement(Size size) {
        this.origin = new Point();
        this.size = size;
    }

    public Placement(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }

    /**
     * Both the point and the size must be present; a partially saved placement restores as null
     * rather than with a default.
     */
    public static Placement restore(String prefix, Bundle savedState) {
        final Point centrePoint = Point.restore(prefix + ".CP", savedState);
        final Size dimensions = Size.restore(prefix + ".D", savedState);
        if ((centrePoint != null) && (dimensions != null)) {
            return new Placement(centrePoint, dimensions);
        }
        return null;
    }

    private Offset anchorOffset(Anchor a) {
        return new Offset(
                horizontalOffset(a.horizontal),
                verticalOffset(a.vertical));
    }

    public Size getSize() {
        return size;
    }

    public float getHeight() {
        return getSize().second;
    }

    /**
     * The Location shares this placement's origin object instead of copying it.
     */
    public Location locate(Anchor a) {
        return new Location(origin, anchorOffset(a));
    }

    /**
     * Gives the offset from the centre along x: for width 40, MIN gives -20, MAX gives 20 and
     * CENTRE gives 0; UNSPECIFIED gives NaN, so callers must check for edge anchors first, as
     * AnchorRenderer does.
     */
    float horizontalOffset(Anchor.AnchorAlignment ha) {
        switch (ha) {
            case CENTRE:
                return 0;
            case MIN:
                return -(getSize().first / 2);
            case MAX:
                return getSize().first / 2;
            default:
                return Float.NaN;
        }
    }

    float verticalOffset(Anchor.AnchorAlignment va) {
        switch (va) {
            case CENTRE:
                return 0;
            case MIN:
                return -(getSize().second / 2);
            case MAX:
                return getSize().second / 2;
            default:
                return Float.NaN;
        }
    }

    public float getWidth() {
        return getSize().first;
    }

    /**
     * Converts to an absolute x coordinate: with origin x = 100 and width 40, MAX gives 120 and
     * MIN gives 80.
     */
    public float xAt(Anchor.AnchorAlignment a) {
        return origin.first + horizontalOffset(a);
    }

    public float yAt(Anchor.AnchorAlignment a) {
        return origin.second + verticalOffset(a);
    }

    public void save(String prefix, Bundle b) {
        origin.save(prefix + ".CP", b);
        size.save(prefix + ".D", b);
    }
}
