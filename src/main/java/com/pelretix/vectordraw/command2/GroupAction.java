/*
 * apply sorts the selection by index and duplicates each item in that order. It attaches the
 * copies to the document keeping their bounds, refits the document bounds, and activates a new
 * selection over the copies. undo removes those copies and reactivates the original selection.
 * redo runs apply again, so each redo makes fresh duplicates.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ShapeGroup;

/**
 * Copies the selected items into the document and selects the copies.
 */
public class GroupAction extends  Action {


    private final ShapeGroup document;
    private final MultiSelection selection;
    /**
     * Null until apply and again after undo; undo does nothing while it is null.
     */
    private MultiSelection group = null;

    public GroupAction(ShapeGroup doc, MultiSelection selected)
    {
        App.check(doc != null && selected != null);
        document = doc;
        selection = selected;
    }

    @Override
    public void apply() {

        // Sorting first makes the copies attach in the same stacking order as the originals.
        selection.sortByIndex();

        int sz = selection.getItemCount();
        MultiSelection.SelectionItem[] items = new MultiSelection.SelectionItem[sz];
        for (int i = 0; i < sz; i++) {
            DrawableNode original = selection.getItem(i);
            DrawableNode duplicated = original.duplicate(false);
            items[i] = new MultiSelection.SelectionItem(duplicated);
            document.attachChildKeepBounds(duplicated);
        }
        document.fitBoundsToChildren();
        // Select the copies
        group = new MultiSelection(selection.getHistory(), items);
        group.activate();
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {

        if (group != null) {

            group.sortByIndex();

            //remove the copies from the document
            for (int i = group.getItemCount() - 1; i >= 0; i--) {
                DrawableNode item  = group.getItem(i);
                int pos = document.getChildCount() - 1;
                document.removeChildAt(item,pos);
            }
            group = null;

            //restore old selection
            selection.activate();
        }
    }
}
