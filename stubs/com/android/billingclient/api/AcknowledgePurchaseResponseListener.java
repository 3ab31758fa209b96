// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

/**
 * Told whether a purchase was acknowledged.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
