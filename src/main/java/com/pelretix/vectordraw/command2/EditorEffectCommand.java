/*
 * Works on a MultiSelection. Apply passes the slot, the new value and the previously kept list to
 * collectValues and stores the result, and undo gives that list back to applyValues for the same
 * slot.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.paintable.DrawableNode;

import java.util.ArrayList;

/**
 * Sets a paint slot value on the selection; undo restores the previous values.
 */
public class EditorEffectCommand extends Action {

  private ArrayList<Object> effects = null;
  private final MultiSelection editor;
  private final DrawableNode.PaintSlot mode;
  private final Object target;

  public EditorEffectCommand(MultiSelection editor, DrawableNode.PaintSlot mode, Object current) {
    App.check(editor != null);
    App.check(mode != null);
    // A value the slot does not accept is rejected here; ofEffect always picks the FX slot.
    App.check(mode.accepts(current));
    this.mode = mode;
    this.editor = editor;
    this.target = current;
  }

  public static EditorEffectCommand ofEffect(MultiSelection editor, Effect current) {
    return new EditorEffectCommand(editor, DrawableNode.PaintSlot.FX, current);
  }

  @Override
  public void apply() {
    effects = editor.collectValues(mode, target, effects);
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    // Before any apply has run, effects is still null.
    editor.applyValues(mode, effects);
  }

}
