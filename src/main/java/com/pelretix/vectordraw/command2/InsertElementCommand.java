/*
 * Applies a Stroke to a ShapeGroup through MultiSelection.collectGroupStyles and keeps the
 * returned list, and undo gives that list to applyGroupStyles. Redo repeats apply with the kept
 * list passed back in.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.stroke.Stroke;

import java.util.ArrayList;

public class InsertElementCommand extends Action {
  private ArrayList<Stroke> inserted = null;
  private Stroke element = null;
  private ShapeGroup drawing = null;

  public InsertElementCommand(ShapeGroup drawing, Stroke current) {
    super();
    // Only the drawing is checked here; the stroke is not.
    App.check(drawing != null);
    this.drawing = drawing;
    this.element = current;
  }

  @Override
  public void apply() {
    inserted = MultiSelection.collectGroupStyles(drawing, element, inserted);
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    MultiSelection.applyGroupStyles(drawing, inserted);
  }

}
