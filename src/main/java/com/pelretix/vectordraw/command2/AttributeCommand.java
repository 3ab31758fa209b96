/*
 * Runs an ArrangeOrder on the selection through reorder and keeps the returned value, so undo can
 * give it, with the same order, to restoreOrder.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.history.MultiSelection;

public class AttributeCommand extends Action {

  private ArrangeAction.ArrangeOrder attribute = null;
  private MultiSelection editor = null;
  private Object value = null;

  public AttributeCommand(MultiSelection editor, ArrangeAction.ArrangeOrder type) {
    super();
    this.editor = editor;
    this.attribute = type;
  }

  @Override
  public void apply() {
    // On redo, reorder gets back the value kept by the earlier apply.
    value = editor.reorder(attribute, value);
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    editor.restoreOrder(attribute, value);
  }

}
