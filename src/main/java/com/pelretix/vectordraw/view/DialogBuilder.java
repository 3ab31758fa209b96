/*
 * Builds a dialog body by stacking views into one vertical LinearLayout made at construction, then
 * shows it in a Dialog. Each add method wraps a view or label in layout params and appends it, so
 * rows appear top to bottom in call order. createDialog puts the layout in an untitled, cancelable
 * Dialog and registers a dismiss listener that drops both the layout and dialog references.
 * Content must therefore be added before the dialog is created, and show and showWithOutsideCancel
 * create and show in one step. createMenuRow is a static helper that builds a header bar pairing
 * an existing label view with a button that opens a popup menu.
 */
package com.pelretix.vectordraw.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.MenuItem;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.menu.PopupMenu;

public class DialogBuilder
{
   /**
    * The vertical layout that every add method appends to; getContext reads from it, so it must be
    * non-null whenever a view is added.
    */
   LinearLayout content = null;
   /**
    * Set by createDialog; null before the first dialog is created and again after a dismissal.
    */
   Dialog dialog = null;

   /**
    * Builds a horizontal header row and returns it without adding it anywhere: the label view is
    * on the left and a dot-drawing ModeButton is on the right, with the button opening the given
    * menu when pressed.
    */
   public static LinearLayout createMenuRow(TextLabel startupThread, final PopupMenu menu) {
       LinearLayout menubar = new LinearLayout(startupThread.getView().getContext());
       menubar.setOrientation(LinearLayout.HORIZONTAL);
       menubar.setBackgroundColor(App.headerColor);

       // Contains the main view
       LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
       // Weight 1 makes the label take all the width left after the wrap-content button is
       // measured, which pushes the button to the right end.
       cp.weight = 1;
       menubar.addView(startupThread.getView(), cp);

       // Menu button
       final float tile = Sizes.getHandleSize();
       final float thickLine = Sizes.getThickLineWidth();
       final float thinLine = Sizes.getBoldLineWidth();
       // Final because the anonymous ActionItem below captures this button to pass it as the
       // popup's anchor.
       final ModeButton menuButton = new ModeButton(startupThread.getView().getContext());
       menuButton.bindModel(new ActionItem(0, "Menu") {

           @Override
           public void perform() {
               menu.showAnchored(menuButton, Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.LEFT);
           }
       }, new Indicator(tile, thickLine, thinLine) {
           @Override
           public void draw(ShapeDrawer render) {
               render.drawDots(getExtent());
           }
       });

       LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
       // Centers the button vertically at the right end of the row; its height matches the row
       // because of FILL_PARENT.
       up.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

       menubar.addView(menuButton, up);
       return menubar;
   }

   /**
    * Only creates the light-gray vertical content layout; no dialog exists until createDialog.
    */
   public DialogBuilder(Context context)
   {
      content = new LinearLayout(context);
      content.setBackgroundColor(WidgetFactory.LIGHT_GRAY);
      content.setOrientation(LinearLayout.VERTICAL);
   }

   public DialogBuilder(FragmentActivity context)
   {
      content = new LinearLayout(context);
      content.setBackgroundColor(WidgetFactory.LIGHT_GRAY);
      content.setOrientation(LinearLayout.VERTICAL);
   }

   private Context getContext()
   {
      return content.getContext();
   }

