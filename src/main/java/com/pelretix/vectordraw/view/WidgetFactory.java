/*
 * Static helpers that build and style views with shared colors, sizes and pressed feedback. Text
 * buttons get text size 22 and padding 6, both scaled by DisplayUtil, and black text that turns
 * gray when disabled. Their backgrounds are StateListDrawables that show App.pressedColour while
 * pressed and, otherwise, white or a white rectangle with a colored outline. createTextButton and
 * styleButton apply the same styling, one to a new button and one to an existing one. Dividers are
 * plain views filled with App.dividerColor and sized by the caller's layout params.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

/**
 * A factory class for creating and styling common UI widgets (buttons, dividers).
 * It centralizes the look and feel of the UI.
 */
public class WidgetFactory
{
	/**
	 * A near-white background, used by DialogBuilder for its content layout.
	 */
	public static final int LIGHT_GRAY = Color.rgb(245, 245, 245);
	/**
	 * Appends a divider line to a LinearLayout, oriented to match the layout.
	 */
   public static void addDivider(LinearLayout parent, int thicknessPixels)
   {
      View line;
      LinearLayout.LayoutParams lp;
      if (parent.getOrientation() == LinearLayout.VERTICAL)
      {
         line = createDivider(parent.getContext());
         lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, thicknessPixels);         
      }
      else
      {
         line = createDivider(parent.getContext());
         lp = new LinearLayout.LayoutParams(thicknessPixels, LayoutParams.FILL_PARENT);
      }
      parent.addView(line, lp);
   }

   // plain text button with a highlight while pressed
   public static TextButton createTextButton(Context context, CharSequence label)
   {
      TextButton result = new TextButton(context);
      // A null label skips both the text and the size, so the button keeps its default text size.
      if (label != null)
      {
         result.setText(label);
         final float kSize = DisplayUtil.scaleText(22);
         result.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSize);
      }
      result.setTextColor(createTextColors());
      int kPadding = DisplayUtil.scalePadding(6);
      result.setPadding(kPadding, kPadding, kPadding, kPadding);
      result.setBackgroundDrawable(null);
      // feedback 
      StateListDrawable highlight = new StateListDrawable();
      int highColor = App.pressedColour;
      int whiteColor = Color.WHITE;
      // StateListDrawable uses the first state that matches, so the pressed entry must come before
      // the wildcard, which matches every state.
      highlight.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(highColor));
      highlight.addState(StateSet.WILD_CARD, new ColorDrawable(whiteColor));
      
      result.setBackgroundDrawable(highlight);

      return result;
   }

   /**
    * The first matching state wins: an enabled button is black and a disabled one is gray.
    */
   public static ColorStateList createTextColors()
   {
      int black = Color.BLACK;
      return new ColorStateList(     
            new int[][] { 
               new int[] { android.R.attr.state_enabled },
               new int[] { -android.R.attr.state_enabled }, 
            }, 
            new int[] { 
               black, 
               Color.GRAY,
            }
      );
   }

   /**
    * Styled like createTextButton, but when not pressed the background is a white fill outlined
    * with a stroke bold wide in strokeColor.
    */
   public static TextButton createColoredButton(Context context, String label, final int strokeColor, final float bold)
   {
      TextButton result = new TextButton(context);
      if (label != null)
      {
         result.setText(label);
         final float kSize = DisplayUtil.scaleText(22);
         result.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSize);
      }         
      result.setTextColor(createTextColors());
      int kPadding = DisplayUtil.scalePadding(6);
      result.setPadding(kPadding, kPadding, kPadding, kPadding);
      result.setBackgroundDrawable(null);
      // feedback 
      Drawable background = new Drawable() {
         Paint slop, outline;

         // Creates both paints once, outside draw, and returns the drawable so that creating and
         // initializing it fit in one expression.
         public Drawable init()
         {
            slop = PaintFactory.createFill(Color.WHITE);
            outline = PaintFactory.createStroke(bold, strokeColor);
            return this;
         }
         
         @Override
         public void draw(Canvas canvas)
         {
            final Rect bounds = this.getBounds();
            // Fill first, then stroke, so the outline is drawn on top of the white.
            canvas.drawRect(bounds, slop);
            canvas.drawRect(bounds, outline);
         }

         @Override
         public int getOpacity()
         {
            // Reported as opaque because draw covers the whole bounds with white.
            return PixelFormat.OPAQUE;
         }

         @Override
         public void setAlpha(int alpha)
         {
         }

         @Override
         public void setColorFilter(ColorFilter cf)
         {
         }
      }.init();
      StateListDrawable highlight = new StateListDrawable();
      int gray = App.pressedColour;
      highlight.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(gray));
      // The pressed color replaces the outlined rectangle while the button is held down.
      highlight.addState(StateSet.WILD_CARD, background);
      
      result.setBackgroundDrawable(highlight);

      return result;
   }

   /**
    * Creates a solid color view to be used as a horizontal or vertical divider.
    */
   public static View createDivider(Context context)
   {
      // The caller's layout params decide whether the line is horizontal or vertical and how thick
      // it is.
      View result = new View(context);
      result.setBackgroundDrawable(new ColorDrawable(App.dividerColor));
      return result;
   }

   /**
    * Applies the same text, padding, color and pressed-highlight styling as createTextButton to a
    * button that already exists.
    */
   public static void styleButton(TextButton button, CharSequence label)
   {      
      if (label != null)
      {
         button.setText(label);
         final float kSize = DisplayUtil.scaleText(22);
         button.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSize);
      }
      button.setTextColor(createTextColors());
      int kPadding = DisplayUtil.scalePadding(6);
      button.setPadding(kPadding, kPadding, kPadding, kPadding);
      button.setBackgroundDrawable(null);
      // feedback 
      StateListDrawable highlight = new StateListDrawable();
      int gray = App.pressedColour;
      int white = Color.WHITE;
      // The pressed entry is added before the wildcard, since the first matching state is used.
      highlight.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(gray));
      highlight.addState(StateSet.WILD_CARD, new ColorDrawable(white));
      
      button.setBackgroundDrawable(highlight);
   }

}
