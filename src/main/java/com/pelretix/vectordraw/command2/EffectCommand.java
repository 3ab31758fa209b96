/*
 * Works on a ShapeGroup through static MultiSelection methods. Apply stores what
 * collectGroupValues returns, and undo passes that list, with the same slot, to applyGroupValues.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ShapeGroup;

import java.util.ArrayList;

/**
 * Sets a paint slot value on the items of a drawing; undo restores the previous values.
 */
public class EffectCommand extends Action {
  private ArrayList<Object> effects = null;
  private final DrawableNode.PaintSlot mode;
  private final ShapeGroup drawing;
  private final Object target;

  /**
   * The constructor is private, so outside this class every instance comes from ofEffect and uses
   * the FX slot.
   */
  private EffectCommand(ShapeGroup drawing, DrawableNode.PaintSlot mode, Object current) {
    super();
    App.check(drawing != null);
    App.check(mode != null);
    App.check(mode.accepts(current));
    this.mode = mode;
    this.drawing = drawing;
    this.target = current;
  }

  public static EffectCommand ofEffect(ShapeGroup drawing, Effect current) {
    return new EffectCommand(drawing, DrawableNode.PaintSlot.FX, current);
  }

  @Override
  public void apply() {
    // On redo, the list kept from the earlier apply is passed back in.
    effects = MultiSelection.collectGroupValues(drawing, mode, target, effects);
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    MultiSelection.applyGroupValues(drawing, mode, effects);
  }
}
