/*
 * Tracks running LoadTasks by key so their dialogs can be hidden and shown again as a group while
 * the loads continue. Tasks add themselves in onPreExecute and remove themselves when they finish
 * or are cancelled, and one lock guards the map for these calls and the group operations.
 */
package com.pelretix.vectordraw.cache2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;

import java.util.HashMap;
import java.util.Map;

public class PageCache {
   public static PageCache getInstance() { return App.getPageCache(); }
   
   // Variables
   private final Object lock = new Object();
   private Map<String, LoadTask> pages = new HashMap<String, LoadTask>();

   public void hideAll() {
      synchronized(lock) {
         // Hide all active loading tasks
         for (Map.Entry<String,LoadTask> entry : pages.entrySet()) {
            entry.getValue().dismissDialog();
         }
      }
   }
   
   public void showAll(AppActivity activity) {
      synchronized(lock) {
         // Show all active loading tasks
         for (Map.Entry<String,LoadTask> entry : pages.entrySet()) {
            entry.getValue().showDialog(activity);
         }
      }
   }
   
   public void register(String key, LoadTask task) {
      synchronized(lock) {
         // A second task with the same key replaces the first entry.
         pages.put(key, task);
      }
   }

   public void unregister(String key) {
      synchronized(lock) {
         pages.remove(key);
      }
   }
   
   public void startLoad(String key, LoadingTask logic, LoadingDialog dialog) {
      synchronized(lock) {
         // Create the task and start
         LoadTask task = new LoadTask(key, this, dialog, logic);
         // execute runs onPreExecute on this thread, so register takes the same reentrant lock and
         // the task is listed before startLoad returns.
         task.execute((Void)null);
      }
   }
}
