package app.verify;

import java.io.Serializable;

public class SkuInfo implements Serializable {
    int status = -1;
    String skuId;
    String skuType;
    long rawPriceMicros;
    long rawPriceMicrosAlt;
    long rawPriceMicrosExtra;
    long priceMicros;
    String priceText;
    String title;
    String description;
    String extra = "";
    boolean isTrial;
    long originalPriceMicros;
    String originalPriceText;
    String subscriptionPeriod;
    int freeTrialDays;
    int introPriceCycles;
    int introPriceCount;
    long introPriceMicros;
    String introPriceText;
}
