// Stand-in for com.google.android.gms.ads.AdListener (the ads service, which is not rebuilt here).
package com.google.android.gms.ads;

/**
 * Told how loading an ad went.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
