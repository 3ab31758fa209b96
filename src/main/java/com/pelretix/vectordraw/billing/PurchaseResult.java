/*
 * Carries the outcome of a purchase attempt to a PurchaseResultListener; only the purchased flag
 * is kept, and the SKU argument is not stored.
 */
package com.pelretix.vectordraw.billing;

public class PurchaseResult {
    private boolean purchased;

    PurchaseResult(String sku, boolean purchased) {
        this.purchased = purchased;
    }

    public interface PurchaseResultListener {
        public void onResult(PurchaseResult result);
    }

    public boolean isPurchased() {
        return purchased;
    }
}
