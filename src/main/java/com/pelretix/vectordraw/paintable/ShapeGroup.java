/*
 * ShapeGroup is a composite drawing node that owns an ordered list of child nodes, either single
 * items or nested groups, and keeps a parent link from each attached child back to it. Drawing,
 * fill and cache updates, moves, rotations and resizes are forwarded to the children in list
 * order. fitBoundsToChildren sets the group's placement from the children's rotated rectangles.
 * updateGeometry and recomputeBounds rebuild the axis-aligned bounds from the children. The dirty
 * flag climbs to the root through markDirty and markAndExpandBounds. collectTransforms and
 * applyTransforms walk the tree in the same pre-order, so a list captured by one can be replayed
 * by the other.
 */
package com.pelretix.vectordraw.paintable;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.NoFill;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokeConstants;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.ListOps;

import java.util.ArrayList;

/**
 * Group node whose placement holds the group's own centre, size, rotation and flip. Its fill,
 * stroke and effect setters do nothing, and its fill and stroke getters report what the children
 * share.
 */
public class ShapeGroup extends DrawableNode {

    /**
     * Set by markDirty and markAndExpandBounds and cleared by updateGeometry and recomputeBounds;
     * refreshIfDirty reads it to decide whether to rebuild.
     */
    private boolean dirty = false;
    /**
     * When false, fitBoundsToChildren leaves the placement untouched and recomputeBounds builds
     * bounds from the children alone.
     */
    private boolean autoBounds = true;

    /**
     * Iteration order here drives drawing, the visitor and the transform lists, so reordering
     * children changes all of them.
     */
    protected ArrayList<DrawableNode> children;

    /**
     * Starts with a zero placement and a locked aspect ratio, so setPlacement scales both axes by
     * the width ratio.
     */
    public ShapeGroup() {
        super(0, 0, 0, 0, 0);
        placement.setLockAspectRatio(true);
        children = new ArrayList<DrawableNode>();
    }

    /**
     * Same as the default constructor; capacity only presizes the list.
     */
    public ShapeGroup(int capacity) {
        super(0, 0, 0, 0, 0);
        placement.setLockAspectRatio(true);
        children = new ArrayList<DrawableNode>(capacity);
    }

    /**
     * Deep copy: each ItemSingle or ShapeGroup child is copied recursively and re-parented to the
     * new group, and other child kinds are skipped. autoBounds is not copied, so the copy starts
     * with it on.
     */
    public ShapeGroup(ShapeGroup other) {
        super(other);
        dirty = other.dirty;
        children = new ArrayList<DrawableNode>(other.getChildCount());
        DrawableNode copy;
        for (DrawableNode src : other.children) {
            copy = null;
            if (src instanceof ItemSingle) {
                copy = new ItemSingle((ItemSingle) src);
            } else if (src instanceof ShapeGroup) {
                copy = new ShapeGroup((ShapeGroup) src);
            }
            if (copy != null) {
                copy.setParent(this);
                children.add(copy);
            }
        }
    }

