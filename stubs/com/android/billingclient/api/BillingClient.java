// Stand-in for the Google Play Billing Library 3 (see README): only what app.verify calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to {@link PlayBillingService}, which stands for Google Play's billing service on the device.
 * Like the real client it answers its listeners on the main thread.
 */
public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Empty here; the real builder records this call, and its build() throws
         * IllegalArgumentException if it was never made.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Checks nothing, unlike the real build(), which also throws IllegalArgumentException when
         * no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Always succeeds and never calls onBillingServiceDisconnected; the real client binds to
        // the Play service and can fail or lose that connection.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = PlayBillingService.CATALOGUE.get(sku);
            if (details != null && details.getType().equals(params.type)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * Stands for the purchase screen: the user's payment comes back pending unless a test called
     * {@link PlayBillingService#payNextPurchase()}.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Ignores the activity and shows no screen, so USER_CANCELED never comes back.
        SkuDetails details = params.skuDetails;
        for (Purchase owned : PlayBillingService.OWNED.values()) {
            if (owned.getSku().equals(details.getSku())) {
                mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
                return result(BillingResponseCode.OK);
            }
        }
        Purchase purchase = PlayBillingService.newPurchase(details);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase.copy());
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase owned = PlayBillingService.OWNED.get(params.purchaseToken);
        if (owned != null) {
            owned.acknowledged = true;
        }
        int code = owned != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = PlayBillingService.OWNED.remove(params.purchaseToken) != null;
        int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase owned : PlayBillingService.OWNED.values()) {
            if (owned.type.equals(skuType)) {
                purchases.add(owned.copy());
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }
}
