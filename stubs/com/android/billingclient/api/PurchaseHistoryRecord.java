// Stand-in for com.android.billingclient.api.PurchaseHistoryRecord (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

/**
 * A past purchase, as its JSON and signature.
 */
public class PurchaseHistoryRecord {

    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getSku() {
        return purchase.getSku();
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getSignature() {
        return purchase.getSignature();
    }
}