   /**
    * Builds single-line header text: a long label is cut with an ellipsis at the end instead of
    * wrapping. Padding 6 and text size 26 are scaled by DisplayUtil, and the size is applied in
    * pixel units, so the scaled value is not scaled a second time. No background is set here; each
    * caller supplies its own.
    */
   private TextView createLabel(CharSequence label)   
   {
      TextView result = new TextView(getContext());
      result.setText(label);
      result.setTextColor(App.headerTextColor);
      result.setMaxLines(1);
      result.setEllipsize(TextUtils.TruncateAt.END);
      result.setHorizontallyScrolling(true);
      int kPadding = DisplayUtil.scalePadding(6);
      result.setPadding(kPadding, kPadding, kPadding, kPadding);
      final float kSize = DisplayUtil.scaleText(26);
      result.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSize);
      return result;
   }
   /**
    * Adds the header-colored label across the full width of the dialog.
    */
   public void addLabel(CharSequence label)
   {
      TextView result = createLabel(label);      
      result.setBackgroundColor(App.headerColor);
      content.addView(result, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
   }
   
   
   /**
    * Same header layout as addLabelWithMenu, but the right-hand button is bound to the caller's
    * own menu item and indicator instead of a popup.
    */
   public void addLabelWithButton(CharSequence label, MenuItem menuItem, Indicator indicator) {
       LinearLayout collapse = new LinearLayout(getContext());
       collapse.setOrientation(LinearLayout.HORIZONTAL);
       collapse.setBackgroundColor(App.headerColor);

       TextView result = createLabel(label);


       LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
       cp.gravity = Gravity.LEFT;
       // Weight 1 gives the label the width left over after the wrap-content button, so the button
       // stays at the right edge.
       cp.weight = 1;

       collapse.addView(result, cp);

       final ModeButton modeButton = new ModeButton(getContext());
       modeButton.bindModel(menuItem, indicator);

       LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
       up.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

       collapse.addView(modeButton, up);

       content.addView(collapse, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
   }

   public void addLabelWithMenu(CharSequence label, final PopupMenu menu) {
      // A null menu falls back to a plain header label, so callers can pass an optional menu.
      if (menu == null) {
          addLabel(label);
      } else {
          LinearLayout collapse = new LinearLayout(getContext());
          collapse.setOrientation(LinearLayout.HORIZONTAL);
          collapse.setBackgroundColor(App.headerColor);

          TextView result = createLabel(label);

          LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
          cp.gravity = Gravity.LEFT;
          cp.weight = 1;

          collapse.addView(result, cp);

          // Menu button
          final float tile = Sizes.getHandleSize();
          final float thickLine = Sizes.getThickLineWidth();
          final float thinLine = Sizes.getBoldLineWidth();

          final ModeButton menuButton = new ModeButton(getContext());
          menuButton.bindModel(new ActionItem(0, "Menu") {

              @Override
              public void perform() {
                  menu.showAnchored(menuButton, Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.LEFT);
              }
          }, new Indicator(tile, thickLine, thinLine) {
              @Override
              public void draw(ShapeDrawer render) {
                  render.drawDots(getExtent());
              }
          });

          LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
          up.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

          collapse.addView(menuButton, up);

          content.addView(collapse, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
      }
   }
   /**
    * Adds the adapter's view across the full width.
    */
   public void addCustom(String label, IconPickerAdapter drawer)
   {
      content.addView(drawer.getView(), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
   }
   
   /**
    * Both dimensions wrap the view, and RIGHT gravity places it at the right edge of the vertical
    * layout.
    */
   public void addEndAligned(View view)
   {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.RIGHT;
      content.addView(view, lp);      
   }

   /**
    * Wraps the view in a full-width FrameLayout so the given gravity positions it within the whole
    * row, including vertical and center gravities inside the frame.
    */
   public void addAligned(View view, int gravity)
   {
      FrameLayout aligner = new FrameLayout(view.getContext());
      FrameLayout.LayoutParams alignerLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      alignerLP.gravity = gravity;
      aligner.addView(view, alignerLP);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      content.addView(aligner, lp);      
   }


   public void addWrapped(View view)
   {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      content.addView(view, lp);      
   }
   
   /**
    * A 2-pixel-tall line across the full width.
    */
   public void addDivider()
   {
      content.addView(WidgetFactory.createDivider(getContext()), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 2));
   }
   
   /**
    * A title with font size 22.
    */
   public void addHeader(CharSequence label)
   {
      addTitle(label, 22);
   }

   /**
    * Black text on the title color, with padding 2 scaled by App.scaleSize. The font size is
    * scaled by DisplayUtil and applied in pixel units.
    */
   public void addTitle(CharSequence label, final int fontSize)
   {
      TextView result = new TextView(getContext());
      result.setBackgroundColor(App.titleColor);
      result.setText(label);
      result.setTextColor(Color.BLACK);
      int kPadding = App.scaleSize(2);
      result.setPadding(kPadding, kPadding, kPadding, kPadding);
      final float kSize = DisplayUtil.scaleText(fontSize);
      result.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSize);
      addFullWidth(result);
   }

   /**
    * Adds a view that will fill the full width of the parent layout.
    * @param view the view to be added
    */
   public void addFullWidth(View view)
   {
      LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      content.addView(view, lp);      
   }
   
   public void addViewWidth(View view, int width)
   {
      LayoutParams lp = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
      content.addView(view, lp);      
   }

   public void addViewSized(View view, int width, int height)
   {
      LayoutParams lp = new LinearLayout.LayoutParams(width, height);
      content.addView(view, lp);      
   }
   
   public void addViewWithParams(View view, LinearLayout.LayoutParams lp)
   {
      content.addView(view, lp);      
   }
   
   public void addView(View view)
   {
      content.addView(view);      
   }

   /**
    * Drops both references so the layout and dialog can be garbage collected after dismissal.
    * After this, getContext has no layout to read, so the builder cannot add views or create
    * another dialog.
    */
   private void clearReferences()
   {
      content = null;
      dialog = null;
   }

   
   /**
    * Stores the new dialog in the field so that dismiss and isShowing can see it. The back key
    * always cancels; touches outside the dialog cancel only when canCancelOutside is true.
    */
   public Dialog createDialog(boolean canCancelOutside)
   {
         dialog = new Dialog(getContext());
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setCancelable(true);
         dialog.setCanceledOnTouchOutside(canCancelOutside);
         // content is null only after an earlier dismissal has cleared it.
         if (content != null)
         {
            dialog.setContentView(content);
         }
         // Runs on every dismissal, including cancels from the back key or from touches outside.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
               clearReferences();
            }
            
         });

         return dialog;
   }

   public void dismiss()
   {
      // Does nothing if no dialog was created or the reference was already cleared by a dismissal.
      if (dialog != null)
      {
         dialog.dismiss();
      }      
   }

   public View getView()
   {
      return content;
   }
   
   public boolean isShowing()
   {
      // Returns false before any dialog exists and after a dismissal clears the reference.
      return dialog != null && dialog.isShowing();
   }

   /**
    * The default lets a touch outside the dialog cancel it.
    */
   public void show()
   {
      showWithOutsideCancel(true);
   }

   public void showWithOutsideCancel(boolean allowCancel)
   {
      // Each call builds a new Dialog and replaces the stored one.
      createDialog(allowCancel).show();
   }
   
}
