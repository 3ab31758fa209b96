/*
 * Billing calls onUpdate, which posts to the main handler and calls whatever listener is set when
 * the post runs; only one listener is kept, and a null one turns refreshes into no-ops.
 */
package com.pelretix.vectordraw;

/**
 * Connects the main menu's lifecycle to billing: starts it when the menu is created, resumes it
 * with the menu, and hands billing's purchase updates to the menu's listener on the main thread.
 */
public class AppLifecycle {

    public interface LifecycleCallback {
        void onRefresh();
    }

    private static volatile LifecycleCallback listener = null;

    public static void onActivityCreated() {
        BillingRequests.onCreate();
        BillingRequests.setLifecycleCallback(new BillingRequests.LifecycleCallback() {
            @Override
            public void onUpdate() {
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Read once so a listener cleared between the check and the call is never
                        // called as null.
                        LifecycleCallback current = listener;
                        if (current != null) current.onRefresh();
                    }
                });
            }
        });
    }

    public static void onActivityResumed() {
        BillingRequests.onResume();
    }

    /** Replaces the listener that gets the refresh. */
    public static void setListener(LifecycleCallback callback) {
        listener = callback;
    }
}
