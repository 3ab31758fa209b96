/*
 * Saves the drawing's item transforms once, on the first apply, then swaps axes or flips
 * vertically. Undo writes the saved transforms back, and redo repeats the flip from the current
 * state.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ShapeGroup;

import java.util.ArrayList;

/**
 * Flips a drawing on the page's X or Y axis. Undo restores the saved transforms.
 */
public class FlipPageCommand extends Action {

  public enum FlipAxis {
    FlipOnPageX, FlipOnPageY
  }

  /** Transforms of the drawing's items, saved before the flip. */
  class PageSnapshot {
    ArrayList<ItemPlacement> items;

    PageSnapshot() {
      items = new ArrayList<ItemPlacement>();
      // restore passes the same start index 0 that was used to build this list.
      FlipPageCommand.this.drawing.collectTransforms(items, 0);
    }

    public void restore() {
      FlipPageCommand.this.drawing.applyTransforms(items, 0);
    }
  }

  FlipAxis axis;

  ShapeGroup drawing;

  PageSnapshot snapshot = null;

  public FlipPageCommand(ShapeGroup drawing, FlipAxis axis) {
    super();
    this.axis = axis;
    this.drawing = drawing;
  }

  @Override
  public void apply() {
    // Only the first call creates the snapshot, so after a redo the saved transforms are still the
    // ones from before the first flip.
    getOrCreateSnapshot();

    switch (axis) {
      case FlipOnPageX:
        drawing.swapAxes();
        break;
      case FlipOnPageY:
        drawing.flipVertical();
        break;
    }

    // The parent's geometry is refreshed after each change; a drawing without a parent skips this
    // step.
    if (drawing.getParent() != null) {
      drawing.getParent().updateGeometry();
    }
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {

    // restore the transforms saved before the flip
    PageSnapshot before = getOrCreateSnapshot();
    if (before != null) {
      before.restore();
    }

    if (drawing.getParent() != null) {
      drawing.getParent().updateGeometry();
    }
  }

  PageSnapshot getOrCreateSnapshot() {
    if (snapshot == null) {
      snapshot = new PageSnapshot();
    }
    return snapshot;
  }
}
