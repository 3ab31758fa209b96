// Stand-in for com.android.billingclient.api.BillingClientStateListener (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

/**
 * Told when the connection to the billing service is set up or lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
