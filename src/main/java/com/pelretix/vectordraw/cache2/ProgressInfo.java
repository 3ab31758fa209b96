/*
 * Carries an optional message and an optional progress value for one progress update, with null
 * marking a part as absent.
 */
package com.pelretix.vectordraw.cache2;

public class ProgressInfo {
   private CharSequence message = null;
   private Integer progress = null;

   public CharSequence getMessage() { return message; }
   public int getProgress() { return (progress == null) ? 0 : progress.intValue(); }
   public boolean hasMessage() { return (message != null); }
   public boolean hasProgress() { return (progress != null); }
}
