/*
 * Wraps a Play billing client for one activity, whose purchase listener gets every purchase
 * update. The constructor starts the connection at once. Product-detail queries made before setup
 * finishes wait in pendingQueries and run when it does; after that they run directly. showPrice
 * and launchPurchaseFlow both go through querySkuDetails for the subscription type, and
 * handlePurchases takes the listener's results to acknowledge new purchases.
 */
package app.billing;

import android.app.Activity;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The subscription over Google Play's billing client: each screen's PurchasesUpdatedListener
 * receives the outcome of every purchase flow it starts.
 */
public class BillingManager {
    /**
     * Used both to post UI work and to launch the billing flow.
     */
    public Activity activity;
    public PurchasesUpdatedListener listener;
    public BillingClient billingClient;
    /**
     * Product queries asked for before the connection is set up; they run once it is.
     */
    public List<Runnable> pendingQueries = new ArrayList<>();
    /**
     * Starts true so early queries are queued. It is set false once setup finishes, whatever the
     * result, and nothing here sets it back.
     */
    public boolean connecting = true;

    public BillingManager(Activity activity, PurchasesUpdatedListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The same listener gets both the client's purchase updates and the failures that
        // launchPurchaseFlow builds itself.
        billingClient = BillingClient.newBuilder(activity).setListener(listener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Queued queries still run after a failed setup, and each then receives the
                // client's error result.
                connecting = false;
                for (Runnable query : pendingQueries) {
                    query.run();
                }
                // Emptied after draining so each queued query runs once.
                pendingQueries.clear();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks for the subscription's details; when the client is not set up the answer is its error.
     */
    public void querySkuDetails(String sku, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        // Wrapped in a Runnable so the same call can be deferred or run now.
        Runnable query = () -> billingClient.querySkuDetailsAsync(params, responseListener);
        if (connecting) {
            pendingQueries.add(query);
        } else {
            query.run();
        }
    }

    // The view keeps its text unless the product comes back
    public void showPrice(String sku, TextView priceView) {
        querySkuDetails(sku, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                // Only the first entry's price is shown, since the singleton query asks for one
                // product.
                activity.runOnUiThread(() -> priceView.setText(skuDetailsList.get(0).getPrice()));
            }
        });
    }

    // When the flow can't start, the listener receives the failing result
    public void launchPurchaseFlow(String sku) {
        querySkuDetails(sku, (billingResult, skuDetailsList) -> {
            // A failed details query goes to the listener with a null purchase list, the same
            // shape as a failed flow.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                activity.runOnUiThread(() -> listener.onPurchasesUpdated(billingResult, null));
            } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                // An OK answer with no product becomes ITEM_UNAVAILABLE, so the listener always
                // sees a non-OK code when no flow starts.
                BillingResult unavailable = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build();
                activity.runOnUiThread(() -> listener.onPurchasesUpdated(unavailable, null));
            } else {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                // When the flow starts, its outcome arrives later through the client's
                // PurchasesUpdatedListener, not here.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    // Acknowledges each purchased, not yet acknowledged purchase
    public void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed results and a null list leave nothing to acknowledge.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // A purchase that stays unacknowledged passes the isAcknowledged check again the
                // next time it is handed in, so it is tried again.
                billingClient.acknowledgePurchase(params, result -> {
                });
            }
        }
    }
}
