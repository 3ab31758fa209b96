// Stand-in for com.android.billingclient.api.AcknowledgePurchaseParams (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

/**
 * Names the purchase to acknowledge by its token.
 */
public class AcknowledgePurchaseParams {

    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds AcknowledgePurchaseParams. */
    public static class Builder {

        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // There is no null check, whereas the library's build throws IllegalArgumentException
            // when no token is set.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
