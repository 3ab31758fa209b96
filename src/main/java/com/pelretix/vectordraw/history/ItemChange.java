/*
 * Records one drawable node as a history state that can take the node out of its parent and put it
 * back. apply removes the node, remembers its group and position, sets flag bit 1 and makes the
 * empty state current; undo reinserts the node there, clears the bit and makes this state current.
 * moveInto and moveFrom swap this node with another ItemChange's node in the same slot and pass
 * the flag between the two states. Every change of current state goes through
 * ChangeHistory.setCurrent, which notifies the listener.
 */
package com.pelretix.vectordraw.history;

import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableBase;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.PaintableText;
import com.pelretix.vectordraw.paintable.ShapeGroup;

public class ItemChange extends HistoryState {
    /**
     * Holds the group and position the node had when it was removed or replaced. These stay set
     * while the state is flagged, so undo or moveFrom reuses the same slot: a node taken from
     * index 2 goes back to index 2.
     */
    private ShapeGroup savedGroup = null;
    private int savedIndex;
    public final DrawableNode element;

    public ItemChange(ChangeHistory history, DrawableNode element) {
        super(history);
        this.element = element;
    }

    @Override
    public Object applyLock(boolean locked) {
        // Sets the node's locked flag and always returns null.
        this.element.setLocked(locked);
        return null;
    }

    @Override
    public void restoreLock(boolean locked, Object saved) {
        // Sets the node's locked flag to !locked; saved is not used.
        this.element.setLocked(!locked);
    }

    @Override
    public boolean apply() {
        // The parent is saved only while unflagged, so a repeated call keeps the saved group.
        this.savedGroup = isFlagged() ? this.savedGroup : this.element.getParent();
        // A set flag means the node is already out of its parent, so a second apply does nothing
        // and returns false.
        if (this.savedGroup != null && !isFlagged()) {
            this.savedIndex = this.element.getIndexInParent();
            if (this.savedGroup.removeChildAt(this.element, this.savedIndex)) {
                setFlagged(true);
                // After the removal, the empty state becomes current instead of this one.
                this.history.setCurrent(this.history.getEmptyState());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean undo() {
        // Only a flagged state can undo. If insertChild fails, the flag and saved slot stay, so a
        // later undo can try again.
        if (isFlagged() && this.savedGroup != null && this.savedGroup.insertChild(this.element, this.savedIndex)) {
            setFlagged(false);
            this.history.setCurrent(this);
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Kind getKind() {
        return Kind.Item;
    }

    @Override
    public boolean containsElement(DrawableNode element) {
        return element == this.element;
    }

    @Override
    public boolean isSameTarget(HistoryState value) {
        return value instanceof ItemChange && this.element == ((ItemChange) value).element;
    }

    @Override
    public boolean affects(Layer layer) {
        // Checks the node's current parent, not savedGroup, so for a removed node the answer
        // depends on what getParent returns at that moment.
        return layer.isOwnerOf(this.element.getParent());
    }

    @Override
    public boolean isValid() {
        return this.element.isLocked();
    }

    /**
     * Replace the current element in its parent with the element of the given state and
     * make the given state current.
     */
    public boolean moveInto(ItemChange value) {
        this.savedGroup = isFlagged() ? this.savedGroup : this.element.getParent();
        if (this.savedGroup != null && !isFlagged()) {
            this.savedIndex = this.element.getIndexInParent();
            if (this.savedGroup.replaceChildAt(this.element, this.savedIndex, value.getElement())) {
                setFlagged(true);
                // The incoming state is marked as in place and this one as removed, the reverse of
                // what moveFrom sets.
                value.setFlagged(false);
                value.activate();
                return true;
            }
        }
        return false;
    }

    /**
     * Restore a moved element to it's saved index.
     */
    public boolean moveFrom(ItemChange value) {
        // Puts this node back at savedIndex in place of the other state's node, but only while
        // this state is flagged.
        if (isFlagged() && this.savedGroup != null && this.savedGroup.replaceChildAt(value.getElement(), this.savedIndex, this.element)) {
            value.setFlagged(true);
            setFlagged(false);
            activate();
            return true;
        }
        return false;
    }


    public DrawableNode getElement() {
        return this.element;
    }

    public boolean isPath() {
        if(this.element instanceof ItemSingle) {
            return ((ItemSingle) this.element).getPaintable() instanceof PaintablePath;
        }
        return false;
    }

    public boolean isShape() {
        if(this.element instanceof ItemSingle) {
            return ((ItemSingle) this.element).getPaintable() instanceof PaintableShape;
        }
        return false;
    }

    public boolean isText() {
        if(this.element instanceof ItemSingle) {
            return ((ItemSingle) this.element).getPaintable() instanceof PaintableText;
        }
        return false;
    }

    /**
     * True only for a single item whose paintable is text that reports itself opaque; groups and
     * other paintables give false.
     */
    public boolean isOpaqueText() {
        if(this.element instanceof ItemSingle) {
            final PaintableBase node = ((ItemSingle) this.element).getPaintable();
            if(node instanceof PaintableText) {
                return ((PaintableText) node).getText().isOpaque();
            }
        }
        return false;
    }

    public boolean isGroup() {
        return this.element instanceof ShapeGroup;
    }
}
