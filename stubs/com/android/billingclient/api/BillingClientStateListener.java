// Stand-in for the Google Play Billing Library 3 (see README): only what app.verify calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
