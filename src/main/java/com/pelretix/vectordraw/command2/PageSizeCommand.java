package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.pagesize.PageSize;

public class PageSizeCommand extends Action {

  Page layer = null;
  PageSize targetPageSize = null;
  PageSize previousPageSize = null;
  Anchor scale = null;
  float offset[] = { 0, 0 };
  EditorController view = null;

  public PageSizeCommand(EditorController view, Page layer, PageSize targetPageSize, Anchor scale) {
    super();
    this.layer = layer;
    this.targetPageSize = targetPageSize;
    this.scale = scale;
    // The layer's size when the command is built is the one undo goes back to.
    this.previousPageSize = layer.getPageSize();
    this.view = view;
  }

  @Override
  public void apply() {
    if (view != null) {
      //  capture the view offset at the current size
      float previousX = this.scale.horizontal.toFactor() * this.previousPageSize.getWidth() * 0.5f;
      float previousY = this.scale.vertical.toFactor() * this.previousPageSize.getHeight() * 0.5f;
      this.view.captureOffset(previousX, previousY, offset);

      // apply resizes the page to targetPageSize.
      layer.resize(targetPageSize, scale);

      float targetX = this.scale.horizontal.toFactor() * targetPageSize.getWidth() * 0.5f;
      float targetY = this.scale.vertical.toFactor() * targetPageSize.getHeight() * 0.5f;
      // Reapplies the captured offset at the target size, so the view keeps its place after the
      // resize.
      this.view.applyOffset(targetX, targetY, offset);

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
      float targetX = this.scale.horizontal.toFactor() * this.targetPageSize.getWidth() * 0.5f;
      float targetY = this.scale.vertical.toFactor() * this.targetPageSize.getHeight() * 0.5f;
      this.view.captureOffset(targetX, targetY, offset);

      // Undo resizes back to previousPageSize, the mirror of apply.
      this.layer.resize(previousPageSize, scale);

      float previousX = this.scale.horizontal.toFactor() * previousPageSize.getWidth() * 0.5f;
      float previousY = this.scale.vertical.toFactor() * previousPageSize.getHeight() * 0.5f;
      this.view.applyOffset(previousX, previousY, offset);

      // The view size is taken from the layer after the resize, not from the stored page sizes.
      view.setViewSize(layer.getWidth(), layer.getHeight());
    }
  }

}
