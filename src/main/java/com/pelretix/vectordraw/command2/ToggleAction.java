/*
 * Picks one of three paths from hasSelection and the target's type. With a selected ItemChange,
 * apply applies it, attaches its element to the owner layer's shapes and activates a new
 * ItemChange on that element. With a selected MultiSelection, it moves the items into a new group
 * on the layer; otherwise it resets the history. Each apply then registers this action's observer
 * and notifies the layer change, and undo takes the matching path backwards and unregisters the
 * observer.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.paintable.DrawableNode;

public class ToggleAction extends Action {

    final HistoryState target;
    final Layer owner;
    final boolean hasSelection;


    /**
     * One observer per action, added by each apply and removed by undo.
     */
    final EditorController.Observer state = new EditorController.Observer();

    public ToggleAction(HistoryState target, Layer owner, boolean hasSelection) {
        this.target = target;
        this.owner = owner;
        this.hasSelection = hasSelection;
    }

    @Override
    public void apply() {
        // The controller is fetched before the edit and used after it.
        EditorController controller = target.getHistory().getListener();

        if (hasSelection&& target instanceof ItemChange) {
            target.apply();
            DrawableNode item = ((ItemChange) target).getElement();
            owner.getShapes().attachChild(item);
            new ItemChange(target.getHistory(),item).activate();
        } else {
            if (hasSelection && target instanceof MultiSelection) {
                MultiSelection group = (MultiSelection) target;
                group.moveIntoNewGroup(owner);
            } else {
                target.getHistory().reset();
            }
        }
        controller.addObserver(state);
        controller.notifyLayerChanged(owner);
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        EditorController controller = target.getHistory().getListener();
        if (hasSelection && target instanceof ItemChange) {
            DrawableNode item = ((ItemChange) target).getElement();
            // Removes the element before undoing the target, the reverse of apply's order.
            owner.getShapes().removeChild(item);
            target.undo();
        } else {
            if (hasSelection && target instanceof MultiSelection) {
                MultiSelection group = (MultiSelection) target;
                group.releaseItems();
            } else {
                target.activate();
            }
        }
        controller.removeObserver(state);
    }
}
