/*
 * Builds a signed verification request for one billing purchase, posts it to a server URL chosen
 * by purchase type, and reports the outcome to a single VerifyListener. init fills the shared
 * static DeviceInfo fields that every request reads, so it should run before verifyPurchase.
 * verifyPurchase replaces the tracked order list with the new order and sends it. Each HTTP reply
 * goes to updateOrderState, which either calls the listener or, while the server answers 100, has
 * checkOrders resend the order every 3 seconds until the configured timeout has passed.
 */
package app.verify;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import com.android.billingclient.api.BillingClient;

import app.verify.device.DeviceInfo;
import app.verify.util.AdjustIdProvider;
import app.verify.util.AppVersionUtil;
import app.verify.crypto.SignUtil;
import app.verify.http.HttpCallback;
import app.verify.http.HttpClient;
import app.verify.http.HttpRequest;
import app.verify.http.HttpResponse;
import app.verify.util.AdvertisingIdHelper;
import app.verify.util.Logger;
import app.verify.util.TaskScheduler;

public class OrderVerifyHelper {
    /**
     * Eager singleton with a private constructor, so every caller shares the same order list,
     * listener and checkingOrder flag.
     */
    private static final OrderVerifyHelper INSTANCE = new OrderVerifyHelper();
    private VerifyListener verifyListener = null;
    /**
     * Created by verifyPurchase and cleared for each new purchase, so only the most recent order
     * is tracked and polled.
     */
    private ArrayList<SkuInfo> orders = null;
    /**
     * Set by scheduleOrderCheck and cleared at the end of checkOrders, so at most one delayed
     * check is pending at a time.
     */
    private boolean checkingOrder = false;//是否启动了查单动作
    /**
     * Only orders whose purchaseCode equals this value are matched in updateOrderState and re-sent
     * in checkOrders; being public and static, it applies to every order.
     */
    public static int expectedCode = BillingClient.BillingResponseCode.OK;
    /**
     * Writes a literal Z followed by the numeric zone offset; the same instance formats localTime
     * and parses it back in isWithinVerifyTime, so both uses depend on this one pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");

    public interface VerifyListener {
        void onVerifyFinish(SkuInfo skuInfo);

        void onVerifyError(int code, SkuInfo skuInfo);
    }

    public static OrderVerifyHelper getInstance() {
        return INSTANCE;
    }

    private OrderVerifyHelper() {
    }

    /**
     * 初始化设备与请求参数
     */
    public void init(Context context) {

        // --- 静态的一些请求参数常量 ---
        DeviceInfo.platform = "1";// - 平台标识
        DeviceInfo.language = Locale.getDefault().getLanguage();//---语言
        DeviceInfo.country = Locale.getDefault().getCountry();//---国家
        DeviceInfo.osVersion = Build.VERSION.RELEASE;//系统版本
        DeviceInfo.model = Build.MODEL;//设备型号
        DeviceInfo.packageName = context.getPackageName();// -包名
        DeviceInfo.appVersion = AppVersionUtil.getVersionName(context);
        try {
            // gaid is written only when this callback fires; requests sent before then read
            // whatever value DeviceInfo.gaid held at that moment.
            AdvertisingIdHelper.fetch(context.getApplicationContext(), new AdvertisingIdHelper.AdvertisingIdCallback() {
                @Override
                public void onAdvertisingIdReceived(String advertisingId) {
                    DeviceInfo.gaid = advertisingId;//gaid
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置校验侦听器
     */
    public void setVerifyListener(VerifyListener verifyListener) {
        this.verifyListener = verifyListener;
    }

    /**
     * 发起订单校验
     */
    public void verifyPurchase(int purchaseCode, String type, String sku, String price, long priceAmountMicros,
                               String priceCurrencyCode, String orderId, String purchaseToken, long time, String extra) {
        log("[verifyPurchase] 发起订单验证purchaseCode: " + purchaseCode);
        // A non-empty list is cleared and a null or empty one is replaced, so afterwards the list
        // holds exactly this one order.
        if (orders != null && orders.size() != 0) {
            orders.clear();
        } else {
            orders = new ArrayList<>();
        }
        SkuInfo skuInfo = new SkuInfo();
        skuInfo.type = type;
        skuInfo.sku = sku;
        skuInfo.price = price;
        skuInfo.priceAmountMicros = priceAmountMicros;
        skuInfo.priceCurrencyCode = priceCurrencyCode;
        skuInfo.orderId = orderId;
        skuInfo.packageName = DeviceInfo.packageName;
        skuInfo.purchaseTime = time;
        skuInfo.purchaseToken = purchaseToken;
        skuInfo.purchaseCode = purchaseCode;
        // The send time is kept as text and parsed again later to measure how long verification
        // has been pending.
        skuInfo.localTime = dateFormat.format(new Date());

        if (!TextUtils.isEmpty(extra)) {
            // For example, a 60-character extra keeps its first 50 characters; a null or empty
            // extra leaves skuInfo.extra unset.
            if (extra.length() > 50) {//不能大于50位
                skuInfo.extra = extra.substring(0, 50);
            } else {
                skuInfo.extra = extra;
            }
        }
        orders.add(skuInfo);

        sendVerifyRequest(skuInfo);
    }

    private void sendVerifyRequest(final SkuInfo skuInfo) {
        if (skuInfo == null) return;
        try {
            JSONObject data = new JSONObject();

            data.put("orderId", skuInfo.orderId);
            data.put("packageName", skuInfo.packageName);
            data.put("purchaseTime", skuInfo.purchaseTime);
            data.put("purchaseToken", skuInfo.purchaseToken);
            // In-app purchases send the sku as productId; every other type, subscriptions
            // included, sends it as subscriptionId.
            data.put(BillingConfig.TYPE_INAPP.equals(skuInfo.type) ? "productId" : "subscriptionId", skuInfo.sku);
            data.put("billingResponse", skuInfo.purchaseCode);
            data.put("localTime", skuInfo.localTime);
            data.put("expandInfo", skuInfo.extra);//extra
            data.put("appVersion", DeviceInfo.appVersion);
            data.put("sdkVersion", BillingConfig.getVersion());
            data.put("price", skuInfo.price);
            data.put("priceAmountMicros", skuInfo.priceAmountMicros);
            data.put("priceCurrencyCode", skuInfo.priceCurrencyCode);
            data.put("platform", DeviceInfo.platform);
            data.put("gaid", DeviceInfo.gaid);
            data.put("adjust_id", AdjustIdProvider.getAdjustId());
            data.put("fineboost_id", "");
            data.put("osv", DeviceInfo.osVersion);
            data.put("model", DeviceInfo.model);
            data.put("language", DeviceInfo.language);
            data.put("country", DeviceInfo.country);

            // Only the result of SignUtil.sign on this whole JSON string is posted, wrapped under
            // the single sign key.
            String beforeSignString = data.toString();

            log("--- send request: " + beforeSignString);
            String realRequestString = SignUtil.sign(beforeSignString);

            JSONObject par = new JSONObject();
            par.put("sign", realRequestString);

            // Any type other than subs falls back to the in-app URL.
            String requestUrl = DeviceInfo.inAppUrl;
            if (BillingConfig.TYPE_SUBS.equals(skuInfo.type))
                requestUrl = DeviceInfo.subsUrl;

            HttpClient.post(requestUrl, par.toString(), new HttpCallback() {

                @Override
                public void onFailure(HttpRequest request, IOException e) {
                    e.printStackTrace();
                    log("[onFailure]: " + e.getMessage());
                    if (verifyListener != null) {
                        // Transport failures report 204 and never reach updateOrderState, so no
                        // further check is scheduled for them.
                        verifyListener.onVerifyError(204, skuInfo);
                    }
                }

                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        String respContent = new String(response.body, "utf-8");
                        // The UTF-8 body must be passed through SignUtil.decode before it can be
                        // parsed as JSON.
                        respContent = SignUtil.decode(respContent);

                        log("[send] respContent==>" + respContent);

                        JSONObject json = new JSONObject(respContent);

                        int code = json.optInt("code");
                        // These defaults let updateOrderState run on non-200 replies: the local
                        // token still matches the order, and purchaseState stays -1.
                        String purchaseToken = skuInfo.purchaseToken;
                        int purchaseState = -1;
                        if (code == 200) {
                            JSONObject datajs = json.optJSONObject("data");
                            if (datajs != null) {
                                // A token returned by the server replaces the local one; if it
                                // differs from the tracked order's token, updateOrderState matches
                                // no order and calls no listener.
                                purchaseToken = datajs.optString("purchaseToken", purchaseToken);
                                purchaseState = datajs.optInt("purchaseState");


                                if (BillingConfig.TYPE_INAPP.equals(skuInfo.type)) {
                                    // When the reply omits consumptionState, debug mode defaults
                                    // it to 1 and otherwise to 0.
                                    skuInfo.consumptionState = datajs.optInt("consumptionState", BillingConfig.isDebug() ? 1 : 0);
                                } else {
                                    skuInfo.startTimeMillis = datajs.optLong("startTimeMillis");
                                    skuInfo.expiryTimeMillis = datajs.optLong("expiryTimeMillis");
                                    skuInfo.serverTimeMillis = datajs.optLong("serverTimeMillis");
                                    skuInfo.autoRenewing = datajs.optBoolean("autoRenewing");
                                }
                            }
                        } else {
                            log("[onResponse] code==>" + code + " , msg==>" + json.optString("msg") + ", next will check order again with google");
                        }
                        updateOrderState(purchaseToken, code, purchaseState);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (verifyListener != null) {
                            // Any exception while decoding or parsing the reply is reported as
                            // 203.
                            verifyListener.onVerifyError(203, skuInfo);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building or signing the request are only logged, and the listener is
            // not called.
            e.printStackTrace();
        }

    }

    /**
     * 更新订单状态
     */
    private void updateOrderState(String purchaseToken, int code, int purchaseState) {
        log("[updateOrderState] purchaseToken: " + purchaseToken + "; responseState: " + code + "; purchaseState: " + purchaseState);
        if (orders == null) {
            log("[updateOrderState] orders == null");
            return;
        }
        for (SkuInfo skuInfo : orders) {
            // An order matches only if its billing code equals expectedCode and its token equals
            // the reply's token.
            if (skuInfo.purchaseCode == expectedCode && purchaseToken.equals(skuInfo.purchaseToken)) {
                skuInfo.verifyCode = code;
                // Only the first reply for an order records its purchaseState; later replies keep
                // that first status.
                boolean hasNotChecked = skuInfo.status == -1;
                if (hasNotChecked)
                    skuInfo.status = purchaseState;
                skuInfo.checkTime = System.currentTimeMillis();

                // For code 200, purchaseState 0 finishes and any other state reports an error,
                // each only on the first recorded reply.
                if (skuInfo.verifyCode == 200) {//支付成功
                    if (hasNotChecked) {
                        if (purchaseState == 0) {
                            log("[updateOrderState] onVerifyFinish - " + skuInfo.orderId);
                            if (verifyListener != null) {
                                verifyListener.onVerifyFinish(skuInfo);
                            }
                        } else {
                            log("[updateOrderState] onVerifyError - " + skuInfo.orderId);
                            if (verifyListener != null) {
                                verifyListener.onVerifyError(skuInfo.verifyCode, skuInfo);
                            }
                        }
                    } else {
                        log("[updateOrderState] hasNotChecked: " + hasNotChecked + " or verifyListener == null");
                    }

                } else if (skuInfo.verifyCode == 100) { //订单验证中
                    boolean isNotMax = isWithinVerifyTime(skuInfo);
                    log("[updateOrderState] hasNotChecked: " + hasNotChecked + "; maxVerifyTime= " + BillingConfig.getTimeout() + "; isNotMax= " + isNotMax);
                    // A 100 reply carries purchaseState -1, so status stays -1 and every poll
                    // passes this check until the timeout branch sets status to 2.
                    if (hasNotChecked) {
                        if (isNotMax) {
                            scheduleOrderCheck();
                        } else {
                            log("[updateOrderState] verify purchase time out, finish verify action!");
                            // After the timeout, the pending order is forced to code 200 and
                            // status 2 and reported as finished instead of as an error.
                            skuInfo.verifyCode = 200;
                            skuInfo.status = 2;
                            if (BillingConfig.TYPE_INAPP.equals(skuInfo.type) && BillingConfig.isDebug()) {
                                skuInfo.consumptionState = 1;
                            }

                            if (verifyListener != null) {
                                verifyListener.onVerifyFinish(skuInfo);
                            }
                        }
                    }
                } else if (skuInfo.verifyCode == 500) {
                    if (verifyListener != null) {
                        verifyListener.onVerifyFinish(skuInfo);
                    }
                } else {
                    // Every other code is passed unchanged to onVerifyError.
                    if (verifyListener != null) {
                        verifyListener.onVerifyError(skuInfo.verifyCode, skuInfo);
                    }
                }
            }
        }
    }

    /** 是否在指定时间内查询 */
    private boolean isWithinVerifyTime(SkuInfo skuInfo) {
        try {
            long recordTime = dateFormat.parse(skuInfo.localTime).getTime();
            // The extra 3000 ms counts one more poll interval. Example: with a timeout of 60000
            // and localTime 58 s ago, 58000 + 3000 = 61000 exceeds 60000, so it returns false and
            // polling stops.
            return (System.currentTimeMillis() - recordTime + 3000) <= BillingConfig.getTimeout();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A localTime that cannot be parsed counts as within time, so polling continues.
        return true;
    }

    private void checkOrders() {
        log("[checkOrder] ");
        if (orders == null) {
            log("[checkOrder] orders == null");
            return;
        }

        for (SkuInfo skuInfo : orders) {
            // Only orders still at code 100 are re-sent; each reply comes back through
            // updateOrderState.
            if (skuInfo.purchaseCode == expectedCode && skuInfo.verifyCode == 100) {
                log("[checkOrder] -> send - orderId: " + skuInfo.orderId);
                sendVerifyRequest(skuInfo);
            }
        }
        // Resetting the flag lets a later 100 reply schedule the next check.
        checkingOrder = false;
    }


    private void scheduleOrderCheck() {
        // Repeated 100 replies while a check is already pending do not queue extra runs.
        if (checkingOrder) {
            log("[startCheckOrder] onCheckingOrder is true, return");
            return;
        }
        checkingOrder = true;
        log("[startCheckOrder]");
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                log("[scheduleTask] to checkOrder -->");
                checkOrders();
            }
        }, 3000L);
    }

    private void log(String msg) {
        Logger.info("SDK_Vendor_VerifyHelper", msg);
    }
}
