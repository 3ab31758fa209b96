/*
 * Adds an Align action with a wedge indicator to the toolbar and builds the AlignMenu and
 * AlignHelper over one shared AlignContext. Pressing the action shows the menu's popup and falls
 * back to the helper only while alignMenu is null. Selection changes toggle the action and are
 * forwarded to the menu.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

public class AlignPanel
{
   final public MenuItem alignAction;
   final public Indicator valueAction;
   AlignMenu alignMenu;
   AlignHelper alignHelper;

   public AlignPanel(final ToolBar toolBar, final ColorPalette palette, final ActivityDrawingEditor parent, final EditorController handler, final float x, final float y, final float z, final float scale)
   {
      this.alignAction = new ActionItem(palette.next(), "Align")
      {
         @Override
         public void perform()
         {
            // The constructor sets both fields, so the popup path is taken; alignHelper.run is
            // reached only if alignMenu is null.
            if (alignMenu != null) alignMenu.addToDocument(toolBar, this);
            else if (alignHelper != null) alignHelper.run();
         }
      };

      this.valueAction = new Indicator(x, y, z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawWedge(getExtent() * scale);
         }
      };

      toolBar.addAction(alignAction, valueAction);

      // One context, built after the Align item took its palette id, is shared by the menu and the
      // helper.
      final AlignContext context = new AlignContext(palette, parent, handler, x, y, z);

      alignMenu = new AlignMenu(AlignPanel.this, context, scale);
      alignHelper = new AlignHelper(AlignPanel.this, context, scale);
   }

   public void refresh()
   {
      if (alignHelper != null) alignHelper.run();
   }

   public void onSelectionChanged(final HistoryState selection)
   {
      // Active for a MultiSelection or an ItemChange; null or any other state deactivates it.
      this.alignAction.setActive(selection instanceof MultiSelection ||
         selection instanceof ItemChange);
      if (this.alignMenu != null) alignMenu.onSelectionChanged(selection);
   }

}
