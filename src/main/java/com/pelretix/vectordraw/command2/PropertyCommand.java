/*
 * The selection's flip returns a value that is kept and handed, with the same axis, to restoreFlip
 * on undo; redo calls flip again and replaces it.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.history.MultiSelection;

/**
 * Flips the current selection on the page's X or Y axis.
 */
public class PropertyCommand extends Action {

  private MultiSelection editor = null;
  private FlipPageCommand.FlipAxis key = null;
  private Object result = null;

  public PropertyCommand(MultiSelection selection, FlipPageCommand.FlipAxis key) {
    super();
    this.editor = selection;
    this.key = key;
  }

  @Override
  public void apply() {
    result = editor.flip(key);
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    editor.restoreFlip(key, result);
  }

}
