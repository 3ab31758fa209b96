/*
 * A LinearLayout, vertical by default or horizontal, that turns labels or TextButtons into items
 * and appends them as children in call order, with a divider before each item except the first.
 * Each Item takes a consecutive index from itemCount and forwards its button's clicks and long
 * clicks to the one listener set with setListener. The listener is read when an event happens, so
 * it may be set before or after items are added. Added items are not kept in a list; the returned
 * Item is the caller's only handle.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.VersionManager;

/**
 * An interactive container layout (LinearLayout) that displays a list of clickable items (TextButton). 
 * It handles click and long-click events via an OnItemActionListener and adds 
 * dividers between items.
 */
public class ItemListLayout extends LinearLayout
{
   /**
    * The next item's index; the item given index 0 gets no divider.
    */
   private int itemCount = 0;
   /**
    * Decides both the divider shape and the item layout params. It is set only by the constructor,
    * so it is fixed before any item is added.
    */
   private boolean vertical = true;

   public boolean isVertical()
   {
      return vertical;
   }

   private OnItemActionListener listener = null;
   
   /**
    * Constructing an Item adds its views to the enclosing layout right away, so the order of
    * construction is the order on screen.
    */
   public class Item
   {
      private int index;
      private View divider = null;
      private TextButton button = null;

      public Item(TextButton button, int index, boolean middleAligned)
      {
         this.index = index;
         this.button = button;
         setup(middleAligned);
      }

      protected Item(CharSequence label, int index)
      {
         this.index = index;
         button = WidgetFactory.createTextButton(getContext(), label);
         setup(false);
      }

      /**
       * Wires both click listeners, then appends the divider and the button, in that order.
       */
      private void setup(boolean middleAligned)
      {
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
               if (listener != null)
               {
                  listener.onItemClick(Item.this);
               }
            }
         });
         button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
               if (listener != null)
               {
                  return listener.onItemLongClick(Item.this);
               }
               // With no listener, returning false leaves the long click unconsumed.
               return false;
            }
         });
         // Every item except the first gets a divider, so n items get n-1 dividers: a 2-pixel-tall
         // full-width line in a vertical list, or a 2-pixel-wide full-height line in a horizontal
         // one.
         if (index > 0)
         {
            divider = WidgetFactory.createDivider(getContext());
            if (isVertical())
            {
               addView(divider, new LayoutParams(LayoutParams.FILL_PARENT, 2));
            }
            else
            {
               addView(divider, new LayoutParams(2, LayoutParams.FILL_PARENT));
            }
         }
         LayoutParams lp;
         if (isVertical())
         {
            lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
         }
         else
         {
            // In a horizontal list, width 0 with weight 1 gives every button an equal share of the
            // row; middleAligned stretches the button to the full row height instead of its
            // content height.
            if (middleAligned)
               lp = new LayoutParams(0, LayoutParams.FILL_PARENT);
            else
               lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
         }
         addView(button, lp);
      }

      public int getIndex()
      {
         return index;
      }

   }

   /**
    * Only the click method has to be implemented; the long-click default returns false, which
    * leaves the event unconsumed.
    */
   public abstract static class OnItemActionListener
   {
      /**
       * Called when an item is clicked.
       * @param item the item that was clicked
       */
      public abstract boolean onItemClick(Item item);
      /**
       * Called when an item is long clicked.
       * @param item the item that was long clicked
       * @return true if the long click was consumed
       */
      public boolean onItemLongClick(Item item)
      {
         return false;
      }
   }
   
   @SuppressWarnings("deprecation")
   public ItemListLayout(Context context)
   {
      super(context);
         // The vertical field keeps its default of true, which matches this orientation.
         setOrientation(LinearLayout.VERTICAL);
         setBackgroundColor(Color.WHITE);
   }

   @SuppressWarnings("deprecation")
   public ItemListLayout(Context context, boolean vertical)
   {
      super(context);
      if (vertical)
      {
         setOrientation(LinearLayout.VERTICAL);
      }
      else
      {
         this.vertical = false;
         setOrientation(LinearLayout.HORIZONTAL);
      }
      setBackgroundColor(Color.WHITE);
   }

   public Item addItem(TextButton button, boolean middleAligned)
   {
      // The post-increment gives this item the current count as its index, so indices start at 0
      // and run consecutively.
      Item result = new Item(button, itemCount++, middleAligned);
      return result;
   }

   public void setListener(OnItemActionListener listener)
   {
      this.listener = listener;
   }

   public Item addTextItem(CharSequence label)
   {
      // The button is styled by WidgetFactory.createTextButton and uses the default, non-stretched
      // layout.
      return new Item(label, itemCount++); 
   }

   public Item addResourceItem(String name, VersionManager.FeatureLock featureLock)
   {
      // Available features get a plain text item and the others a locked-overlay button.
      if (featureLock.isLocked())
      {
         return new Item(name, itemCount++);
      }
      else
      {
         TextButton button = VersionManager.createLockedOverlay(getContext(), name, featureLock);
         return new Item(button, itemCount++, false);         
      }
   }

}
