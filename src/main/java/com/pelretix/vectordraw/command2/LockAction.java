/*
 * Locks every node in the given list on apply and unlocks each on undo, logging each step; redo
 * repeats apply.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.paintable.DrawableNode;

import java.util.ArrayList;

/**
 * apply locks the items and undo unlocks them. The log labels follow this.
 */
public class LockAction extends Action {

    /**
     * The caller's list is held by reference, so later changes to it change which nodes are
     * locked.
     */
    private ArrayList<DrawableNode> actions = null;

    public LockAction(ArrayList<DrawableNode> actionItems){
        actions = actionItems;
    }

    @Override
    public void apply() {
        for (DrawableNode item : actions){
            item.setLocked(true);
        }
        App.logAction("Lock All",false);
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        for (DrawableNode item : actions){
            item.setLocked(false);
        }
        App.logAction("Unlock",false);
    }
}
