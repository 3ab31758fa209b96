/*
 * Moves drawable items so that a chosen point on them lands on a chosen point of a reference box.
 * The scope picks the reference box from the items or from the page bounds, and the anchor names
 * the point on that box. The pivot names the point that is moved there: on each item, or in
 * relative mode on the box around all items. Setters return this so calls can be chained before
 * align.
 */
package com.pelretix.vectordraw.anchor2;

import static com.pelretix.vectordraw.anchor2.Axis.X;
import static com.pelretix.vectordraw.anchor2.Axis.Y;

import com.pelretix.vectordraw.bounds.Extent;
import com.pelretix.vectordraw.bounds.PointSink;

public class Aligner {


    /**
     * Group by default, so items are aligned against the combined box of all of them.
     */
    private Scope scope = Scope.Group;
    private Anchor anchor;
    private Anchor pivot;
    /**
     * When true, all items move together by one shift instead of each being aligned on its own.
     */
    private boolean relative = false;

    public Aligner() {
        anchor = Alignment.Left.createAnchor();
        pivot = Alignment.Left.createAnchor();
    }

    public Aligner setAnchor(Alignment value) {
        anchor = value.createAnchor();
        return this;
    }


    /**
     * Returns false without moving anything when the scope yields no box; otherwise returns true
     * only if at least one item got a non-zero shift.
     */
    public <I extends PointSink & Extent> boolean align(I[] items, Extent bounds) {


        Extent target = scope.select(items, bounds);
        if (target == null) {
            return false;
        }
        double vx = anchor.getRule(X).resolve(target);
        double vy = anchor.getRule(Y).resolve(target);

        int changed = 0;


        if (relative) {
            Extent self = Scope.Group.select(items, bounds);
            // The pivot is measured on the group box, and every item gets the same shift, which
            // keeps their layout.
            double dx = vx - pivot.getRule(X).resolve(self);
            double dy = vy - pivot.getRule(Y).resolve(self);
            // An Unspecified rule resolves to NaN, so that axis gets no shift.
            if (Double.isNaN(dx)) dx = 0;
            if (Double.isNaN(dy)) dy = 0;
            if (dx != 0 || dy != 0) {
                for (I item : items) {
                    item.accept(dx, dy);
                    changed += 1;
                }
            }
        } else {

            for (I item : items) {
                // Example: anchor Left on a target with min X 10 and pivot Left on an item with
                // min X 4 gives dx 6, so the item's left edge moves to 10.
                double dx = vx - pivot.getRule(X).resolve(item);
                double dy = vy - pivot.getRule(Y).resolve(item);
                if (Double.isNaN(dx)) dx = 0;
                if (Double.isNaN(dy)) dy = 0;
                if (dx != 0 || dy != 0) {
                    item.accept(dx, dy);
                    changed += 1;
                }
            }
        }


        return changed > 0;
    }

    public Aligner setRelative(boolean value) {
        this.relative = value;
        return this;
    }


    public Aligner setPivot(Alignment value) {
        pivot = value.createAnchor();
        return this;
    }

    public Aligner setScope(Scope value) {
        scope = value;
        return this;
    }
}
