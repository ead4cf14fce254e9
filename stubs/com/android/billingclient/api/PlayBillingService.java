// Stand-in for Google Play's billing service on the device (see README), behind the stand-in
// BillingClient. It is not part of the real library: the example and tests fill its catalogue as
// the Play Console would, and only a test's own call makes a purchase paid.
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayBillingService {

    /** Products listed for the app, by sku. */
    static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<>();
    /** Purchases the user owns, by purchase token. */
    static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static boolean payNext;
    private static int orderCount;

    private PlayBillingService() {
    }

    /** Lists a product for the app, as the Play Console would. */
    public static void addProduct(String type, String sku, String price, long priceAmountMicros,
                                  String priceCurrencyCode) {
        CATALOGUE.put(sku, new SkuDetails(type, sku, price, priceAmountMicros, priceCurrencyCode));
    }

    /** Makes the next purchase come back paid instead of pending. For tests only. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** Forgets the catalogue and the owned purchases. */
    public static void reset() {
        CATALOGUE.clear();
        OWNED.clear();
        payNext = false;
    }

    static Purchase newPurchase(SkuDetails details) {
        int state = payNext ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING;
        payNext = false;
        orderCount++;
        Purchase purchase = new Purchase(details.getType(), details.getSku(),
                String.format("GPA.%04d", orderCount),
                UUID.randomUUID().toString(), System.currentTimeMillis(), state, false);
        OWNED.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }
}
