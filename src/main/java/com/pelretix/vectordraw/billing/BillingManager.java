/*
 * Wraps the Play Billing client for one-time in-app products and keeps a SkuCache of verified
 * purchases and product details. The constructor starts a restore chain that loads product
 * details, then purchase history, then current purchases, and each step moves on to the next even
 * when it fails. Every request goes through executeRequest, which runs it at once when connected
 * and otherwise attaches it to a new connection attempt that retries on disconnect. Purchases
 * reported by the client are signature-checked with the public key, acknowledged when newly
 * bought, cached, and matched by SKU to listeners that startPurchase registered. The
 * BillingCallback is told about disconnects, purchase changes and whether the restore worked.
 */
package com.pelretix.vectordraw.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pelretix.vectordraw.App;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class BillingManager implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {

    /**
     * onDisconnected returns the retries left before decrementing them; startConnection reconnects
     * while that value is positive, and at zero or below it reports BILLING_UNAVAILABLE through
     * onFailed.
     */
    interface BillingRequest {
        int onDisconnected();

        void execute();

        void onFailed(BillingResult result);
    }

    public interface BillingCallback {
        void onDisconnected();

        void onPurchasesChanged();

        void onPurchasesRestored(boolean success);
    }

    private final BillingCallback listener;
    private final BillingClient billingClient;
    /**
     * Only these SKUs have their details queried and cached, and startPurchase reads its
     * SkuDetails from that cache.
     */
    private final List<String> skuList;
    private final String publicKey;
    private final boolean logging;

    private final SkuCache cache = new SkuCache();
    /**
     * Set true when setup returns OK and false on disconnect; executeRequest uses it to choose
     * between running a request now and connecting first.
     */
    private boolean connected;
    /**
     * Holds one listener per SKU, so a second startPurchase for the same SKU replaces the first.
     * An entry is removed when a purchase or history record for that SKU arrives.
     */
    private final HashMap<String, PurchaseResult.PurchaseResultListener> pendingCallbacks = new HashMap<>();

    public BillingManager(Context context, String publicKey, List<String> skuList, BillingCallback callback,
            boolean logging) {
        this.publicKey = publicKey;
        this.logging = logging;
        this.skuList = skuList;
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        // Lets purchases arrive in the PENDING state, which SkuCache.isPending then reports.
        builder.enablePendingPurchases();
        // New purchases from the billing flow come back through onPurchasesUpdated.
        builder.setListener(this);
        billingClient = builder.build();
        listener = callback;

        log("BillingManager()");
        BillingRequest initialRequest = new BillingRequest() {
            // The counter gives up to five reconnects: disconnects return 5, 4, 3, 2 and 1 and
            // reconnect each time, and the sixth returns 0 and fails. Every disconnect also
            // notifies the callback.
            private int retries = 5;

            @Override
            public int onDisconnected() {
                log("BillingManager() onDisconnected, retries: " + retries);
                callback.onDisconnected();
                return retries--;
            }

            @Override
            public void execute() {
                log("BillingManager() execute");
                queryInventory();
            }

            @Override
            public void onFailed(BillingResult result) {
                log("BillingManager() onFailed: " + result.getResponseCode());
                // A setup error or exhausted retries ends the restore with false.
                callback.onPurchasesRestored(false);
            }
        };
        // Starts the restore chain at once, so cached state fills in without any call from the
        // app.
        executeRequest(initialRequest);
    }

    private void log(String msg) {
        if (logging && msg != null) {
            App.log("BillingManager", msg);
        }
    }

    private void executeRequest(BillingRequest request) {
        log("executeRequest connected: " + connected);
        if (connected) {
            request.execute();
        } else {
            startConnection(request);
        }
    }

    /**
     * The response code is not checked: any non-null list is cached, and the chain always goes on
     * to purchase history.
     */
    private void onSkuDetailsLoaded(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                cache.addSkuDetails(skuDetails);
            }
        }
        queryPurchaseHistory();
    }

    /**
     * History goes through the same handler the client would call, then current purchases are
     * queried. Because the cache keeps one purchase per SKU, a current purchase loaded later
     * replaces a history record for the same SKU.
     */
    private void onPurchaseHistoryLoaded(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
        onPurchaseHistoryResponse(billingResult, purchasesList);
        queryPurchases();
    }

    /**
     * First link of the restore chain. If building or submitting the query throws, it skips ahead
     * to history so the restore still finishes.
     */
    private void queryInventory() {
        log("queryInventory");
        try {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setType(BillingClient.SkuType.INAPP);
            builder.setSkusList(skuList);
            SkuDetailsParams params = builder.build();
            billingClient.querySkuDetailsAsync(params,
                    (billingResult, skuDetailsList) -> onSkuDetailsLoaded(billingResult, skuDetailsList));
        } catch (Exception e) {
            e.printStackTrace();
            queryPurchaseHistory();
        }
    }

    private void queryPurchaseHistory() {
        log("queryPurchaseHistory");
        try {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    (billingResult, purchaseHistoryRecordList) -> onPurchaseHistoryLoaded(billingResult,
                            purchaseHistoryRecordList));
        } catch (Exception e) {
            e.printStackTrace();
            queryPurchases();
        }
    }

    /**
     * Last link, and the only synchronous one. It reports success whenever the query did not
     * throw, whatever the response code.
     */
    private void queryPurchases() {
        log("queryPurchases");
        try {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
            listener.onPurchasesRestored(true);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPurchasesRestored(false);
        }
    }

    private void startConnection(BillingRequest request) {
        log("startConnection");
        billingClient.startConnection(new BillingClientStateListener() {

            // Each connection attempt owns its request. Clearing it after execute keeps a later
            // disconnect from retrying work that already ran.
            BillingRequest pendingRequest = request;

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log("onBillingSetupFinished responseCode: " + billingResult.getResponseCode());
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (pendingRequest != null) {
                        pendingRequest.execute();
                        pendingRequest = null;
                    }
                } else if (pendingRequest != null) {
                    // A setup error fails the request at once; only a disconnect leads to a retry.
                    pendingRequest.onFailed(billingResult);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                log("onBillingServiceDisconnected");
                connected = false;
                if (pendingRequest != null) {
                    if (pendingRequest.onDisconnected() > 0) {
                        // The same request object is passed on, so its retry counter carries
                        // across attempts.
                        startConnection(pendingRequest);
                    } else {
                        BillingResult.Builder builder = BillingResult.newBuilder();
                        builder.setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                        builder.setDebugMessage("Billing Service Disconnected");
                        pendingRequest.onFailed(builder.build());
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        log("onPurchasesUpdated");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                try {
                    String sku = purchase.getSku();
                    boolean success = false;
                    // An unverified purchase is not cached, but a waiting listener still hears
                    // about it with success false.
                    if (PurchaseVerifier.verify(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                        // Only completed purchases that are not yet acknowledged get acknowledged.
                        // A pending one is acknowledged later, when it comes back as PURCHASED.
                        // The response is only logged.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            BillingClient client = this.billingClient;
                            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                            builder.setPurchaseToken(purchase.getPurchaseToken());
                            client.acknowledgePurchase(builder.build(), new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    int responseCode = billingResult.getResponseCode();
                                    String debugMessage = billingResult.getDebugMessage();
                                    Log.d("AcknowledgePurchase", debugMessage);
                                }
                            });
                        }
                        // Rebuilding from JSON can throw JSONException. That is caught below and
                        // skips the listener for this record.
                        Purchase validPurchase = new Purchase(purchase.getOriginalJson(), purchase.getSignature());
                        cache.addPurchase(validPurchase);
                        success = true;
                    }
                    if (pendingCallbacks.containsKey(sku)) {
                        PurchaseResult.PurchaseResultListener callback = pendingCallbacks.remove(sku);
                        if (callback != null) {
                            callback.onResult(new PurchaseResult(sku, success));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs even for an error code or a null list, so observers always refresh.
        listener.onPurchasesChanged();
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (PurchaseHistoryRecord purchase : purchases) {
                try {
                    String sku = purchase.getSku();
                    boolean success = false;
                    if (PurchaseVerifier.verify(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                        Purchase validPurchase = new Purchase(purchase.getOriginalJson(), purchase.getSignature());
                        cache.addPurchase(validPurchase);
                        success = true;
                    }
                    if (pendingCallbacks.containsKey(sku)) {
                        PurchaseResult.PurchaseResultListener callback = pendingCallbacks.remove(sku);
                        if (callback != null) {
                            callback.onResult(new PurchaseResult(sku, success));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        listener.onPurchasesChanged();
    }

    /**
     * Answers from the cache only, so it returns false until the restore has cached a purchase for
     * the SKU.
     */
    public boolean isPending(String sku) {
        log("isPending sku: " + sku + ", " + cache.isPending(sku));
        return cache.isPending(sku);
    }

    public boolean isPurchased(String sku) {
        log("isPurchased sku: " + sku + ", " + cache.isPurchased(sku));
        return cache.isPurchased(sku);
    }

    public synchronized void startPurchase(Activity activity, final String sku, int version,
            PurchaseResult.PurchaseResultListener callback) {
        log("startPurchase sku: " + sku);
        final PurchaseResult.PurchaseResultListener resultListener = callback;
        BillingRequest request = new BillingRequest() {

            // Allows up to two reconnects before onFailed reports that the purchase did not
            // happen.
            private int retries = 2;

            @Override
            public int onDisconnected() {
                return retries--;
            }

            @Override
            public void execute() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                // Uses the details cached by queryInventory, so only SKUs in skuList whose details
                // were loaded have cached details here.
                builder.setSkuDetails(cache.getSkuDetails(sku));
                BillingFlowParams billingFlowParams = builder.build();
                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The result arrives later, in onPurchasesUpdated, where this listener is
                    // looked up by SKU.
                    pendingCallbacks.put(sku, resultListener);
                } else {
                    resultListener.onResult(new PurchaseResult(sku, false));
                }
                log(String.valueOf(result.getResponseCode()));
            }

            @Override
            public void onFailed(BillingResult result) {
                resultListener.onResult(new PurchaseResult(sku, false));
            }
        };
        executeRequest(request);
    }

}
