/*
 * Builds the align popup: each align or distribute action item, paired with an indicator icon
 * sized by scale, calls align with one ArrangeAction, and addToDocument shows the popup. align
 * holds the editor's drawing lock and then this object's monitor while it reads the current
 * selection state. A single-element selection goes through a SelectionTransform opened as the
 * active history entry. A selection of two or more items runs a recorded ValueAction that also
 * carries the Align to Page toggle. onSelectionChanged switches that toggle and the distribute
 * items on or off by selection type.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.command2.CommandHistory;
import com.pelretix.vectordraw.command2.SelectionTransform;
import com.pelretix.vectordraw.command2.ValueAction;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.history.MultiSelection.ArrangeAction;
import com.pelretix.vectordraw.paintable.DrawableNode;

public class AlignMenu
{
   private final EditorController context;

   /**
    * Toggle that align reads for multi-item selections and passes to ValueAction;
    * onSelectionChanged activates it for a MultiSelection and deactivates it for an ItemChange.
    */
   private final ChoiceItem alignToPage;
   /**
    * Icon shown beside the Align to Page toggle, a capsule sized getExtent() * scale.
    */
   private final Indicator scaleItem;

   /**
    * Each item takes the next palette value as its id; all but advancedItem forward one
    * ArrangeAction to align, and the boolean result is dropped.
    */
   public final ActionItem alignLeftItem;
   public final ActionItem alignVerticalCentreItem;
   public final ActionItem alignRightItem;
   public final ActionItem alignBottomItem;
   public final ActionItem alignHorizontalCentreItem;
   public final ActionItem alignTopItem;
   public final ActionItem advancedItem;
   public final ActionItem distributeHorizontalItem;
   public final ActionItem distributeVerticalItem;

   /**
    * Icons shown beside the action items, each drawing one ShapeDrawer shape sized getExtent() *
    * scale at the context's x, y and z; the addIndicatorItem calls, not the field names, decide
    * which icon sits beside which item.
    */
   public final Indicator gapLeft;
   public final Indicator gapRight;
   public final Indicator gapBottom;
   public final Indicator gapTop;
   public final Indicator gapCentreX;
   public final Indicator gapCentreY;
   public final Indicator gapHalfWidth;
   public final Indicator gapEnd;
   public final Indicator gapStep;

   /**
    * Popup holding every item above, shown by addToDocument.
    */
   public final PopupMenu toolbar;


   /**
    * Items are built in a fixed order and each alignContext.palette.next() call yields the next
    * id, so moving a construction changes the ids of the items after it; the popup layout at the
    * end follows its own order.
    */
   public AlignMenu(final AlignPanel panel, final AlignContext alignContext, final float scale)
   {
      // The EditorController carries the lock, command history and view used by align().
      this.context = alignContext.context;

      this.alignToPage = new ChoiceItem(alignContext.palette.next(), "Align to Page") {
         @Override public void onSelected()
         {
         }

         @Override public void onDeselected()
         {
         }
      };
      this.scaleItem = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawCapsule(getExtent() * scale);
         }
      };

      alignLeftItem = new ActionItem(alignContext.palette.next(), "Align Left")
      {
         @Override public void perform()
         {
            align(ArrangeAction.AlignLeft);
         }
      };

      alignVerticalCentreItem = new ActionItem(alignContext.palette.next(), "Align Vertically")
      {
         @Override public void perform()
         {
            // This item, captioned Align Vertically, sends AlignCentreHorizonal, while the Align
            // Horizontally item sends AlignCentreVertical; each caption is tied to the enum value
            // written in its own item.
            align(ArrangeAction.AlignCentreHorizonal);
         }
      };

      alignRightItem = new ActionItem(alignContext.palette.next(), "Align Right")
      {
         @Override public void perform()
         {
            align(ArrangeAction.AlignRight);
         }
      };

      alignBottomItem = new ActionItem(alignContext.palette.next(), "Align Bottom")
      {
         @Override public void perform()
         {
            align(ArrangeAction.AlignBottom);
         }
      };

      alignHorizontalCentreItem = new ActionItem(alignContext.palette.next(), "Align Horizontally")
      {
         @Override public void perform()
         {
            align(ArrangeAction.AlignCentreVertical);
         }
      };

      alignTopItem = new ActionItem(alignContext.palette.next(), "Align Top")
      {
         @Override public void perform()
         {
            align(ArrangeAction.AlignTop);
         }
      };

      advancedItem = new ActionItem(alignContext.palette.next(), "Advanced")
      {
         @Override public void perform()
         {
            // Unlike the other items this does not call align; AlignPanel.refresh runs the panel's
            // AlignHelper when one is set.
            panel.refresh();
         }
      };

      distributeHorizontalItem = new ActionItem(alignContext.palette.next(), "Distribute Horizontally")
      {
         @Override public void perform()
         {
            // Reaches align like the align items; onSelectionChanged deactivates both distribute
            // items when an ItemChange is selected.
            align(ArrangeAction.DistributeHorizonally);
         }
      };

      distributeVerticalItem = new ActionItem(alignContext.palette.next(), "Distribute Vertically")
      {
         @Override public void perform()
         {
            align(ArrangeAction.DistributeVertically);
         }
      };

      gapLeft = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawWedge(getExtent() * scale);
         }
      };
      gapRight = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawTeardrop (getExtent() * scale);
         }
      };
      gapBottom = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawHalfWedge (getExtent() * scale);
         }
      };
      gapCentreY= new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawRotatedBrush (getExtent() * scale);
         }
      };
      gapCentreX = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawRotatedPin (getExtent() * scale);
         }
      };
      gapTop = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawRotatedWedge (getExtent() * scale);
         }

      };
      gapHalfWidth = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawGearWheel (getExtent() * scale);
         }
      };
      gapEnd = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawRotatedBox (getExtent() * scale);
         }
      };
      gapStep = new Indicator(alignContext.x, alignContext.y, alignContext.z)
      {
         @Override
         public void draw(final ShapeDrawer shapeDrawer)
         {
            shapeDrawer.drawBoxIcon (getExtent() * scale);
         }
      };


      // Popup owned by alignContext.parent and given 250 dp converted to pixels for the current
      // display.
      this.toolbar = new PopupMenu(alignContext.parent, DisplayUtil.dpToPixels(250f));
      // Layout order: Advanced, spacer, the Align to Page toggle, spacer, the six align items,
      // spacer, then the two distribute items, with every spacer given 6.
      this.toolbar.addIndicatorItem(advancedItem, gapHalfWidth);

      toolbar.addSpacer(6);

      this.toolbar.addToggleItem(alignToPage, scaleItem, false);

      toolbar.addSpacer(6);

      // These pairs decide the icon beside each caption; for example, Align Vertically shows
      // gapRight and Align Bottom shows gapCentreY.
      this.toolbar.addIndicatorItem(alignLeftItem, gapLeft);
      this.toolbar.addIndicatorItem(alignVerticalCentreItem, gapRight);
      this.toolbar.addIndicatorItem(alignRightItem, gapBottom);
      this.toolbar.addIndicatorItem(alignTopItem, gapTop);
      this.toolbar.addIndicatorItem(alignHorizontalCentreItem, gapCentreX);
      this.toolbar.addIndicatorItem(alignBottomItem, gapCentreY);

      toolbar.addSpacer(6);

      this.toolbar.addIndicatorItem(distributeVerticalItem, gapStep);
      this.toolbar.addIndicatorItem(distributeHorizontalItem, gapEnd);
   }

   /**
    * Passes this popup and the item that triggered it to the toolbar's drawSelectionTop.
    */
   public void addToDocument(final ToolBar toolBar, final MenuItem targetItem)
   {
      toolBar.drawSelectionTop(AlignMenu.this.toolbar, targetItem);
   }

   /**
    * Returns true when the selection was changed and recorded in history. It returns false when
    * the selection is of neither handled type, when a MultiSelection holds one item or none, or
    * when a SelectionTransform's align returns false.
    */
   public boolean align(final ArrangeAction alignAction)
   {
      // The drawing lock is taken before this object's monitor; any other code that holds both
      // must take them in the same order, or two threads can deadlock.
      synchronized (context.getDrawingLock())
      {
         synchronized (this)
         {
            final CommandHistory commandHistory = context.getHistory();
            final HistoryState selection = context.getSelectionState().getCurrent();

            // A selection of neither type, including null, skips both branches and returns false.
            if (selection instanceof ItemChange)
            {
               final DrawableNode element = ((ItemChange) selection).getElement();
               final SelectionTransform selectionTransaction = new SelectionTransform(element);
               selectionTransaction.setIndex(context.getCurrentIndex());
               // The transaction becomes the active history entry before align runs, and each
               // outcome of align ends in commitActive or cancelActive, so no entry is left open.
               commandHistory.beginActive(selectionTransaction);
               if (selectionTransaction.align(alignAction, context))
               {
                  // The drawing is marked modified and redrawn before the entry is committed.
                  context.notifyModified();
                  context.invalidate();
                  commandHistory.commitActive();
                  return true;
               }
               // Rolls back the active entry and falls through to return false.
               commandHistory.cancelActive();
            }
            else if (selection instanceof MultiSelection)
            {
               final MultiSelection multiSelection = (MultiSelection) selection;
               // One item or none returns false with nothing recorded.
               if (multiSelection.getItemCount() > 1)
               {
                  // Unlike the single-element path, this action also gets the Align to Page state,
                  // read at the moment of the call.
                  Action action = new ValueAction(multiSelection, alignAction, alignToPage.isSelected());
                  action.setIndex(context.getCurrentIndex());
                  // executeAndRecord applies the action and adds it to history in one step, with
                  // no cancel path here.
                  context.getHistory().executeAndRecord(action);
                  context.notifyModified();
                  context.invalidate();
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * A MultiSelection activates the Align to Page toggle and both distribute items, and an
    * ItemChange deactivates them. Any other selection, including null, leaves them as they are.
    * The six align items are not touched here, and setActive's result is ignored.
    */
   public void onSelectionChanged(final HistoryState selection)
   {
      MenuItem menuItem;
      boolean enable;
      if (selection instanceof MultiSelection)
      {
         enable = true;
         menuItem = this.alignToPage;
         menuItem.setActive(enable);
         this.distributeHorizontalItem.setActive(enable);
         this.distributeVerticalItem.setActive(enable);
      }
      else if (selection instanceof ItemChange)
      {
         enable = false;
         menuItem = this.alignToPage;
         menuItem.setActive(enable);
         this.distributeHorizontalItem.setActive(enable);
         this.distributeVerticalItem.setActive(enable);
      }
   }
}
