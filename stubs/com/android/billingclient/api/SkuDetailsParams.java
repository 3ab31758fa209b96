// Stand-in for com.android.billingclient.api.SkuDetailsParams (the Play billing service, which is not rebuilt here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The type and skus of a product details query.
 */
public class SkuDetailsParams {

    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds SkuDetailsParams. */
    public static class Builder {

        private List<String> skus = new ArrayList<>();

        /** The stand-in store sells one type of product, so the type changes nothing. */
        public Builder setType(String skuType) {
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
