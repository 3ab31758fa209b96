// Stand-in for com.android.billingclient.api.BillingClient (the Play billing service, which is not rebuilt here).
// It connects at once and answers unpaid: no purchases, no history, and a purchase flow ends
// with the user cancelling. Only a test may give it purchases, through setPurchasesForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the stand-in store; its listeners are called later on the main thread, as the
 * service's are.
 */
public class BillingClient {

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Response codes of BillingResult. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {
        }
    }

    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the purchases the store then holds for this user (none by default). */
    public static synchronized void setPurchasesForTest(List<Purchase> testPurchases) {
        purchases.clear();
        purchases.addAll(testPurchases);
    }

    private static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    private static synchronized Purchase findPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /** The store offers every product asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : purchases()) {
            records.add(new PurchaseHistoryRecord(purchase));
        }
        handler.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The skuType is ignored, so every held purchase is returned whatever type is asked for.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        // The answer is OK even when no held purchase has the token, where the service reports an
        // error.
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /**
     * The flow starts (OK) and then ends: with the product when a test has set a purchase of it,
     * else cancelled by the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = params.skuDetails == null ? null : findPurchase(params.skuDetails.getSku());
        handler.post(() -> {
            if (purchase != null) {
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    /** Builds a BillingClient. */
    public static class Builder {

        private PurchasesUpdatedListener listener;

        /** Pending purchases are always allowed here. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // There is no listener or enablePendingPurchases check here; the library's build
            // throws IllegalArgumentException without them.
            return new BillingClient(listener);
        }
    }
}
