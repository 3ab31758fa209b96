/*
 * Base for background jobs: start hands the job to the PageCache singleton under its key, and the
 * hooks then run in order: prepare, background work, then complete or cancelled.
 */
package com.pelretix.vectordraw.cache2;

/**
 * A piece of work run in the background by a LoadTask behind an optional LoadingDialog, and
 * registered in the PageCache under its key while it runs.
 */
public abstract class LoadingTask {
   public final String key;
   /**
    * Null until the running LoadTask sets it through setLoadTask.
    */
   private LoadTask loadTask = null;

   public LoadingTask(String key) {
      this.key = key;
   }

   /**
    * Called by the LoadTask that runs this job.
    */
   void setLoadTask(LoadTask task) {
      this.loadTask = task;
   }

   /**
    * Starts the job in the background; the dialog, if any, is shown while it runs.
    */
   public void start(LoadingDialog dialog) {
      // The key is what the shared cache registers this run under while it lasts.
      PageCache.getInstance().startLoad(key, this, dialog);
   }

   /** Runs on the UI thread before the background work. */
   public void onPrepare() {}

   /** The work itself, run on a background thread. */
   public abstract void runInBackground();

   /** Runs on the UI thread after the background work. */
   public void onComplete() {}

   /** Runs on the UI thread instead of onComplete when the job was cancelled. */
   public void onCancelled() {}
}
