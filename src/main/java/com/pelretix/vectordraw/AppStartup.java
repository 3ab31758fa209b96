/*
 * Runs a one-off background load of the icon set and lets other code check or wait for it.
 * startLoading locks a latch, then starts a thread that loads the icons and releases the latch in
 * a finally block, so the latch opens even when loading throws. isBusy reports whether the latch
 * is still locked and waitUntilLoaded blocks on it. If isBusy runs before startLoading, it writes
 * a debug log file and shows a message.
 */
package com.pelretix.vectordraw;

import com.pelretix.vectordraw.icon.ShapeIconManager;
import com.pelretix.vectordraw.util.ReadWriteLatch;

public class AppStartup {

    private static final ReadWriteLatch loadLatch = new ReadWriteLatch();

    /**
     * Volatile so the flag set by the thread calling startLoading is seen by threads calling
     * isBusy.
     */
    private static volatile boolean started = false;
    public static boolean isBusy(){
        if (!started) {
            DebugLog.log("busyLoading, not started yet");
            App.showMessage("busyLoading, not started yet", true);
        }
        App.log("APPSTARTUP", "busyLoading");
        return loadLatch.isLocked();
    }

    public static void startLoading(){
        App.log("APPSTARTUP", "acquireUninterruptibly");
        // Locking before the thread starts leaves no window in which a waiter finds the latch open
        // before loading has begun.
        loadLatch.acquire();
        started = true;
        final Thread bgThread = new StartupThread( new Runnable() {
                @Override
                public void run() {
                    try {
                        final long start = App.logStart("APPSTARTUP", "load");
                        final ShapeIconManager iconManager = ShapeIconManager.forIconSet(ShapeIconManager.IconSet.FontAwesome);
                        iconManager.load();
                        App.logElapsed("APPSTARTUP", "load done", start);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        App.log("APPSTARTUP", "release");
                        loadLatch.release();
                    }
                }
        });
        bgThread.start();

    }
    public static void waitUntilLoaded(){
        App.log("APPSTARTUP", "waitUntilLoaded");
        loadLatch.awaitUnlocked();
        App.log("APPSTARTUP", "waitUntilLoaded done");
    }
}
