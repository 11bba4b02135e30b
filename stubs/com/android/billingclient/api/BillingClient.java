/*
 * Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry here serves
 * in a 1.x version. It is a store that knows no purchase: it connects, lists the SKUs asked for with no purchase,
 * and every purchase flow ends as cancelled. Only a test's own call to setPurchaseForTesting makes a purchase.
 * Listeners are called on the main thread, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, List<Purchase>> purchases = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * This stub ignores the context; the real builder uses it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the store owns this purchase of the given SKU type from now on.
     */
    public static void setPurchaseForTesting(@SkuType String skuType, Purchase purchase) {
        synchronized (purchases) {
            if (!purchases.containsKey(skuType)) {
                purchases.put(skuType, new ArrayList<>());
            }
            purchases.get(skuType).add(purchase);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainThread.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub answers OK for every feature; the real client can answer FEATURE_NOT_SUPPORTED.
     */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
        synchronized (purchases) {
            List<Purchase> owned = purchases.get(skuType);
            return new Purchase.PurchasesResult(BillingResponse.OK, owned == null ? new ArrayList<>() : new ArrayList<>(owned));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mainThread.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        for (Purchase purchase : queryPurchases(params.getSkuType()).getPurchasesList()) {
            if (purchase.getSku().equals(params.getSku())) {
                bought = purchase;
            }
        }
        List<Purchase> result = new ArrayList<>();
        int responseCode = BillingResponse.USER_CANCELED;
        if (bought != null) {
            result.add(bought);
            responseCode = BillingResponse.OK;
        }
        int code = responseCode;
        mainThread.post(() -> listener.onPurchasesUpdated(code, code == BillingResponse.OK ? result : null));
        return responseCode;
    }

    /**
     * This stub answers ITEM_NOT_OWNED even for a purchase set with setPurchaseForTesting, which
     * stays owned. The real client consumes a purchase the user owns and answers OK.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        mainThread.post(() -> consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
