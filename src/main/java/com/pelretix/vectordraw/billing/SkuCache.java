/*
 * SKU-keyed store of product details and purchases, filled by BillingManager. Each map keeps the
 * latest entry per SKU, so later adds replace earlier ones. Entries with an empty SKU are refused,
 * and add then returns false. The status queries read the purchase state stored for a SKU.
 */
package com.pelretix.vectordraw.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

public class SkuCache {
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    private Map<String, Purchase> purchases = new HashMap<>();

    SkuCache() {
    }

    boolean addPurchase(Purchase purchase) {
        if (purchase.getSku().length() > 0) {
            purchases.put(purchase.getSku(), purchase);
            return true;
        }
        return false;
    }

    boolean addSkuDetails(SkuDetails details) {
        if (details.getSku().length() > 0) {
            skuDetails.put(details.getSku(), details);
            return true;
        }
        return false;
    }

    Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Both status checks return false for a SKU that has no stored purchase.
     */
    boolean isPending(String sku) {
        Purchase purchase = getPurchase(sku);
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
    }

    boolean isPurchased(String sku) {
        Purchase purchase = getPurchase(sku);
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }
}
