// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the details of the queried products.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
