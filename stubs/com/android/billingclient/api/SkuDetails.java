/*
 * Stand-in for Google Play Billing Library 1.x: see BillingClient. The stand-in store has no price list: a SKU it
 * is asked about has an empty price, and a subscription renews every month.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        // Google Play's SkuDetails gives the store's formatted price, currency included; this stub
        // always returns empty.
        return "";
    }

    /**
     * ISO 8601 period of a subscription, empty for other products.
     */
    public String getSubscriptionPeriod() {
        return BillingClient.SkuType.SUBS.equals(type) ? "P1M" : "";
    }
}
