/*
 * Extends DialogBuilder by placing the content layout inside a ScrollContainer and using that
 * container as the dialog's view. The container limits the dialog window's height to
 * App.maxDialogHeight whenever its own measured height is larger. It also stops scrolling while a
 * child has asked it not to intercept touches, and clears that lock at each gesture's start and
 * end. createDialog builds the dialog like the parent does, but sets the scroller as the content
 * and animates layout changes.
 */
package com.pelretix.vectordraw.view;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;

/**
 * Builds dialogs whose content may exceed the screen height.
 * It wraps the content within a scrollable container.
 */
public class ScrollDialogBuilder extends DialogBuilder
{
   /**
    * Built in the constructor around content, so the scroller becomes content's parent.
    */
   ScrollContainer scroller;
   private class ScrollContainer extends ScrollView
   {
      /**
       * True while a child has disallowed touch interception during the current gesture.
       */
      private boolean touchLocked = false;

      public ScrollContainer(Context context)
      {
         super(context);
      }

      /**
       * Reused on each measure to copy the window's attributes, so the current width is kept when
       * only the height is limited.
       */
      WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
      
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
         // Measuring first makes getMeasuredHeight reflect the content. With a maximum of 800, a
         // measured height of 1200 sets the window to 800 tall at the same width; a height of 600
         // leaves it unchanged.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         if (dialog != null)
         {
            Window window = dialog.getWindow();
            if (window != null)
            {
               layoutParams.copyFrom(window.getAttributes());
               int maxHeight = App.maxDialogHeight();
               if (this.getMeasuredHeight() > maxHeight)
               {
                  window.setLayout(layoutParams.width, maxHeight);
               }
            }
         }
      }

      @Override
      protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
      {
         // Reports focus as handled without passing it on, so a focus request on the scroller does
         // not give focus to any child.
         return true;
      }

      @Override
      public boolean onTouchEvent(MotionEvent event)
      {
         if (touchLocked)
         {
            // While locked, the scroller ignores the touch and leaves the gesture to the child.
            return false;
         }
         return super.onTouchEvent(event);
      }

      @Override
      public boolean dispatchTouchEvent(MotionEvent event)
      {
         int action = event.getActionMasked();
         if (action == MotionEvent.ACTION_DOWN)
         {
            // Clearing the lock before dispatch means a lock left from an earlier gesture cannot
            // block a new one.
            touchLocked = false;
         }
         boolean handled = super.dispatchTouchEvent(event);
         if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
         {
            // Cleared after dispatch, so the next gesture starts unlocked even if the child never
            // released the lock.
            touchLocked = false;
         }
         return handled;
      }

      /**
       * A child that disallows interception also locks scrolling here until it releases or the
       * gesture ends, so dragging that child does not move the list.
       */
      @Override
      public void requestDisallowInterceptTouchEvent(boolean disallow)
      {
         this.touchLocked = disallow;
         super.requestDisallowInterceptTouchEvent(disallow);
      }

      @Override
      public void scrollBy(int x, int y)
      {
         // Scroll calls made in code are blocked while locked, as touch scrolling is.
         if (touchLocked)
         {
            return;
         }
         super.scrollBy(x, y);
      }

      @Override
      public void scrollTo(int x, int y)
      {
         if (touchLocked)
         {
            return;
         }
         super.scrollTo(x, y);
      }
   }
   
   public ScrollDialogBuilder(Context context)
   {
      super(context);
      scroller = new ScrollContainer(context);
      scroller.addView(content);
   }

   public ScrollDialogBuilder(FragmentActivity context)
   {
      super(context);
      scroller = new ScrollContainer(context);
      scroller.addView(content);
   }

   /**
    * Needed because the parent's getContext is private; it reads the same content layout.
    */
   private Context getContext()
   {
      return content.getContext();
   }

   public void scrollToBottom()
   {
      // Like any scrollTo here, this does nothing while a child holds the touch lock.
      scroller.scrollTo(0, scroller.getBottom());
   }

   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   @Override
   public Dialog createDialog(boolean canCancelOutside)
   {
      dialog = new Dialog(getContext());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(canCancelOutside);
      // The scroller, not content, is set as the dialog view, because content already has the
      // scroller as its parent.
      dialog.setContentView(scroller);
      // LayoutTransition needs API 11, so older platforms skip the animation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         LayoutTransition transition = new LayoutTransition();  
         scroller.setLayoutTransition(transition);
      }      
      return dialog;
   }

}
