/*
 * apply runs the chosen arrangement on the selection and keeps the value arrange returns. undo
 * hands that value back to restoreArrangement with the same arrangement, and redo runs apply
 * again, overwriting the stored value.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.pagesize.PageSize;

/**
 * Applies an arrangement to a selection and restores the previous
 * state on undo.
 */
public class ValueAction extends Action {

    private MultiSelection editor = null;

    private Object oldValue = null;

    private MultiSelection.ArrangeAction property = null;

    private boolean usePageSize = false;

    public ValueAction(MultiSelection ed,MultiSelection.ArrangeAction op,boolean ps) {
        editor = ed;

        property = op;
        usePageSize = ps;
    }

    @Override
    public void apply() {
        // The page size stays null when usePageSize is false.
        PageSize ps = null;
        if (usePageSize) {
            // The page is looked up by this action's own index, so setIndex must be called before
            // apply when the page size is used.
            ps = editor.getHistory().getListener().getDocument().getPage(getIndex()).getPageSize();
        }
        oldValue = editor.arrange(property,ps);
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        editor.restoreArrangement(property,oldValue);
    }
}
