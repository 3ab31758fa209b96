/*
 * Action that sets the type of one node of a path item to a given ArrowStyle and puts the previous
 * type back on undo. apply looks up the node at index, remembers its type in previousFill and sets
 * fill; redo repeats apply, and undo writes previousFill back to the same node.
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;

public class CommandPathFill extends Action {
    private ArrowTypes.ArrowStyle fill;
    private ArrowTypes.ArrowStyle previousFill = null;
    private ItemSingle path;
    private int index;

    public CommandPathFill(ItemSingle path, int index, ArrowTypes.ArrowStyle fill) {
        App.check(null != path);
        App.check(path.getPaintable() instanceof PaintablePath);
        this.path = path;
        this.index = index;
        this.fill = fill;
    }

    @Override
    public void apply() {
        App.check(null != path);
        App.check(path.getPaintable() instanceof PaintablePath);
        // With a null fill, apply and undo both do nothing.
        if (null != fill) {
            PaintablePath pp = (PaintablePath) this.path.getPaintable();
            LinePath.Node node = pp.getPathData().getNode(index);
            // A missing node leaves both previousFill and the path unchanged.
            if (null != node) {
                // The old type is read again on each apply, so a redo saves whatever type the node
                // has at that moment.
                previousFill = node.getType();
                node.setType(fill);
            }
        }
    }

    @Override
    public void redo() {
        apply();
    }

    @Override
    public void undo() {
        App.check(null != path);
        App.check(path.getPaintable() instanceof PaintablePath);
        if (null != fill) {
            PaintablePath pp = (PaintablePath) this.path.getPaintable();
            LinePath.Node node = pp.getPathData().getNode(index);
            // If apply never found the node, previousFill is still null and undo sets that null as
            // the node type.
            if (null != node) node.setType(previousFill);
        }
    }
}
