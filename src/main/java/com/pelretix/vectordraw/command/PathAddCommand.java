/*
 * Command that holds one item whose paintable must be a PaintablePath; apply passes the command
 * itself to that path's invalidateCache, and undo passes it to invalidateCache2.
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;

/**
 * The type Path add command.
 */
public class PathAddCommand extends DocumentCommand {
    /**
     * The Path.
     */
    ItemSingle path;

    /**
     * Instantiates a new Path add command.
     *
     * @param state the state
     * @param path  the path
     */
    public PathAddCommand(DrawModePath state, ItemSingle path) {
        super(state);
        // apply and undo repeat these checks because they read getPaintable() again on every call
        // rather than keeping the result cast here.
        App.check(path != null);
        App.check(path.getPaintable() instanceof PaintablePath);
        this.path = path;
    }

    /**
     * Apply.
     */
    @Override
    public void apply() {
        App.check(this.path != null);
        App.check(this.path.getPaintable() instanceof PaintablePath);

        // The cast relies on the instanceof check just above.
        PaintablePath paintablePath = (PaintablePath) this.path.getPaintable();
        paintablePath.invalidateCache(this);
    }

    /**
     * Undo.
     */
    @Override
    public void undo() {
        App.check(this.path != null);
        App.check(this.path.getPaintable() instanceof PaintablePath);

        PaintablePath paintablePath = (PaintablePath) this.path.getPaintable();
        paintablePath.invalidateCache2(this);
    }
}
