// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the outcome of a purchase flow.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
