/*
 * Callbacks from BillingManager: setup finished, each backend-verified purchase, subscription
 * purchases and consume results.
 */
package se.synenia.media.reader.utils.billing;

import com.android.billingclient.api.Purchase;

public interface BillingUpdatesListener {
    void onConsumeFinished(String token, int billingClientResponseCode);
    void onBillingClientSetupFinished();
    void onPurchasesUpdated(Purchase purchases);
    void onSubscriptionPurchased();
}
