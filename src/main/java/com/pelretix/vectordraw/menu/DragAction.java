/*
 * A Drag-kind menu item that turns absolute pointer positions into step offsets for applyDrag;
 * setAnchor must set the start point before the first dragTo.
 */
package com.pelretix.vectordraw.menu;

public abstract class DragAction extends MenuItem {
    private float anchorX;
    private float anchorY;

    public DragAction(int idP, CharSequence namesP) {
        super(idP, namesP);
    }

    @Override
    public ItemKind getKind() {
        return ItemKind.Drag;
    }

    public void dragTo(float x, float y) {
        // With the anchor at (10,5), dragTo(14,3) passes (4,-2) and moves the anchor to (14,3).
        applyDrag(x - anchorX, y - anchorY);
        anchorX = x;
        anchorY = y;
    }

    public void dragUpdate(float x, float y) {
        dragTo(x,y);
    }

    public abstract void applyDrag(float x, float y);

    public void setAnchor(float x, float y) {
        anchorX = x;
        anchorY = y;
    }
}
