/*
 * Keeps the settings for a progress dialog so it can be rebuilt for whichever activity is current.
 * show creates a fresh ProgressDialog from the stored style, message, max and cancel flag. update
 * writes the new message and progress into both the fields and the live dialog. dismiss drops the
 * live dialog, and a user cancel cancels the LoadTask given to setTask.
 */
package com.pelretix.vectordraw.cache2;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.pelretix.vectordraw.AppActivity;

public class LoadingDialog {
   public enum DialogStyle {
      Hidden,
      ProgressBar,
      Spinner
   }
   
   private DialogStyle style;
   private int progress;
   private int max;
   private CharSequence message;
   private boolean cancelable;
   private LoadTask task = null;
   
   private ProgressDialog progressDialog = null;
   
   public LoadingDialog(DialogStyle style, CharSequence message, int progress, int max, boolean cancelable) {
      this.style = style;
      this.message = message;
      this.progress = progress;
      this.max = max;
      this.cancelable = cancelable;
   }
   
   public void dismiss() {
      if (progressDialog != null) {
         progressDialog.dismiss();
         progressDialog = null;
      }
   }
   
   public void show(AppActivity activity) {
      // Any earlier dialog is dismissed first, so repeated calls, such as showAll moving the
      // dialog to a new activity, leave at most one window open.
      dismiss();
      if (activity == null) return;
      
      
      switch(style) {
         case ProgressBar:
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            break;
            
         case Spinner:
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            break;
            
         case Hidden:
         default:
            progressDialog = null;
            break;
      }

      if (progressDialog != null) {
         // A negative max, such as -1, gives an indeterminate bar; 0 or more sets a fixed range,
         // for example 100 for percentages.
         if (max >= 0) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(max);
         }
         else {
            progressDialog.setIndeterminate(true);
         }
         progressDialog.setMessage(message);
         progressDialog.setCancelable(cancelable);
         // An outside touch does not cancel the load.
         progressDialog.setCanceledOnTouchOutside(false);
         progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     if (task != null) {
                        // cancel(true) may interrupt the background thread, and AsyncTask then
                        // calls LoadTask.onCancelled instead of onPostExecute.
                        task.cancel(true);
                     }
                  }
               });
         progressDialog.show();
      }
   }
   
   public void update(ProgressInfo info) {
      if (progressDialog != null) {
         if (info.hasMessage()) {
            // Keeping the new message in the field means a later show reuses it.
            message = info.getMessage();
            progressDialog.setMessage(message);
         }
         if (info.hasProgress()) {
            progress = info.getProgress();
            progressDialog.setProgress(progress);
         }
      }
   }
   
   public void setTask(LoadTask task) {
      this.task = task;
   }
}
