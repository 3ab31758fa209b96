/*
 * apply hands the entry and the previously saved list to collectShapes and keeps the list it
 * returns; undo passes that list back to applyShapes. On redo, the list saved by the earlier apply
 * is passed in again.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.history.MultiSelection;

import java.util.ArrayList;

/**
 * Applies an entry to the selection and restores the previous entries on undo.
 */
public class ListEntryAction extends Action {

    private MultiSelection target;
    private Fill entry = null;
    /**
     * Null before the first apply.
     */
    private ArrayList<Fill> saved = null;

    public ListEntryAction(MultiSelection selection, Fill entry) {
        App.check(selection != null);
        this.target = selection;
        this.entry = entry;
    }

    @Override
    public void apply() {
        saved = target.collectShapes(entry,saved);
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {

        target.applyShapes(saved);
    }
}
