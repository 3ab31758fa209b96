/*
 * Reads the current fill for this command's index from the view, keeps it in savedShape, then sets
 * the new fill as that page's style; undo sets the saved fill back.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.menu.EditorController;

/**
 * Sets the style of the page at this command's index; undo restores the previous style.
 */
public class ViewShapeCommand extends Action {

  public Fill savedShape;

  public EditorController view;

  public Fill shape;

  public ViewShapeCommand(EditorController view, Fill current) {
    super();
    this.view = view;
    this.savedShape = null;
    this.shape = current;
  }

  private void applyToLayer(Fill params) {

    // Returns quietly when the view, document or page is missing, leaving the page unchanged.
    if (view == null) {
      return;
    }

    Document doc = view.getDocument();
    if (doc == null) {
      return;
    }

    Page pg = doc.getPage(this.getIndex());
    if (pg == null) {
      return;
    }

    pg.setStyle(params);
  }

  @Override
  public void apply() {
    if (view != null) {
      // This is saved again on every redo, so undo restores what was there just before the latest
      // apply.
      this.savedShape = view.getShapeAt(this.getIndex());
      this.applyToLayer(this.shape);
    }
  }

  @Override
  public void redo() {
    apply();
  }

  @Override
  public void attach(EditorController view) {
    this.view = view;
  }

  @Override
  public void undo() {
    applyToLayer(savedShape);
  }
}
