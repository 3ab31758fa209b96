// Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the purchase history.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
