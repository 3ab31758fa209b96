package com.pelretix.vectordraw.history;

import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.menu.EditorController;

import java.util.ArrayList;

/**
 * Keeps the current history state and informs the listener when it changes.
 */
public class ChangeHistory {
    /**
     * Made once per history; reset() and ItemChange.apply() return to this state.
     */
    private final HistoryState emptyState;
    private HistoryState current;
    private EditorController listener;

    public ChangeHistory(EditorController listener) {
        this.emptyState = new HistoryState(this);
        // The history always has a current state, never null.
        this.current = getEmptyState();
        this.listener = listener;
    }

    public HistoryState getEmptyState() {
        return emptyState;
    }

    /**
     * Return to the empty state if another state is current.
     */
    public void reset() {
        // Skips the listener call when the empty state is already current.
        if (this.current != this.emptyState) {
            this.setCurrent(this.emptyState);
        }
    }

    /**
     * Pass the root group of the current state's target to the listener.
     */
    public void refreshSelection() {
        ShapeGroup selection = null;
        if (this.current instanceof ItemChange) {
            // The element may have no parent after its removal, which leaves the selection null.
            selection = ((ItemChange) this.current).getElement().getParent();
        } else if (this.current instanceof MultiSelection) {
            selection = ((MultiSelection) this.current).getParent();
        }
        if(selection != null) {
            selection = selection.getRoot();
        }
        if (this.listener != null) {
            // Called with null when the current state has no target group.
            this.listener.updateSelection(selection);
        }
    }

    public EditorController getListener() {
        return this.listener;
    }

    public HistoryState getCurrent() {
        return this.current;
    }

    public HistoryState createItemState(DrawableNode element) {
        return new ItemChange(this, element);
    }

    public HistoryState createMultipleState(ArrayList<DrawableNode> items) {
        return new MultiSelection(this, items);
    }

    public void setListener(EditorController listener) {
        this.listener = listener;
    }

    /**
     * Set the current history state, does not call activate of the given state.
     *
     * @param state the new state to set.
     * @return Returns the previous current item state.
     */
    public HistoryState setCurrent(HistoryState state) {
        // Only the pointer changes; the state's apply() or activate() is not run here.
        HistoryState old = this.current;
        this.current = state;
        if (this.listener != null) {
            // The listener is told of every change, even when the same state is set again.
            this.listener.onHistoryChanged();
        }
        return old;
    }
}
