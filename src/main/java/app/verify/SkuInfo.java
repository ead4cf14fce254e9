/*
 * Serializable record with no methods, holding one SKU's order, price, time and verification
 * fields; status starts at -1 and extra at an empty string.
 */
package app.verify;

import java.io.Serializable;

public class SkuInfo implements Serializable {
    int status = -1;
    String orderId;
    String packageName;
    long startTimeMillis;
    long expiryTimeMillis;
    long serverTimeMillis;
    long purchaseTime;
    String purchaseToken;
    String sku;
    String type;
    String extra = "";
    boolean autoRenewing;
    long priceAmountMicros;
    String priceCurrencyCode;
    String price;
    int purchaseCode;
    int verifyCode;
    int consumptionState;
    long checkTime;
    String localTime;
}
