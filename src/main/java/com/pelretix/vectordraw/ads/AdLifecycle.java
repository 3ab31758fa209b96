/*
 * Lifecycle hooks for an ad unit; every method body here is empty, so calling onCreate, load,
 * onPause or onResume has no effect.
 */
package com.pelretix.vectordraw.ads;

import android.app.Activity;

public class AdLifecycle {

    public void onCreate(Activity activity) {
    }

    public void load(Activity activity, Callback callback, String adUnitId) {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public static interface Callback {
    }
}
