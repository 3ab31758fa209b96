/*
 * Chooses the reference box that an alignment is measured against. It can be the first or last
 * child, the child of largest or smallest area, the combined box of all children, or the bounds
 * passed in. select returns null when no child qualifies for Largest or Smallest, which makes
 * Aligner.align return false.
 */
package com.pelretix.vectordraw.anchor2;

import com.pelretix.vectordraw.bounds.BoundsTracker;
import com.pelretix.vectordraw.bounds.Extent;

public enum Scope {
    Page(0),
    Group(1),
    Background(2),
    Foreground(3),
    Smallest(4),
    Largest(5);

    Scope(int id) {}

    /**
     * Width times height; a box from 0 to 4 in X and 0 to 3 in Y gives 12.
     */
    public static double area(Extent extent) {
        double width = extent.getMaxX() - extent.getMinX();
        double height = extent.getMaxY() - extent.getMinY();
        return width * height;
    }

    Extent select(Extent[] children, Extent bounds) {
        switch (this) {
            case Background:
                return children[0];
            case Foreground:
                return children[children.length - 1];
            case Largest: {
                // Starting at 0 with a strict comparison means only positive areas can win and
                // ties keep the earliest child; with no positive area the result is null.
                double best = 0;
                int target = -1;
                for (int i = 0; i < children.length; i++) {
                    double area = area(children[i]);
                    if (area > best) {
                        best = area;
                        target = i;
                    }
                }
                return target >= 0 ? children[target] : null;
            }
            case Smallest: {
                // Starting at MAX_VALUE with a strict comparison keeps the earliest child on ties.
                double best = Double.MAX_VALUE;
                int target = -1;
                for (int i = 0; i < children.length; i++) {
                    double area = area(children[i]);
                    if (area < best) {
                        best = area;
                        target = i;
                    }
                }
                return target >= 0 ? children[target] : null;
            }
            case Group: {
                // A fresh BoundsTracker is fed each child, so the result is a new object, not one
                // of the children.
                BoundsTracker result = new BoundsTracker();
                for (Extent child : children) {
                    result.include(child);
                }
                return result;
            }
            // Page and any other constant fall through to the bounds argument.
            case Page:
            default:
                break;
        }
        return bounds;
    }
}
