/*
 * Hands the stroke and the list kept from any earlier apply to the selection's collectStyles and
 * stores what it returns; on undo, that list is passed to applyStyles.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.stroke.Stroke;

import java.util.ArrayList;

/**
 * Applies a stroke to the selection; undo restores the previous strokes.
 */
public class RemoveElementCommand extends Action {

  private ArrayList<Stroke> removed = null;
  private Stroke element = null;
  private MultiSelection editor = null;

  public RemoveElementCommand(MultiSelection editor, Stroke current) {
    super();
    // Only the selection is checked here; a null stroke is not rejected.
    App.check(editor != null);
    this.editor = editor;
    this.element = current;
  }

  @Override
  public void apply() {
    removed = editor.collectStyles(element, removed);
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void undo() {
    editor.applyStyles(removed);
  }

}
