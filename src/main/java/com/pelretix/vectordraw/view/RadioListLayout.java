/*
 * A radio group built as a LinearLayout. Each option is a RadioOption that knows its own index and
 * is stored in buttons in the order it was added, so the indices match list positions. Clicking an
 * option calls select, which checks that button, unchecks all the others, and may notify the
 * OnSelectedListener. selectSilently updates the checks and checkedIndex without notifying anyone.
 * The constructor flag decides whether options stack vertically or share a row in equal widths.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.layout.Sizes;

import java.util.ArrayList;

public class RadioListLayout extends LinearLayout
{
   /**
    * -1 means no option has been recorded as selected.
    */
   private int checkedIndex = -1;
   /**
    * Stays equal to buttons.size(), because every add increments it and appends one button.
    */
   private int nextIndex = 0;
   private boolean vertical;
   private ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
   private OnSelectedListener listener = null;
   
   public abstract static class OnSelectedListener
   {
      /**
       * Notifies when an option is selected.
       * @param index the index of the option selected
       * @param changed true if option the user selected is different to last time
       */
      public abstract void onSelected(int index, boolean changed);
   }
   
   /**
    * A click goes through the layout's select, so the group, not the single button, decides which
    * options are checked.
    */
   public class RadioOption extends RadioButton
   {
      public int index;

      public RadioOption(Context context, int index)
      {
         super(context);
         this.index = index;
         this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
               outer().select(RadioOption.this.index);
            }
            
         });
      }

      /**
       * Gives the anonymous click listener a handle on the enclosing layout.
       */
      final RadioListLayout outer()
      {
         return RadioListLayout.this;
      }      
   }
   
   @SuppressWarnings("deprecation")
   public RadioListLayout(Context activity, boolean vertical)
   {
      super(activity);
      this.vertical = true;
      if (vertical)
      {
         this.vertical = true;
         setOrientation(LinearLayout.VERTICAL);
      }
      else
      {
         this.vertical = false;
         setOrientation(LinearLayout.HORIZONTAL);
      }
   }
   
   /**
    * Appends a row: the radio label is ten characters wide by one handle tall, and after it comes
    * a square view one handle on each side.
    */
   public void addRowWithView(CharSequence label, View view)
   {
      final RadioButton item = new RadioOption(getContext(), nextIndex++);
      buttons.add(item);
      item.setText(label);
      final float kSize = DisplayUtil.scaleText(22);
      item.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSize);
      item.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

      int res = Sizes.getHandleSize();

      // Ten times the scaled text size: if scaleText(22) returned 33 pixels, the label would be
      // 330 pixels wide.
      final int kLabelWidth = (int)(DisplayUtil.scaleText(22) * 10); // just do 10 chars
      
      LinearLayout row = new LinearLayout(getContext());
      row.setOrientation(LinearLayout.HORIZONTAL);
      
      LayoutParams lp;
      lp = new LayoutParams(kLabelWidth, res);
      row.addView(item, lp);

      lp = new LayoutParams(res, res);
      row.addView(view, lp);

      // Vertical rows wrap their width; horizontal rows split the layout equally by weight.
      if (vertical)
      {
         lp = new LayoutParams(LayoutParams.WRAP_CONTENT, res);
      }
      else
      {
         lp = new LayoutParams(0, res);
         lp.weight = 1;
      }
      addView(row, lp);
   }
   
   public void addOption(CharSequence label)
   {
      final RadioButton item = new RadioOption(getContext(), nextIndex++);

      buttons.add(item);
      item.setText(label);
      final float kSize = DisplayUtil.scaleText(22);
      item.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSize);
      item.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

      int res = Sizes.getHandleSize();

      final int kLabelWidth = (int)(DisplayUtil.scaleText(22) * 10); // just do 10 chars
      LinearLayout.LayoutParams lp;
      if (vertical)
      {
         // Label width plus one handle equals the total width of a row from addRowWithView, so
         // plain options and rows with views line up.
         lp = new LayoutParams(kLabelWidth + res, res);
      }
      else
      {
         lp = new LayoutParams(0, res);
         lp.weight = 1;
      }
      addView(item, lp);
   }

   public void select(int index)
   {
      
      int count = buttons.size();
      
      // An out-of-range index, including -1, is ignored without changing any check or calling the
      // listener.
      if (index < 0 || index >= count)
      {
         return; // invalid call, fail silently
      }
      // Reselecting the option that is already checked skips the loop, since the checks are
      // already right.
      if (checkedIndex != index) // not needed/idempotent
      {
         for (int i = 0; i < count; i++)
         {
            RadioButton radio = buttons.get(i);
            radio.setChecked(i == index);
         }
      }
      boolean changed = true;

      if (checkedIndex >= 0)
      {
         // changed is false when the same option is chosen again, so the listener can tell a
         // repeated tap from a new choice.
         changed = checkedIndex != index;
         checkedIndex = index;
         if (listener != null)
         {
            listener.onSelected(index, changed);
         }
      }
      
   }

   /**
    * Sets the selection without calling onSelected. Asking for the option that is already selected
    * returns at once, before the range check runs.
    */
   public void selectSilently(int index)
   {
      if (checkedIndex == index)
      {
         return;
      }

      int count = buttons.size();
      
      if (index < 0 || index >= count)
      {
         return; // invalid call, fail silently
      }
      for (int i = 0; i < count; i++)
      {
         RadioButton radio = buttons.get(i);
         radio.setChecked(i == index);
      }      
      checkedIndex = index;
   }

   public void setListener(OnSelectedListener listener)
   {
      this.listener = listener;
   }
}
