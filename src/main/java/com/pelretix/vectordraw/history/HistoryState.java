package com.pelretix.vectordraw.history;

import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.paintable.DrawableNode;

/**
 * Represents a single state in the change history.
 */
public class HistoryState {
    protected ChangeHistory history;
    /**
     * Bit 1 is the flagged bit used by subclasses; other bits are kept by setFlagged().
     */
    protected int flags;

    public HistoryState(ChangeHistory history) {
        this.history = history;
        this.flags = 0;
    }

    public Object applyLock(boolean locked) {
        return null;
    }

    public void restoreLock(boolean locked, Object saved) {
    }

    public boolean apply() {
        return false;
    }

    public boolean undo() {
        return false;
    }

    /**
     * Set this state as the current state of its history.
     * @return Returns the previously current state.
     */
    public HistoryState activate() {
        // Goes through setCurrent, so the history listener is notified.
        return this.history.setCurrent(this);
    }

    public int getItemCount() {
        return 0;
    }

    public ChangeHistory getHistory() {
        return this.history;
    }

    public Kind getKind() {
        return Kind.None;
    }

    /**
     * Get if this state refers to the given element.
     * @param element the element to be searched for.
     * @return Returns true if the element is referenced.
     */
    public boolean containsElement(DrawableNode element) {
        return false;
    }

    public boolean isSameTarget(HistoryState value) {
        // The base test compares only kinds, so any two states of the same kind count as the same
        // target.
        return this.getKind() == value.getKind();
    }

    public boolean affects(Layer layer) {
        return false;
    }

    public boolean isValid() {
        // The base state is never valid.
        return false;
    }

    protected boolean isFlagged() {
        return (flags & 1) == 1;
    }

    protected void setFlagged(boolean value) {
        // For example flags 3 with false gives 2, and flags 2 with true gives 3.
        flags = ((value) ? (flags | 1) : (flags & ~1));
    }

    /**
     * The kind of target of a history state: none, a single item or multiple items.
     */
    public enum Kind {
        None,
        Item,
        Multiple
    }
}
