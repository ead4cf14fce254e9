// Stand-in for the Google Play Billing Library 3 (see README): only what app.verify calls.
package com.android.billingclient.api;

/**
 * One product as listed in the Play Console, see {@link PlayBillingService#addProduct}.
 */
public class SkuDetails {
    private final String type;
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * Takes fields here; the real SkuDetails is built from a JSON string and throws JSONException
     * on bad input.
     */
    SkuDetails(String type, String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.type = type;
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + type + " " + sku + " " + price + "}";
    }
}