    /**
     * Appends and sets the parent link without checking an existing parent or updating bounds;
     * null is refused with false.
     */
    public boolean addChild(DrawableNode child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
            return true;
        }
        return false;
    }

    public boolean getAutoBounds() {
        return autoBounds;
    }

    /**
     * Appends without setting the parent link or touching bounds, so the child cannot find this
     * group through getParent.
     */
    public void appendChild(DrawableNode child) {
        children.add(child);
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Flags this group and every ancestor up to the root.
     */
    public void markDirty() {
        dirty = true;
        if (parent != null) {
            parent.markDirty();
        }
    }

    @Override
    public void draw(ShapeDrawer s) {
        App.check(s != null);
        for (DrawableNode child : children) {
            child.draw(s);
        }
    }

    /**
     * For each child, counts how many list entries are the same reference. For children [p, q] and
     * list [q, p], p and q each match once, and the total of 2 equals the length.
     */
    private static boolean sameElements(ArrayList<DrawableNode> children, DrawableNode[] list) {
        if (children == null || list == null || children.size() != list.length) {
            return false;
        }
        int match = 0;
        DrawableNode item;
        for (int i = 0; i < list.length; i++) {
            item = children.get(i);
            for (int j = 0; j < list.length; j++) {
                if (item == list[j]) {
                    match += 1;
                }
            }
        }
        return match == list.length;
    }

    /**
     * Reorders children to match list when the lengths agree. Parent links and bounds are not
     * changed, so list must hold the same nodes.
     */
    public boolean replaceChildren(DrawableNode[] list) {
        if (list != null && list.length == children.size()) {
            App.check(sameElements(children, list));
            children.clear();
            for (int i = 0; i < list.length; i++) {
                children.add(list[i]);
            }
            return true;
        }
        return false;
    }

    @Override
    public void drawContent(ShapeDrawer s, Viewport v) {
        App.check(s != null && v != null);
        // Skips the whole subtree when the group's bounds miss the viewport, so correct culling
        // depends on the bounds being current.
        if (!getBounds().intersects(v.getBounds())) {
            return;
        }
        for (DrawableNode child : children) {
            child.drawContent(s, v);
        }
    }

    /**
     * The child must already belong to this group; the position change is done by ListOps.
     */
    public void moveChildToBack(DrawableNode child) {
        App.check(child.getParent() == this);
        ListOps.moveToEnd(children, child);
    }

    @Override
    public void drawStyled(ShapeDrawer s, Viewport v, FillPainter f, StrokePainter t) {
        App.check(s != null && v != null);
        if (!getBounds().intersects(v.getBounds())) {
            return;
        }
        for (DrawableNode child : children) {
            child.drawStyled(s, v, f, t);
        }
    }

    public void moveChildUp(DrawableNode child) {
        App.check(child.getParent() == this);
        ListOps.moveUp(children, child);
    }

    @Override
    public void reapplyFill() {
        for (DrawableNode child : children) {
            child.reapplyFill();
        }
    }

    public void moveChildDown(DrawableNode child) {
        App.check(child.getParent() == this);
        ListOps.moveDown(children, child);
    }

    /**
     * Forwards the cache entry and handle to every descendant; the group keeps no picture state
     * itself.
     */
    @Override
    public void applyChange(CacheEntry map, int handle) {
        for (DrawableNode child : children) {
            child.applyChange(map, handle);
        }
    }

    public void moveChildTo(DrawableNode child, int newIndex) {
        App.check(child.getParent() == this);
        ListOps.moveTo(children, child, newIndex);
    }

    public void moveChildToFront(DrawableNode child) {
        App.check(child.getParent() == this);
        ListOps.moveToFront(children, child);
    }

    /**
     * The parent link is cleared before removal; the bounds shrink only if the child was in the
     * list.
     */
    public boolean removeChild(DrawableNode child) {
        App.check(child.getParent() == this);
        child.setParent(null);
        if (children.remove(child)) {
            updateGeometry();
        }
        return false;
    }

    /**
     * Acts only when the entry at index is this exact child, otherwise returns false with nothing
     * changed. An index outside the list throws from ArrayList.get.
     */
    public boolean removeChildAt(DrawableNode child, int index) {
        App.check(child.getParent() == this);
        if (children.get(index) == child) {
            child.setParent(null);
            if (children.remove(index) == child) {
                updateGeometry();
            }
            return true;
        }
        return false;
    }

    /**
     * Consumes entries in pre-order from position: first this group's own entry, then each item or
     * nested group in turn. It returns the next unused index. For group G holding item a and group
     * H with item b, it reads G, a, H and b at 0 to 3 and returns 4.
     */
    public int applyTransforms(ArrayList<ItemPlacement> placeList, int position) {
        // setPlacement also moves, rotates and scales the children; each item's own entry then
        // overwrites that derived placement.
        setPlacement(placeList.get(position));
        ++position;
        for (DrawableNode child : children) {
            if (child instanceof ShapeGroup) {
                position = ((ShapeGroup) child).applyTransforms(placeList, position);
            } else if (child instanceof ItemSingle) {
                child.setPlacement(placeList.get(position));
                ++position;
            }
        }
        return position;
    }

    public void copyPlacementFrom(ShapeGroup s) {
        // Copies s's placement into this group.
        s.copyPlacementTo(placement);
    }

    /**
     * Passes the six values to every child unchanged, then refits the group's placement around the
     * transformed children.
     */
    @Override
    public void applyMatrix(double sx, double sy, double shy, double r, double tx, double ty) {
        for (DrawableNode child : children) {
            child.applyMatrix(sx, sy, shy, r, tx, ty);
        }
        fitBoundsToChildren();
    }

    /**
     * Turning it on refits at once; turning it off keeps the current placement as it stands.
     */
    public void setAutoBounds(boolean e) {
        if (autoBounds != e) {
            autoBounds = e;
            if (e) {
                fitBoundsToChildren();
            }
        }
    }

    @Override
    public boolean tryRemoveFromParent() {
        if (parent != null) {
            return parent.removeChild(this);
        }
        return false;
    }

    /**
     * True when every non-group child's rotation differs from this group's rotation by a whole
     * multiple of 90 degrees; nested groups are checked against their own rotation. With the group
     * at 30, a child at 120 passes (diff 90), while 75 (diff 45) or 30.5 (diff 0.5) fails. An
     * empty group returns true.
     */
    public boolean isRightAngled() {
        float centralRotate = getRotation();
        float diff;
        for (DrawableNode child : children) {
            if (child instanceof ShapeGroup) {
                if (!((ShapeGroup) child).isRightAngled()) {
                    return false;
                }
            } else {
                diff = Math.abs(centralRotate - child.getRotation());
                // The first test rejects fractional differences before the integer modulo is
                // taken.
                if (diff != (int) diff || ((int) diff % 90) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * dest must be free and source must sit at position. The links are swapped and bounds
     * recomputed only in that case, otherwise false is returned with nothing changed.
     */
    public boolean replaceChildAt(DrawableNode source, int position, DrawableNode dest) {
        App.check(source.getParent() == this);
        App.check(dest.getParent() == null);
        if (children.get(position) == source) {
            source.setParent(null);
            dest.setParent(this);
            if (children.set(position, dest) == source) {
                updateGeometry();
            }
            return true;
        }
        return false;
    }

    /**
     * The group's placement and every child turn about the same point, so they stay aligned.
     */
    @Override
    public void rotateAbout(float x, float y, float angle) {
        placement.rotateAbout(x, y, angle);
        for (DrawableNode child : children) {
            child.rotateAbout(x, y, angle);
        }
    }

    /**
     * Finds the smallest box in the group's rotated frame that holds each child's rotated
     * rectangle, then stores its centre and full size in the placement. A stroked ItemSingle is
     * widened by half its stroke width. With no children the placement becomes zero-sized at (0,
     * 0).
     */
    public void fitBoundsToChildren() {
        if (!autoBounds) {
            return;
        }
        // B, C, A and D form the group rotation used to project child corners into the group frame
        // and map offsets back out.
        double groupRotate = (float) Math.toRadians(getRotation());

        float B = (float) -Math.sin(groupRotate);
        float C = (float) Math.cos(groupRotate);
        float A = -B;
        float D = C;
        float tx;
        float ty;
        float minX;
        float maxX;
        float minY;
        float maxY;
        float E;
        float F;
        float rEx;
        float rEy;
        float areaW = 0;
        float areaH = 0;
        float areaCX = 0;
        float areaCY = 0;
        float childLeft;
        float childTop;
        float childW;
        float childH;
        double rotate;
        float cosR;
        float sinR;
        float a, b, c, d;
        float pointX;
        float pointY;
        boolean first = true;
        for (DrawableNode child : children) {
            // tx and ty start as the child's half width and height and are reused further down as
            // scratch values.
            tx = child.getWidth() * 0.5f;
            ty = child.getHeight() * 0.5f;
            if (child instanceof ItemSingle && ((ItemSingle) child).stroke.getStroke() != null) {
                float halfSW = ((ItemSingle) child).stroke.getStroke().getStrokeWidth() * 0.5f;
                tx += halfSW;
                ty += halfSW;
            }
            // cosR holds minus the sine and sinR holds the cosine; a, b, c and d form the child's
            // rotation applied to its corner offsets.
            rotate = (float) Math.toRadians(child.getRotation());
            cosR = (float) -Math.sin(rotate);
            sinR = (float) Math.cos(rotate);
            a = sinR;
            b = cosR;
            c = -cosR;
            d = sinR;

            // half extents of the rotated child along the group's axes

            //WH
            pointX = a * -tx + b * ty;
            pointY = c * -tx + d * ty;
            // Each corner is rotated by the child's angle and projected onto the group axes, and
            // the largest projection over the four corners gives the half extents. A 40×10 child
            // rotated 90 degrees in an unrotated group gives half extents of 5 and 20.
            childW = C * pointX + A * pointY;
            childH = B * pointX + D * pointY;

            //0W
            pointX = a * tx + b * ty;
            pointY = c * tx + d * ty;
            childW = Math.max(childW, C * pointX + A * pointY);
            childH = Math.max(childH, B * pointX + D * pointY);

            //00
            pointX = a * tx + b * -ty;
            pointY = c * tx + d * -ty;
            childW = Math.max(childW, C * pointX + A * pointY);
            childH = Math.max(childH, B * pointX + D * pointY);

            //W0
            pointX = a * -tx + b * -ty;
            pointY = c * -tx + d * -ty;
            childW = Math.max(childW, C * pointX + A * pointY);
            childH = Math.max(childH, B * pointX + D * pointY);

            // The child's x and y are used as its centre, matching how the group's own placement x
            // and y are treated.
            childLeft = child.getX();
            childTop = child.getY();

            // Merges the child into the running box. (E, F) is the child centre's offset from the
            // box centre in the group frame, and each axis takes the union of the two intervals.
            // Box half-width 10 at 0 plus a child at E = 15 with half 5 gives min -10, max 20, new
            // half 15, and the centre shifts by 5.
            if (!first) {
                rEx = childLeft - areaCX;
                rEy = childTop - areaCY;

                E = rEx * C + rEy * A;
                F = rEx * B + rEy * D;

                minX = Math.min(-areaW, E - childW);
                maxX = Math.max(areaW, E + childW);
                areaW = (maxX - minX) * 0.5f;
                tx = minX + areaW;

                minY = Math.min(-areaH, F - childH);
                maxY = Math.max(areaH, F + childH);
                areaH = (maxY - minY) * 0.5f;
                ty = minY + areaH;

                // The centre shift tx, ty is rotated back from the group frame to canvas
                // coordinates.
                areaCX = areaCX + C * tx + B * ty;
                areaCY = areaCY + A * tx + D * ty;
            } else {
                // The first child seeds the box directly, since there is nothing to merge with
                // yet.
                areaW = childW;
                areaH = childH;
                areaCY = childTop;
                areaCX = childLeft;
                first = false;
            }
        }
        // areaW and areaH are half extents, so the stored size is doubled.
        placement.setX(areaCX);
        placement.setWidth(areaW * 2f);
        placement.setY(areaCY);
        placement.setHeight(areaH * 2f);
        // The axis bounds are then rebuilt from the children's bounds, not from the new placement.
        updateGeometry();
    }

    @Override
    public void resizeRotated(float a, float b, float c, float d, float tx, float ty, float scaleX, float scaleY) {
        placement.resizeRotated(a, b, c, d, tx, ty, scaleX, scaleY);
        for (DrawableNode child : children) {
            child.resizeRotated(a, b, c, d, tx, ty, scaleX, scaleY);
        }
    }


    /**
     * Grows this group's bounds and every ancestor's bounds by union and never shrinks them; dirty
     * is not set.
     */
    public void expandBounds(Bounds bounds) {
        this.bounds.union(bounds);
        if (parent != null) {
            parent.expandBounds(bounds);
        }
    }

    /**
     * Like expandBounds, but also flags each level dirty so refreshIfDirty later rebuilds exact
     * bounds.
     */
    public void markAndExpandBounds(Bounds bounds) {
        dirty = true;
        this.bounds.union(bounds);
        if (parent != null) {
            parent.markAndExpandBounds(bounds);
        }
    }

    /**
     * Applies only the difference between src and the current placement: translation, then
     * rotation about the new centre, then scaling along the group axes, then flips. Each step is
     * skipped when its change is zero. Moving a group of width 100 to a src width of 150 scales
     * children by 1.5.
     */
    @Override
    public void setPlacement(ItemPlacement src) {
        float delX = src.getX() - placement.getX();
        float delY = src.getY() - placement.getY();

        if (!(delX == 0 && delY == 0)) {
            placement.copyPositionScaled(src);
            for (DrawableNode child : children) {
                child.moveBy(delX, delY);
            }
        }
        float delRot = src.getRotation() - placement.getRotation();
        if (delRot != 0) {
            placement.copyRotation(src);
            for (DrawableNode child : children) {
                // Uses the already translated centre, so the rotation pivots on where the group
                // now sits.
                child.rotateAbout(placement.getX(), placement.getY(), delRot);
            }
        }
        float scaleX = src.getWidth() / placement.getWidth();
        float scaleY = src.getHeight() / placement.getHeight();
        // With a locked aspect ratio the width ratio drives both axes.
        if (src.isLockAspectRatio()) {
            scaleY = scaleX;
        }
        if (!(scaleX == 1 && scaleY == 1)) {
            // cosR holds minus the sine and sinR holds the cosine of the group rotation, which has
            // already been updated by the step above.
            double rotate = (float) Math.toRadians(getRotation());
            float cosR = (float) -Math.sin(rotate);
            float sinR = (float) Math.cos(rotate);
            placement.copySizeScaled(src);
            for (DrawableNode child : children) {
                child.resizeRotated(placement.getX(), placement.getY(), cosR, sinR, sinR, -cosR, scaleX, scaleY);
            }
        }
        placement.setLockAspectRatio(src.isLockAspectRatio());
        // Bounds are rebuilt and pushed to ancestors before the flip, and applyMatrix refits again
        // if a flip follows.
        recomputeBounds();
        // An axis is flipped only where src and the current flip disagree on that axis's scale.
        if (src.getFlip() != placement.getFlip()) {
            if (src.getFlip().getScaleX() != placement.getFlip().getScaleX()) {
                shearX();
            }
            if (src.getFlip().getScaleY() != placement.getFlip().getScaleY()) {
                shearY();
            }
            placement.setFlip(src.getFlip());
        }
    }

    /**
     * Nested dirty groups are rebuilt first, so the union below uses fresh child bounds; a clean
     * group skips its whole subtree.
     */
    public void refreshIfDirty() {
        if (dirty) {
            for (DrawableNode child : children) {
                if (child instanceof ShapeGroup) {
                    ((ShapeGroup) child).refreshIfDirty();
                }
            }
            updateGeometry();
        }
    }

    @Override
    public void setEffect(Effect e) {

    }

    /**
     * Works bottom-up, so each group refits around nested groups whose placements are already
     * current.
     */
    public void recomputeAllBounds() {
        for (DrawableNode child : children) {
            if (child instanceof ShapeGroup) {
                ((ShapeGroup) child).recomputeAllBounds();
            }
        }
        fitBoundsToChildren();
    }

    @Override
    public void setFill(Fill f) {

    }

    /**
     * Pre-order: the group is visited first, then each ItemSingle, and nested groups recurse;
     * other child kinds are not visited.
     */
    public void visitAll(ItemVisitor v) {
        v.visit(this);
        for (DrawableNode child : children) {
            if (child instanceof ShapeGroup) {
                ((ShapeGroup) child).visitAll(v);
            } else if (child instanceof ItemSingle) {
                v.visit(child);
            }
        }
    }

    /**
     * Forwards the pair of cache entries to every descendant unchanged.
     */
    @Override
    public void revertFillIf(CacheEntry oldCopy, CacheEntry newEntry) {
        for (DrawableNode child : children) {
            child.revertFillIf(oldCopy, newEntry);
        }
    }

    /**
     * The copy has no offset when isAdd is false and overlays the original.
     */
    @Override
    public DrawableNode duplicate(boolean isAdd) {
        ShapeGroup dup = new ShapeGroup(this);
        if (isAdd) {
            // An offset copy, shifted by one sixth of the width and height.
            dup.moveBy(getWidth() / 6f, getHeight() / 6f);
            // Bounds are rebuilt from the moved children.
            dup.updateGeometry();
        }
        return dup;
    }

    /**
     * Group bounds are only derived from the children, so outside values are ignored.
     */
    @Override
    public void setBounds(float minX, float minY, float maxX, float maxY) {

    }

    @Override
    public void setStroke(Stroke s) {

    }

    @Override
    public void moveBy(float dx, float dy) {
        placement.translate(dx, dy);
        for (DrawableNode child : children) {
            child.moveBy(dx, dy);
        }
    }

    /**
     * Unions the children's stored bounds without refreshing them first; an empty group keeps the
     * reset bounds.
     */
    @Override
    public void updateGeometry() {
        bounds.reset();
        for (DrawableNode child : children) {
            bounds.union(child.getBounds());
        }
        dirty = false;
    }

    /**
     * Returns null when empty and the shared fill when Equality.objectsEqual matches every child;
     * a mix yields NoFill.NONE. For example, two red children give red, while red and blue give
     * NONE.
     */
    @Override
    public Fill getFillPaint() {
        if (children.size() == 0) {
            return null;
        }
        int i, size;
        Fill fill = children.get(0).getFillPaint();
        for (i = 1, size = children.size(); i < size; ++i) {
            if (!Equality.objectsEqual(fill, children.get(i).getFillPaint())) {
                return NoFill.NONE;
            }
        }
        return fill;
    }

    /**
     * Same rule as getFillPaint: null when empty, the shared stroke when all match,
     * StrokeConstants.EMPTY when mixed.
     */
    @Override
    public Stroke getStroke() {
        if (children.size() == 0) {
            return null;
        }
        int i, size;
        Stroke stroke = children.get(0).getStroke();
        for (i = 1, size = children.size(); i < size; ++i) {
            if (!Equality.objectsEqual(stroke, children.get(i).getStroke())) {
                return StrokeConstants.EMPTY;
            }
        }
        return stroke;
    }

    /**
     * With autoBounds, starts from the placement rectangle built around the origin, rotated there
     * and then shifted to the centre. Unrotated 100×50 at (200, 100) gives left 150, right 250,
     * top 75 and bottom 125. Each child's bounds are then refreshed and unioned in.
     */
    public void recomputeBounds() {
        bounds.reset();
        if (getAutoBounds()) {
            float halfW = placement.getWidth() * 0.5f;
            float halfH = placement.getHeight() * 0.5f;
            bounds.left = -halfW;
            bounds.right = +halfW;
            bounds.top = -halfH;
            bounds.bottom = +halfH;
            bounds.rotate(placement.getRotation());
            bounds.left += placement.getX();
            bounds.right += placement.getX();
            bounds.top += placement.getY();
            bounds.bottom += placement.getY();
        }

        for (DrawableNode child : children) {
            if (child instanceof ShapeGroup) {
                ((ShapeGroup) child).recomputeBounds();
            } else if (child instanceof ItemSingle) {
                ((ItemSingle) child).updateGeometry();
            }
            bounds.union(child.bounds);
        }
        dirty = false;
        // The result is pushed upward and ancestors are flagged dirty so they can later rebuild
        // exactly.
        if (parent != null) {
            parent.markAndExpandBounds(bounds);
        }
    }

    @Override
    public Effect getEffect() {
        return null;
    }

    @Override
    public Fill getFillInternal() {

        return null;
    }

    /**
     * The child must be unattached. Ancestor bounds grow before the child is added, then the
     * placement is refit around all children.
     */
    public boolean attachChild(DrawableNode child) {
        if (child != null) {
            App.check(child.getParent() == null);
            child.setParent(this);
            expandBounds(child.getBounds());
            children.add(child);
            fitBoundsToChildren();
            return true;
        }
        return false;
    }

    /**
     * Accepts an index from 0 to size, where size appends; any other index returns false with
     * nothing changed. The placement is not refit.
     */
    public boolean insertChild(DrawableNode child, int index) {
        if (index >= 0 && index <= children.size()) {
            App.check(child.getParent() == null);
            child.setParent(this);
            children.add(index, child);
            expandBounds(child.getBounds());
            return true;
        }
        return false;
    }

    /**
     * Adds the child and grows bounds without setting the parent link.
     */
    public boolean appendChildNoParent(DrawableNode child) {
        if (child != null) {
            expandBounds(child.getBounds());
            children.add(child);
        }
        return false;
    }

    /**
     * For groups, this returns the placement's height. fitBoundsToChildren and duplicate rely on that.
     */
    @Override
    public float getHeight() {
        return placement.getHeight();
    }

    /**
     * Like attachChild but leaves the placement as it is, so the group frame does not move.
     */
    public boolean attachChildKeepBounds(DrawableNode child) {
        if (child != null) {
            App.check(child.getParent() == null);
            child.setParent(this);
            expandBounds(child.getBounds());  //need to add child bounds
            children.add(child);
            return true;
        }
        return false;
    }

    /**
     * The removed children keep their parent links; bounds are reset because the list is now
     * empty.
     */
    public void clearAll() {
        children.clear();
        updateGeometry();
    }

    /**
     * Snapshots placements in the pre-order that applyTransforms replays. Each entry is a fresh
     * ItemPlacement, so later edits to the nodes do not change the list.
     */
    public int collectTransforms(ArrayList<ItemPlacement> placeList, int position) {
        ItemPlacement place = new ItemPlacement();
        copyPlacementTo(place);
        placeList.add(place);
        ++position;
        for (DrawableNode child : children) {
            if (child instanceof ShapeGroup) {
                position = ((ShapeGroup) child).collectTransforms(placeList, position);
            } else if (child instanceof ItemSingle) {
                place = new ItemPlacement();
                child.copyPlacementTo(place);
                placeList.add(place);
                ++position;
            }
        }
        return position;
    }

    /**
     * The group centre and fixed values are passed to applyMatrix, which transforms the children
     * and refits.
     */
    public void swapAxes() {
        applyMatrix(placement.getX(), placement.getY(), 0, 1, 1, 0);
    }

    public void flipVertical() {
        applyMatrix(placement.getX(), placement.getY(), 1, 0, 0, -1);
    }

    /**
     * Derived from the group rotation: cosR holds minus the sine and sinR holds the cosine.
     * setPlacement calls this when the horizontal flip changes.
     */
    public void shearX() {
        double sx = placement.getX();
        double sy = placement.getY();
        double angle = Math.toRadians(placement.getRotation());
        double cosR = -Math.sin(angle);
        double sinR = Math.cos(angle);
        applyMatrix(sx, sy, cosR, sinR, sinR, -cosR);
    }

    /**
     * Here cosR and sinR hold the plain cosine and sine of the group rotation; setPlacement calls
     * this when the vertical flip changes.
     */
    public void shearY() {
        double sx = placement.getX();
        double sy = placement.getY();
        double angle = Math.toRadians(placement.getRotation());
        double cosR = Math.cos(angle);
        double sinR = Math.sin(angle);
        applyMatrix(sx, sy, cosR, sinR, sinR, -cosR);
    }

    public DrawableNode getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public int indexOfChild(DrawableNode child) {
        return children.indexOf(child);
    }

    @Override
    public Stroke getStrokeInternal() {
        return null;
    }

    /**
     * Returns -1 for an empty group.
     */
    public int getLastIndex() {
        return children.size() - 1;
    }

    /**
     * Returns null, not an empty list, when no child qualifies. getUnlockedChildren does the same.
     */
    public ArrayList<DrawableNode> getLockedChildren() {
        // Stays null until the first locked child is found, then keeps list order.
        ArrayList<DrawableNode> out = null;
        for (DrawableNode child : children) {
            if (!child.isLocked()) {
                continue;
            }
            if (out == null) {
                out = new ArrayList<DrawableNode>();
            }
            out.add(child);
        }
        return out;
    }

    @Override
    public float getWidth() {
        return placement.getWidth();
    }

    /**
     * Can only return root group, which has no parent.
     */
    public ShapeGroup getRoot() {
        // Follows parent links upward until a group without a parent is reached.
        if (parent != null) {
            return parent.getRoot();
        }
        return this;
    }

    public ArrayList<DrawableNode> getUnlockedChildren() {
        ArrayList<DrawableNode> out = null;
        for (DrawableNode child : children) {
            if (child.isLocked()) {
                continue;
            }
            if (out == null) {
                out = new ArrayList<DrawableNode>();
            }
            out.add(child);
        }
        return out;
    }

    /**
     * Depth-first search for an ItemSingle whose internal fill is a PictureFill holding this exact
     * cache entry by reference; it stops at the first match.
     */
    public boolean containsLayer(CacheEntry mapItem) {
        for (DrawableNode child : children) {
            if (child instanceof ShapeGroup) {
                if (((ShapeGroup) child).containsLayer(mapItem)) {
                    return true;
                }
            } else if (child instanceof ItemSingle) {
                if (child.getFillInternal() instanceof PictureFill) {
                    if (((PictureFill) child.getFillInternal()).getBitmap() == mapItem) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Callback used by visitAll, called once for each group and item it reaches.
     */
    public static interface ItemVisitor {
        public void visit(DrawableNode item);
    }
}
