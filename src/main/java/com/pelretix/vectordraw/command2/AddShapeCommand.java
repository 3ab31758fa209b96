/*
 * Holds a drawing and a fill. Apply passes both, with the list kept from any earlier apply, to
 * MultiSelection.collectAndApplyInfo and stores the returned list, and undo hands that list to
 * MultiSelection.applyInfos.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.paintable.ShapeGroup;

import java.util.ArrayList;

/**
 * Applies a fill to the items of a drawing; undo restores the previous fills.
 */
public class AddShapeCommand extends Action {

  private ShapeGroup drawing = null;
  private Fill shape = null;
  private ArrayList<Fill> added = null;

  public AddShapeCommand(ShapeGroup drawing, Fill current) {
    super();
    // Only the drawing is checked here; a null fill is not rejected.
    App.check(drawing != null);
    this.drawing = drawing;
    this.shape = current;
  }

  @Override
  public void apply() {
    added = MultiSelection.collectAndApplyInfo(drawing, shape, added);
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    MultiSelection.applyInfos(drawing, added);
  }

}
