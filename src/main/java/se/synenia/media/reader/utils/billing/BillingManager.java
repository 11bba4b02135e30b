package se.synenia.media.reader.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.InAppProducts;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.Preferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * Centralized Billing Client wrapper with these features:
 * - establishes billing connections in a lazy way (only when needed)
 * - reconnects when the connection was lost
 * - runs pending BillingFlow requests after connection has been established
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Tag for every log line in this class; it follows the class name, so renaming the class
     * renames the tag.
     */
    private static final String TAG = BillingManager.class.getSimpleName();
    /**
     * Placeholder held in billingClientResponseCode until the first setup callback arrives; it is
     * not a BillingResponse value.
     */
    private static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private BillingClient billingClient = null;
    private Activity activity = null;
    private boolean isServiceConnected = false;

    private BillingUpdatesListener billingUpdatesListener;
    private List<Purchase> purchases = new ArrayList<>();
    /**
     * Created lazily on the first consumeAsync call and never cleared, so a token is skipped on
     * every later call for the life of this manager.
     */
    private Set<String> tokensToBeConsumed = null;
    /**
     * Public and written only by the setup callback, for OK and failure alike; until setup reports
     * back it reads BILLING_MANAGER_NOT_INITIALIZED.
     */
    public int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Create Billing Client and continuously observe for changes and updates in Google purchase.
     *
     * @param activity Activity
     * @param billingUpdatesListener Listener to observe changes
     */
    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        Log.d(TAG, "Creating Billing client.");
        // This manager registers itself as the purchase listener, so every purchase result from
        // the client arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        Log.d(TAG, "Starting setup.");

        // Runs only after setup reports OK; on a failed setup the listener is never told that
        // setup finished.
        Runnable billingManagerInit = new Runnable() {
            @Override
            public void run() {
                billingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        };
        startServiceConnection(billingManagerInit);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library.
     *
     * @param responseCode The final response code
     * @param purchases List of new updated or newly purchases
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A null list with OK is accepted and ignored. Each purchase is handled on its own, and
        // handlePurchase drops ones already recorded.
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        } else {
            // Both branches store an empty BillingModel, so a user cancel and any other error
            // leave the same stored value.
            Preferences.setCurrentPurchase(responseCode == BillingClient.BillingResponse.USER_CANCELED
                    ? new BillingModel(null, null, null) : new BillingModel(null, null, null));
        }
    }

    /**
     * Handle a result from querying of purchases
     *
     * @param result Query result
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            // Also hit after destroy() has nulled the client, so a query finishing late does not
            // touch the inventory.
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        Log.d("querypurchases", result.getPurchasesList().toString());

        // Update the UI and purchases inventory with new list of purchases
        purchases.clear();
        // purchases is cleared before re-handling, so purchases seen before are validated and
        // reported again instead of skipped as duplicates.
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
    }

    /**
     * Get a list of SkuDetails from Billing View for a list of SKUs provided.
     *
     * @param itemType BillingClient.SkuType.INAPP or SkuType.SUBS
     * @param skuList List of SKUs
     * @param listener Listener to observe the response
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
            final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                // Runs only once the service is connected; the caller's listener gets the raw
                // response code and list unchanged, including failures.
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode,
                                    List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Clear the resources
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (billingClient == null) {
            return;
        }

        // The client is nulled only if it was ready; a client still connecting keeps its reference
        // and is not ended.
        if (billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Returns the context the manager was created with.
     * @return Context.
     */
    public Context getContext() {
        return activity;
    }

    public void initiatePurchaseFlow(final String productSku,
            final @BillingClient.SkuType String productType) {
        initiatePurchaseFlow(productSku, null, productType);
    }

    public void initiatePurchaseFlow(final String productSku, final ArrayList<String> oldSkus,
            final @BillingClient.SkuType String productType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));

                BillingFlowParams purchaseFlowParams = BillingFlowParams.newBuilder()
                        .setSku(productSku).setType(productType).setOldSkus(oldSkus).build();

                // Needs the activity this manager was built with; the flow result comes back
                // through onPurchasesUpdated.
                billingClient.launchBillingFlow(activity, purchaseFlowParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Handles the purchase: validates it with the backend and notifies the listener.
     *
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(final Purchase purchase) {
        // The whole body runs through ApiRequestHandler, including the backend validation and the
        // shared purchases list.
        ApiRequestHandler.postRequest(() -> {

            if (purchase == null) {
                return;
            }

            // Uses Purchase.equals, so the same purchase delivered twice is validated and reported
            // only once per inventory refresh.
            if (purchases.contains(purchase)) {
                return;
            }

            // Verify signature
            if (!verifyValidSignature(purchase)) {
                Log.i(TAG, "Got a purchase: " + purchase + " but signature is bad. Skipping...");
                EventBus.getDefault().post(new PurchaseValidationEvent(false));
                return;
            }

            EventBus.getDefault().post(new PurchaseValidationEvent(true));

            Log.d(TAG, "Got a verified purchase: " + purchase);

            billingUpdatesListener.onPurchasesUpdated(purchase);

            // We have a valid purchase
            purchases.add(purchase);

            // Subscription detection needs the app config, which is read only when the manager was
            // built with a StartPageActivity.
            if (activity instanceof StartPageActivity) {
                AppConfig appConfig = ((StartPageActivity) activity).getPersistentData(AppConfig.class);

                for (InAppProducts product : appConfig.inAppProducts) {
                    // Every subscription-type product whose name equals the SKU fires a callback,
                    // so duplicate config entries fire it more than once.
                    if ("subscription".equals(product.purchaseType) && product.productName != null) {
                        if (product.productName.equals(purchase.getSku())) {
                            billingUpdatesListener.onSubscriptionPurchased();
                        }
                    }
                }
            }
        });
    }

    public void queryPurchases(PurchaseQueryListener listener) {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();

                // Runs on the caller's thread, which is why the elapsed time is logged.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");

                // If there are subscriptions supported, we add subscription rows as well
                Purchase.PurchasesResult purchasesResult2 = null;

                if (areSubscriptionsSupported()) {
                    purchasesResult2 = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: "
                            + purchasesResult2.getResponseCode()
                            + " res: " + purchasesResult2.getPurchasesList().size());

                    if (purchasesResult2.getResponseCode() == BillingClient.BillingResponse.OK) {
                        // Subscription results are added to the in-app list, so the merged list
                        // goes to onQueryPurchasesFinished.
                        purchasesResult.getPurchasesList().addAll(
                                purchasesResult2.getPurchasesList());
                    } else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: "
                            + purchasesResult.getResponseCode());
                }

                // With a listener, only the subscription list is delivered, and nothing at all
                // when subscriptions are unsupported; the internal inventory is not updated.
                if (listener != null) {
                    if (purchasesResult2 != null) {
                        listener.purchases(purchasesResult2.getPurchasesList());
                    }
                } else {
                    onQueryPurchasesFinished(purchasesResult);
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Validates the purchase with the backend.
     */
    private boolean verifyValidSignature(final Purchase purchase) {
        try {
            // Any failure, including network errors and runtime exceptions, is treated as an
            // invalid purchase.
            return SyneniaContentApi.validatePurchase(purchase).indicatesSuccess();
        } catch(Throwable e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Each call registers a new state listener; after a disconnect nothing reconnects until the
     * next request.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    isServiceConnected = true;
                    // Runs before billingClientResponseCode is stored, so the runnable still sees
                    // the previous code.
                    executeOnSuccess.run();
                }

                billingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    /**
     * A request made while disconnected runs only if that reconnect succeeds; otherwise it is
     * dropped silently.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Consume the purchase asynchronously, wrapping the consume async purchase call
     * into a runnable and wrapping that into a service connection request.
     * Tokens that are already scheduled to be consumed are skipped.
     *
     * @param purchaseToken Token uniquely identifying the purchase
     */
    public void consumeAsync(final String purchaseToken) {
        // A token is marked before the consume runs, so a consume that fails or never connects is
        // not retried for that token.
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }

        tokensToBeConsumed.add(purchaseToken);

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeAsync = () -> billingClient.consumeAsync(purchaseToken, (responseCode, purchaseToken1) -> billingUpdatesListener.onConsumeFinished(purchaseToken1, responseCode));

        executeServiceRequest(consumeAsync);
    }

    /**
     * Check if subscriptions are supported.
     *
     * @return Boolean true if subscriptions are supported, false otherwise
     */
    private boolean areSubscriptionsSupported() {
        // Any non-OK code, including a disconnected service, counts as unsupported.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return responseCode == BillingClient.BillingResponse.OK;
    }
}
