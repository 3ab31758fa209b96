/*
 * Merges the after document into the before document. The shapes of layer 0 on page 0 are moved
 * over, then each picture in the after cache is either matched in the before cache or copied into
 * it, and is then removed from the after cache. Only the moved drawing and the new copies are
 * kept, so undo and redo detach or reattach just those without redoing the merge.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ShapeGroup;

import java.util.ArrayList;

/**
 * Moves the drawing and pictures of the after document into the before document.
 */
public class ImportCommand extends Action {

  public Document before;
  public Document after;

  private ArrayList<PictureCache.CacheEntry> imported = new ArrayList<>(); // pictures copied into the before document
  private DrawableNode importedDrawing; // null if no drawing imported

  @Override
  public void apply() {

    // If either document lacks page 0 or its layer 0, no shapes move, but the picture loop below
    // still runs.
    Page beforeLayer = before.getPage(0);
    Page afterLayer = after.getPage(0);

    // import drawing(s)
    if (beforeLayer == null || afterLayer == null) {
      // import failed
    } else {
      Layer lr1 = beforeLayer.getItem(0);
      Layer lr2 = afterLayer.getItem(0);

      if (lr1 == null || lr2 == null) {
        // import failed
      } else {
        ShapeGroup g1 = lr1.getShapes();
        ShapeGroup g2 = lr2.getShapes();

        // With three children, for example, a new ShapeGroup takes all three and that one group is
        // attached to the target. A single child is attached directly, and zero children leave
        // importedDrawing null.
        int cc = g2.getChildCount();
        if (cc == 0) {
          // empty import
        } else if (cc == 1) {
          // just one element: move it without a group.
          DrawableNode drw = g2.getChild(0);
          drw.setParent(null);
          g1.attachChild(drw);
          g2.clearAll();
          this.importedDrawing = drw;
        } else if (cc > 1) {
          // several elements: wrap them in a new group
          ShapeGroup g = new ShapeGroup();
          this.importedDrawing = g;

          for (int i = 0; i < cc; i++) {
            DrawableNode drw = g2.getChild(i);
            drw.setParent(null);
            g.attachChild(drw);
          }
          g1.attachChild(g);
          g2.clearAll();
        }
      }
    }

    // import pictures
    PictureCache bCache = before.getAlignment();
    PictureCache aCache = after.getAlignment();

    for (int i=0; i<aCache.count(); i++) {
      PictureCache.CacheEntry op1 = aCache.getPicture(i);
      // Either way, revertFillIf on the imported drawing gets the after-cache entry and its
      // before-cache counterpart. Only new copies are recorded in imported, so undo never removes
      // a picture the before document already had.
      PictureCache.CacheEntry op2 = bCache.findEquivalent(op1);

      /* copy pictures without an equivalent into the before cache,
       * then delete the picture from the after cache. */
      if (op2 == null) {
        op2 = bCache.copyPicture(op1);

        if (importedDrawing != null) {
          importedDrawing.revertFillIf(op1, op2);
        }

        if (op2 != null) {
          // saved for undo/redo.
          imported.add(op2);
        }
      } else {
        if (importedDrawing != null) {
          importedDrawing.revertFillIf(op1, op2);
        }
      }

      // Each visited entry is deleted from the after cache, whether it was copied or matched.
      aCache.deletePicture(op1);
    }

    // When no drawing was moved, the message tells whether pictures alone were imported.
    if (this.importedDrawing == null) {
      String msg;
      if (imported.size() > 0) {
        msg = "Blank drawing, imported images";
      } else {
        msg = "Blank drawing, nothing imported";
      }
      App.showMessage(msg, false);
    }

  }

  @Override
  public void redo() {
    // Redo reattaches the same node to layer 0 of page 0 and restores the recorded pictures;
    // nothing is read from the after document again.
    if (importedDrawing != null) {
      Page beforeLayer = before.getPage(0);
      if (beforeLayer != null) {
        Layer lr = beforeLayer.getItem(0);
        if (lr != null) {
          lr.getShapes().attachChild(importedDrawing);
        }
      }
    }

    PictureCache bCache = before.getAlignment();
    for (int i=0; i<imported.size(); i++) {
      PictureCache.CacheEntry ce = imported.get(i);
      bCache.restorePicture(ce);
    }
  }

  @Override
  public void undo() {
    if (importedDrawing != null) {
      Page beforeLayer = before.getPage(0);
      if (beforeLayer != null) {
        Layer lr = beforeLayer.getItem(0);
        if (lr != null) {
          lr.getShapes().removeChild(importedDrawing);
        }
      }
    }

    PictureCache bCache = before.getAlignment();
    for (int i=0; i<imported.size(); i++) {
      PictureCache.CacheEntry ce = imported.get(i);
      bCache.removePicture(ce);
    }

  }

  public DrawableNode getImportedDrawing() {
    return importedDrawing;
  }

  /**
   * True when a drawing was moved or at least one picture was copied.
   */
  public boolean hasChanges() {
    return importedDrawing != null || imported.size() > 0;
  }

}
