/*
 * Wraps a HistoryState as an Action, forwarding apply and undo to it; redo just calls apply again.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.history.HistoryState;

public class DelegateAction extends Action {

    private HistoryState delegate = null;

    public DelegateAction(HistoryState delegate) {
        this.delegate = delegate;
    }

    @Override
    public void apply() {
        delegate.apply();
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        delegate.undo();
    }
}
