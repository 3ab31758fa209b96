/*
 * Holds billing requests until a billing connection is ready, then runs them. enqueue adds a
 * request and calls handleRequests, which either starts the connection through getBilling or
 * drains the queue. The connection callback moves the state to set up when purchases are restored
 * and drains the queue again, and a disconnect drops it back to initialising. Purchase changes are
 * forwarded to a single lifecycle callback guarded by a lock.
 */
package com.pelretix.vectordraw;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import com.pelretix.vectordraw.billing.BillingManager;
import com.pelretix.vectordraw.billing.PurchaseResult;

public class BillingRequests {

    private static BillingManager billing ;
    private static ConcurrentLinkedQueue<Request> queue = new ConcurrentLinkedQueue<>();


    /**
     * The state moves from 0 to 1 once, when the billing manager is created, then between 1 and 2
     * as setup succeeds or the connection drops; nothing here sets it back to 0.
     */
    private static final int StateNull = 0;
    private static final int StateInitialising = 1;
    private static final int StateSetup = 2;
    private static AtomicInteger state = new AtomicInteger(StateNull);

    private static final Object lock = new Object();
    private static  LifecycleCallback lifecycleCallback = null;

    public interface LifecycleCallback{
        void onUpdate();
    }

    public static void handleRequests(){
       log("HandleRequests");
        // Before setup the queue is left as it is; getBilling creates the connection only on the
        // first call, and queued requests run when onPurchasesRestored reports success.
        if (state.get() < StateSetup ) {
            log("HandleRequests getInAppPurchasing");
            getBilling();
        } else {
            log("HandleRequests poll");
            Request request;
            // Requests added while draining are picked up by the same loop.
            while((request = queue.poll()) != null){
                log("HandleRequests request");
                request.execute();
            }
        }
    }
    // Logging is disabled.
    private static void log(String s){
    }
    public static void enqueue(Request request){
        queue.add(request);
        handleRequests();
    }

    private static void notifyUpdated(){
        log("static OnUpdate");
        synchronized (lock){
            if (lifecycleCallback != null) {
                lifecycleCallback.onUpdate();
            }
        }
    }
    static void onUpdate(){
        notifyUpdated();
    }

    public static abstract class Request{
        protected abstract void execute();
    }

    public static class PurchaseRequest2 extends Request {

        AppActivity activity;
        PurchaseResult.PurchaseResultListener listener;
        String sku;
        int requestCode;

        public PurchaseRequest2(AppActivity activity, String sku, int requestCode, PurchaseResult.PurchaseResultListener listener){
            this.activity = activity;
            this.sku = sku;
            this.requestCode = requestCode;
            this.listener = listener;
        }

        @Override
        protected void execute() {
            // If the state has dropped back since the queue was drained, getBilling returns null
            // and this request does nothing and is not queued again.
            BillingManager billing = BillingRequests.getBilling();
            if (billing!=null){
                billing.startPurchase(activity, sku, requestCode, listener);
            }
        }
    }
    public static class PurchaseRequest extends Request {

        PurchaseListener listener;
        String sku;

        public PurchaseRequest(String sku, PurchaseListener listener){
            this.sku = sku;
            this.listener = listener;
        }

        @Override
        protected void execute() {
            BillingManager billing = BillingRequests.getBilling();
            if (billing!=null){
                // Reports the pending and purchased flags for the sku on whichever thread is
                // draining the queue.
                listener.onPurchaseChecked(sku, billing.isPending(sku), billing.isPurchased(sku));
            }
        }
    }
    public static void cleanup(){
        log("static cleanup");



    }

    private static BillingManager getBilling(){
        // compareAndSet lets exactly one caller create the manager; that call itself returns null,
        // and later callers get the manager only while the state is StateSetup.
        if (state.compareAndSet(StateNull, StateInitialising) ){
            log("Setup.compareAndSet(StateNull, StateInitialising)");
            // No licence key is in the tree, so no purchase signature verifies.
            billing = new BillingManager(App.getContext() , "",
                    Arrays.asList(App.getProductIds()),
                    new BillingManager.BillingCallback() {
                        @Override
                        public void onDisconnected() {
                            log("onDisconnected");
                            // A disconnect keeps the manager but makes getBilling return null
                            // until setup succeeds again, so new requests wait in the queue.
                            state.set(StateInitialising);
                        }

                        @Override
                        public void onPurchasesChanged() {
                            log("onUpdate");

                            BillingRequests.onUpdate();
                        }

                        @Override
                        public void onPurchasesRestored(boolean success) {
                            log("SetupFinished, success = " + success  );
                            // A failed restore leaves the state initialising, so queued requests
                            // stay until a later success.
                            if (success){
                                state.set(StateSetup);
                                handleRequests();
                            }
                        }
                    },
                    false);
        } else {
            if (state.get() == StateSetup){
                log("mSetup.get()==StateSetup");
                return billing;
            }
        }
        log("getInAppPurchasing null");
        return null;
    }
    public static void onCreate() {
        log("static onCreate");
        // When the build targets AmazonAppStore the connection starts at creation; otherwise it
        // starts with the first request.
        if (AppStore.isStore(AppStore.Store.AmazonAppStore)) {
            log("static onCreate AmazonAppStore");
            getBilling();
        }
    }
    public static void onResume(){
        log("static onResume");
    }
    static void setLifecycleCallback(LifecycleCallback a_lifecycleCallback){
        // Shares the lock with notifyUpdated, so the callback cannot be swapped while it runs.
        synchronized (lock) {
            lifecycleCallback = a_lifecycleCallback;
        }
    }

    public interface PurchaseListener {
        void onPurchaseChecked(String sku, boolean pending, boolean purchased);
    }
}
