/*
 * Receives the subscription purchases from queryPurchases. It is skipped when subscriptions are
 * unsupported.
 */
package se.synenia.media.reader.utils.billing;

import java.util.List;

import com.android.billingclient.api.Purchase;

public interface PurchaseQueryListener {

    void purchases(List<Purchase> purchases);
}
