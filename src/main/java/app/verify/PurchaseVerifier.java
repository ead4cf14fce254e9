/*
 * Public entry point that looks up the store listing for a purchase and passes its price and order
 * data to the shared OrderVerifyHelper. The setters forward the timeout, context and listener and
 * return the singleton, so setup calls can be chained before verify. When the sku listing is not
 * yet loaded, it starts inventory queries and retries the verification after 3 seconds.
 */
package app.verify;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.verify.util.Logger;
import app.verify.util.TaskScheduler;

public class PurchaseVerifier {

    private static final PurchaseVerifier INSTANCE = new PurchaseVerifier();

    private OrderVerifyHelper orderVerifyHelper = null;

    /**
     * Only renames the helper's listener type for callers; it adds no methods.
     */
    public interface OrderVerifyListener extends OrderVerifyHelper.VerifyListener {
    }

    public static PurchaseVerifier getInstance() {
        return INSTANCE;
    }

    private PurchaseVerifier() {
        orderVerifyHelper = OrderVerifyHelper.getInstance();
    }

    private void log(String msg) {
        Logger.info("SDK_Vendor_VerifyPurchase", msg);
    }

    /**
     * 设置超时时长
     */
    public PurchaseVerifier setVerifyMode(int timeout) {
        // The helper reads this timeout when it decides whether a pending order is still polled.
        BillingConfig.setTimeout(timeout);
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public PurchaseVerifier init(Context context) {
        orderVerifyHelper.init(context);
        return INSTANCE;
    }

    /**
     * 设置订单校验侦听
     */
    public PurchaseVerifier setListener(OrderVerifyListener listener) {
        orderVerifyHelper.setVerifyListener(listener);
        return INSTANCE;
    }

    /**
     * 校验订单信息
     */
    public void verify(int code, Purchase purchase) {
        verifyWithSku(code, purchase, null);
    }

    /**
     * Stays true after the delayed retry has run, so later calls with a still-empty listing map
     * schedule no new retry until a lookup succeeds or the map fills.
     */
    boolean retryScheduled = false;

    /**
     * 校验订单信息
     */
    public void verifyWithSku(final int code, final Purchase purchase, final String extra) {
        SkuDetails skuDetails = PurchaseManager.getInstance().getSkuDetails(purchase.getSku());
        if (skuDetails == null) {
            // A null or empty map means listings have not loaded, so they are queried and the call
            // is retried; a filled map that lacks this sku ends verification for this purchase.
            if (PurchaseManager.getInstance().skuDetailsMap == null || PurchaseManager.getInstance().skuDetailsMap.isEmpty()) {
                if (PurchaseManager.getInstance().ensureConnected()) {
                    PurchaseManager.getInstance().queryInAppInventory();
                    PurchaseManager.getInstance().querySubsInventory();
                }
                log("[send] skuDetail is null, 3 seconds later will try verify of this order[" + purchase.getPurchaseToken() + "] - sku[" + purchase.getSku() + "] again");
                if (!retryScheduled) {
                    retryScheduled = true;
                    TaskScheduler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries with the same code, purchase and extra.
                            verifyWithSku(code, purchase, extra);
                        }
                    }, 3000L);
                }
            } else {
                retryScheduled = false;
                log("[send] can not find the skuDetail of this order[" + purchase.getPurchaseToken() + "] - sku[" + purchase.getSku() + "]");
            }

            return;
        }
        retryScheduled = false;
        // The purchase type comes from PurchaseManager and decides which field name and URL the
        // helper uses.
        String type = PurchaseManager.getInstance().getSkuType(purchase.getSku());
        String sku = purchase.getSku();
        String price = skuDetails.getPrice();
        long priceAmountMicros = skuDetails.getPriceAmountMicros();
        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        String orderId = purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        long time = purchase.getPurchaseTime();

        orderVerifyHelper.verifyPurchase(code, type, sku, price, priceAmountMicros, priceCurrencyCode, orderId, purchaseToken, time, extra);
    }

}
