package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.pagesize.PageSize;

public class PageSizeCommand extends Action {

  Page layer = null;
  PageSize oldPageSize = null;
  PageSize newPageSize = null;
  Anchor scale = null;
  float offset[] = { 0, 0 };
  EditorController view = null;

  public PageSizeCommand(EditorController view, Page layer, PageSize oldPageSize, Anchor scale) {
    super();
    this.layer = layer;
    this.oldPageSize = oldPageSize;
    this.scale = scale;
    // The layer is taken to have its new size already when the command is built; apply is given
    // the old size.
    this.newPageSize = layer.getPageSize();
    this.view = view;
  }

  @Override
  public void apply() {
    if (view != null) {
      //  capture the view offset at the current size
      float newX = this.scale.horizontal.toFactor() * this.newPageSize.getWidth() * 0.5f;
      float newY = this.scale.vertical.toFactor() * this.newPageSize.getHeight() * 0.5f;
      this.view.captureOffset(newX, newY, offset);

      // Despite the name, apply resizes the page back to oldPageSize.
      layer.resize(oldPageSize, scale);

      float oldX = this.scale.horizontal.toFactor() * oldPageSize.getWidth() * 0.5f;
      float oldY = this.scale.vertical.toFactor() * oldPageSize.getHeight() * 0.5f;
      // Reapplies the captured offset at the old size, so the view keeps its place after the
      // resize.
      this.view.applyOffset(oldX, oldY, offset);

      this.view.setViewSize(layer.getWidth(), layer.getHeight());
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
    if (view != null) {
      float oldX = this.scale.horizontal.toFactor() * this.oldPageSize.getWidth() * 0.5f;
      float oldY = this.scale.vertical.toFactor() * this.oldPageSize.getHeight() * 0.5f;
      this.view.captureOffset(oldX, oldY, offset);

      // Undo resizes to newPageSize, the mirror of apply.
      this.layer.resize(newPageSize, scale);

      float newX = this.scale.horizontal.toFactor() * newPageSize.getWidth() * 0.5f;
      float newY = this.scale.vertical.toFactor() * newPageSize.getHeight() * 0.5f;
      this.view.applyOffset(newX, newY, offset);

      // The view size is taken from the layer after the resize, not from the stored page sizes.
      view.setViewSize(layer.getWidth(), layer.getHeight());
    }
  }

}
