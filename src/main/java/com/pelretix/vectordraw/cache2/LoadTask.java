/*
 * Runs a LoadingTask job on an AsyncTask background thread and ties its lifecycle to a PageCache
 * entry and an optional LoadingDialog. onPreExecute registers the task under the job's key and
 * shows the dialog, doInBackground runs the job, and onPostExecute or onCancelled ends the job,
 * removes the entry and detaches and dismisses the dialog.
 */
package com.pelretix.vectordraw.cache2;

import android.os.AsyncTask;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;

public class LoadTask extends AsyncTask<Void, ProgressInfo, Void> {

   // Constructor
   LoadTask(String key, PageCache cache, LoadingDialog dialog, LoadingTask job) {
      this.cache = cache;
      this.dialog = dialog;
      if (dialog != null) {
         dialog.setTask(this);
      }
      this.job = job;
      job.setLoadTask(this);
   }
   
   // Variables
   private final PageCache cache;
   private final LoadingDialog dialog;
   private final LoadingTask job;

   public void dismissDialog() {
      if (this.dialog != null) {
         this.dialog.dismiss();
      }
   }
   
   public void showDialog(AppActivity activity) {
      if (this.dialog != null) {
         this.dialog.show(activity);
      }
   }
   
   @Override
   protected Void doInBackground(Void... params) {
      job.runInBackground();
      return null;
   }

   @Override
   protected void onPostExecute(Void param) {
      this.job.onComplete();
      // Once unregistered, hideAll and showAll no longer touch this task's dialog.
      cache.unregister(job.key);
      if (this.dialog != null) {
         this.dialog.setTask(null);
         this.dialog.dismiss();
      }
   }
   
   @Override
   protected void onProgressUpdate(ProgressInfo... param) {
      if (this.dialog != null) {
         // Only the first ProgressInfo of a batch is shown.
         if (param != null && param.length > 0) {
            this.dialog.update(param[0]);
         }
      }
   }

   @Override
   protected void onCancelled() {
      this.job.onCancelled();
      cache.unregister(job.key);
      if (this.dialog != null) {
         this.dialog.setTask(null);
         this.dialog.dismiss();
      }
   }

   @Override
   protected void onPreExecute() {
      cache.register(job.key, this);
      this.job.onPrepare();
      if (this.dialog != null) {
         this.dialog.show(App.getCurrentActivity());
      }
   }
}
