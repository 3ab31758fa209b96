// Stand-in for com.android.billingclient.api.SkuDetails (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

/**
 * A product the store offers, named by its sku.
 */
public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
