// Stand-in for the Google Play Billing Library 3 (see README): only what app.verify calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
