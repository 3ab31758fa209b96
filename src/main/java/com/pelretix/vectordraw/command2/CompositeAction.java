/*
 * Groups several actions into one edit, held in insertion order.
 */
package com.pelretix.vectordraw.command2;

import java.util.ArrayList;

public class CompositeAction extends Action {

    ArrayList<Action> actions = new ArrayList<>();

    @Override
    public void apply() {
        int sz = actions.size();
        for(int i = 0; i < sz; i++) {
            actions.get(i).apply();
        }
    }

    @Override
    public void redo() {
        int sz = actions.size();
        for(int i = 0; i < sz; i++) {
            actions.get(i).redo();
        }
    }

    /**
     * Undo walks backwards, so each action is reversed only after the ones added after it,
     * mirroring apply.
     */
    @Override
    public void undo() {
        for(int i = actions.size() - 1; i >= 0; i--) {
            actions.get(i).undo();
        }
    }

    /**
     * Out-of-range indexes, including negative ones, give null instead of throwing.
     */
    public Action getAction(int i) {
        return  (i >= 0 && i < actions.size()) ? actions.get(i) : null;
    }

    /**
     * Null when the list is empty.
     */
    public Action last() {
        int sz = actions.size();
        return (sz > 0) ? actions.get(sz - 1) : null;
    }

    public void add(Action action) {
        actions.add(action);
    }
}
