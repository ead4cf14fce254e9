// Stand-in for the Google Play Billing Library 3 (see README): only what app.verify calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
