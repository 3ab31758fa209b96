/*
 * Base for undoable edits: apply performs the edit, undo reverses it and redo repeats it after an
 * undo. The index starts at -1, which isAssigned reports as unassigned until setIndex stores a
 * value of 0 or more. attach does nothing unless a subclass overrides it.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.menu.EditorController;

public abstract class Action {

    private int index = -1;
    public abstract void apply();
    public abstract void redo();
    public abstract void undo();
    public void  attach(EditorController controller ){}

    public int getIndex() {
        return index;

    }
    public void setIndex(int id) {
        index = id;
    }
    public boolean isAssigned(){
        return index >= 0;
    }

}
