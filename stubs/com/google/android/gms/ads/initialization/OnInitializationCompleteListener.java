// Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener (the ads
// service, which is not rebuilt here).
package com.google.android.gms.ads.initialization;

/**
 * Told when the ads SDK has started.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
