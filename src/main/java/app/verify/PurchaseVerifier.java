package app.verify;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.verify.support.Logger;
import app.verify.support.TaskScheduler;

public class PurchaseVerifier {

    private static final PurchaseVerifier INSTANCE = new PurchaseVerifier();

    private OrderVerifyHelper orderVerifyHelper = null;

    public interface OrderVerifyListener extends OrderVerifyHelper.VerifyListener {
    }

    public static PurchaseVerifier getInstance() {
        return INSTANCE;
    }

    private PurchaseVerifier() {
        orderVerifyHelper = OrderVerifyHelper.getInstance();
    }

    private void log(String msg) {
        Logger.log("SDK_Vendor_VerifyPurchase", msg);
    }

    /**
     * 设置超时时长
     */
    public PurchaseVerifier setVerifyMode(int timeout) {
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

    boolean retryScheduled = false;

    /**
     * 校验订单信息
     */
    public void verifyWithSku(final int code, final Purchase purchase, final String extra) {
        SkuDetails skuDetails = PurchaseManager.getInstance().getSkuDetails(purchase.g());
        if (skuDetails == null) {
            if (PurchaseManager.getInstance().skuDetailsMap == null || PurchaseManager.getInstance().skuDetailsMap.isEmpty()) {
                if (PurchaseManager.getInstance().ensureConnected()) {
                    PurchaseManager.getInstance().queryInAppInventory();
                    PurchaseManager.getInstance().querySubsInventory();
                }
                log("[send] skuDetail is null, 3 seconds later will try verify of this order[" + purchase.e() + "] - sku[" + purchase.g() + "] again");
                if (!retryScheduled) {
                    retryScheduled = true;
                    TaskScheduler.getInstance().schedule(new Runnable() {
                        @Override
                        public void run() {
                            verifyWithSku(code, purchase, extra);
                        }
                    }, 3000L);
                }
            } else {
                retryScheduled = false;
                log("[send] can not find the skuDetail of this order[" + purchase.e() + "] - sku[" + purchase.g() + "]");
            }

            return;
        }
        retryScheduled = false;
        String type = PurchaseManager.getInstance().getSkuType(purchase.g());
        String sku = purchase.g();
        String price = skuDetails.b();
        long priceAmountMicros = skuDetails.c();
        String priceCurrencyCode = skuDetails.d();
        String orderId = purchase.a();
        String purchaseToken = purchase.e();
        long time = purchase.d();

        orderVerifyHelper.verifyPurchase(code, type, sku, price, priceAmountMicros, priceCurrencyCode, orderId, purchaseToken, time, extra);
    }

}
