/*
 * Groups the selection on apply and redo and ungroups it on undo; no state is kept, so undo relies
 * on the selection alone.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.history.MultiSelection;

public class ToggleCommand extends Action {

  MultiSelection editor = null;

  public ToggleCommand(MultiSelection currentSelection) {
    super();
    editor = currentSelection;
  }

  /* group the selection. */
  @Override
  public void apply() {
    editor.group();
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    editor.ungroup();
  }
}
