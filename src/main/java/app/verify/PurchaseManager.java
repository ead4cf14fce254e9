/*
 * Process-wide singleton around a Play Billing client. init builds the client with
 * PurchaseCallback as its purchase listener and connects through ensureConnected. Once setup
 * succeeds, it loads details for the configured in-app and subscription SKUs into skuDetailsMap,
 * and 3 seconds later it re-processes owned in-app purchases. purchase() launches a flow only for
 * a cached SKU whose type is in-app; results return asynchronously to PurchaseCallback, which
 * acknowledges them, consumes them in debug mode and notifies the listeners and the verifier. Set
 * the SKU lists and listeners before init, because the setup callbacks and queries read those
 * fields when they run.
 */
package app.verify;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.verify.util.AdvertisingIdHelper;
import app.verify.util.Logger;
import app.verify.util.TaskScheduler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * @类名: PurchaseManager
 * @描述: Google订阅商品总的管理类
 */
public class PurchaseManager {
    //单例模式
    private static final PurchaseManager INSTANCE = new PurchaseManager();
    /**
     * Stays null until init finds Google Play available; isReady treats null as not ready, so
     * every entry point degrades to an error or reconnect path instead of dereferencing it.
     */
    private BillingClient billingClient;
    private BillingClient.Builder billingClientBuilder;

    /**
     * All listeners are optional; each callback null-checks them and only logs when one is
     * missing.
     */
    private SetupListener setupListener;
    private PurchaseListener purchaseListener;
    private ConsumeListener consumeListener;
    private QueryListener queryListener;
    private PurchaseVerifier autoVerifier;

    /**
     * Filled by QueryCallback and keyed by SKU id; the first details received for a SKU are kept
     * and never replaced, and purchase() treats an empty map as setup not yet finished.
     */
    HashMap<String, SkuDetails> skuDetailsMap;      //已查询到的商品明细
    private Context context;
    int retryCount;

    /**
     * Both lists start empty and are replaced only by a non-empty array; Arrays.asList gives a
     * fixed-size view backed by the caller's array, so later writes to that array show up here.
     */
    private List<String> inAppSkus = new ArrayList<>();
    private List<String> subsSkus = new ArrayList<>();

    private PurchaseManager() {
        skuDetailsMap = new HashMap<>();
    }

    /**
     * 引发支付流程
     */
    private void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        // The purchase is not queued: a reconnect is started and the caller gets onPurchaseError
        // and must call purchase() again later.
        if (!isReady()) {
            logError("[purchase] error: BillingClient is null or is not ready, try connect again!");
            ensureConnected();
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("SDK unavailable, BillingClient is null or disconnected google play services!");
            }
            return;
        }

        logInfo("start [purchase] type: " + skuDetails.getType() + "  sku: " + skuDetails.getSku());
        // The outcome is not returned here; it arrives later in
        // PurchaseCallback.onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    /**
     * 处理购买
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase == null) {
            logInfo("purchase is null");
            return;
        }
        logInfo(purchase.toString());
        // The acknowledgement result is only logged, so a failed acknowledgement is not reported
        // to any listener.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    logInfo(purchase.getSku() + "_[acknowledgePurchase]: " + billingResult.getResponseCode());
                }
            };

            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), acknowledgePurchaseResponseListener);
        } else {
            logInfo("purchase is Acknowledged ");
        }

        //如果是调试模式就进行消耗
        if (BillingClient.SkuType.INAPP.equals(getSkuType(purchase.getSku())) && BillingConfig.isDebug()) {
            consumePurchase(purchase.getPurchaseToken());
        }
    }

    /**
     * 消耗商品
     *
     * @param purchaseToken  purchaseToken
     * @param retryOnFailure 客户端未就绪或消耗失败时是否3秒后重试
     */
    private void consume(final String purchaseToken, boolean retryOnFailure) {
        // When the client is not ready, a reconnect is started and then either one retry is
        // scheduled or consumeListener receives code 204 immediately.
        if (!isReady()) {
            logError("[consumeAsync] error: BillingClient is null or is not ready, try connect again!");
            ensureConnected();
            if (retryOnFailure) {
                logError("[consumeAsync] error: BillingClient is null or is not ready, 3 seconds later will consume again!");
                retryConsume(purchaseToken);
            } else {
                if (consumeListener != null) {
                    consumeListener.onConsumeFailed(204, purchaseToken);
                }
            }
            return;
        }

        logInfo("[consumeAsync] purchaseToken: " + purchaseToken);
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new ConsumeCallback(retryOnFailure));
    }

    /**
     * Maps a consume result to the listener: OK gives onConsumeSuccess and ITEM_NOT_OWNED gives
     * onConsumeAlreadyDone. Any other code retries once if allowed and otherwise gives
     * onConsumeFailed. The retry runs consume(token, false), so a token gets at most one retry: a
     * first failure schedules retryConsume, and a second failure reports onConsumeFailed with that
     * code.
     */
    private class ConsumeCallback implements ConsumeResponseListener {
        boolean retryOnFailure;

        public ConsumeCallback(boolean retryOnFailure) {
            this.retryOnFailure = retryOnFailure;
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            if (consumeListener == null) {
                logError("警告:接收到消耗商品回调，但消耗商品接口为Null，请设置消耗商品回调接口。eg:setConsumeListener()");
            }
            int responseCode = billingResult.getResponseCode();
            logInfo("[onConsumeResponse] responseCode: " + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (consumeListener != null) {
                    consumeListener.onConsumeSuccess(purchaseToken);
                }
            } else {
                // Reconnects on failure so the client may be ready when the 3-second retry runs.
                if (!isReady()) {
                    ensureConnected();
                }
                if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    if (consumeListener != null) {
                        consumeListener.onConsumeAlreadyDone(purchaseToken);
                    }
                } else if (retryOnFailure) {
                    retryConsume(purchaseToken);
                } else {
                    if (consumeListener != null) {
                        consumeListener.onConsumeFailed(responseCode, purchaseToken);
                    }
                }
            }
        }
    }

    /**
     * 查询商品详情
     */
    private void queryInventory(String skuType) {
        // Unlike purchase and consume, a client that is not ready only produces onQueryError; no
        // reconnect is started here.
        try {
            if (!isReady()) {
                logError(skuType + " [queryInventory] error: BillingClient is null or is not ready, try connect again!");
                if (queryListener != null) {
                    queryListener.onQueryError();
                }
                return;
            }

            SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
            // Callers in this class pass only INAPP or SUBS, which pick the matching SKU list and
            // type.
            if (skuType.equals(BillingClient.SkuType.INAPP)) {
                queryBuilder.setSkusList(inAppSkus);
                queryBuilder.setType(BillingClient.SkuType.INAPP);
            } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
                queryBuilder.setSkusList(subsSkus);
                queryBuilder.setType(BillingClient.SkuType.SUBS);
            }
            // The callback captures the current queryListener, so calling setQueryListener
            // afterwards does not change where an in-flight result is delivered.
            billingClient.querySkuDetailsAsync(queryBuilder.build(), new QueryCallback(queryListener, skuType));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class QueryCallback implements SkuDetailsResponseListener {
        private QueryListener listener;
        private String skuType;

        public QueryCallback(QueryListener listener, String skuType) {
            this.listener = listener;
            this.skuType = skuType;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            int responseCode = billingResult.getResponseCode();
            try {
                // Recreates the map if it is null, so details are never dropped for lack of a map.
                if (skuDetailsMap == null) {
                    skuDetailsMap = new HashMap<>();
                }
                if (list != null) {
                    for (SkuDetails skuDetail : list) {
                        // Existing entries win, so a later query does not refresh a SKU's price or
                        // other details.
                        if (!skuDetailsMap.containsKey(skuDetail.getSku())) {
                            skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener == null) {
                logError("警告:接收到查询商品回调，但查询商品接口为Null，请设置购买接口。eg:setQueryListener()");
                return;
            }
            // The map is updated even on failure whenever a list arrives; success is reported only
            // for OK with a non-null list, so OK with a null list reaches onQueryFail with code
            // OK.
            if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                listener.onQuerySuccess(skuType, list);
            } else {
                logInfo("[onQueryFail] responseCode: " + responseCode + "\n" + billingResult.getDebugMessage());
                listener.onQueryFail(responseCode, skuType, list);
            }
        }
    }

    /**
     * 消耗失败以后，重新消耗
     */
    private void retryConsume(final String purchaseToken) {
        // Reuses consume with retry disabled after a fixed 3000 ms delay through TaskScheduler.
        logInfo("[consumeRetry] 3 seconds later try consume purchase again!");
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                consume(purchaseToken, false);
            }
        }, 3000L);
    }

    public static PurchaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * 查询购买状态
     */
    private List<Purchase> queryPurchases(String skuType) {
        logInfo("[queryPurchases] " + skuType);
        if (!isReady()) {
            logError("[queryPurchases] error: BillingClient is null or is not ready, try connect again!");
            this.ensureConnected();
        } else {
            Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
            if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> purchaseList = result.getPurchasesList();
                if (purchaseList != null) {
                    logInfo("[queryPurchases] size= " + purchaseList.size());
                    for (Purchase purchase : purchaseList) {
                        this.handlePurchase(purchase);
                    }
                } else {
                    logInfo("[queryPurchases] size is null");
                }
                return purchaseList;
            }
        }
        return null;
    }

    private void logInfo(String msg) {
        Logger.info("SDK_Acme_Billing", msg);
    }

    private void logError(String msg) {
        Logger.error("SDK_Acme_Billing", msg);
    }

    /**
     * Initialize  inapp purchase sdk
     *
     * @param context context
     * @return PurchaseManager
     */
    public PurchaseManager init(Context context) {
        logInfo("Acme Google Purchase SDK Version: " + BillingConfig.getVersion());
        if (billingClient == null) {
            this.context = context.getApplicationContext();
            if (AdvertisingIdHelper.isGooglePlayAvailable(this.context)) {
                billingClientBuilder = BillingClient.newBuilder(this.context);
                billingClientBuilder.setListener(new PurchaseCallback());
                // Pending purchases are enabled so PENDING states can reach PurchaseCallback.
                billingClientBuilder.enablePendingPurchases();
                billingClient = billingClientBuilder.build();
                this.ensureConnected();
            } else {
                logError("警告:GooglePlay服务处于不可用状态，请检查");
                if (setupListener != null) {
                    // setupListener must be set before init to receive this error.
                    setupListener.onSetupError();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 设置购买商品回调接口
     *
     * @param purchaseListener 购买商品回调接口
     */
    public PurchaseManager setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        return INSTANCE;
    }

    /**
     * 设置商品查询回调接口
     *
     * @param queryListener 商品查询回调接口
     */
    public PurchaseManager setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
        return INSTANCE;
    }

    /**
     * 设置消耗商品回调接口
     *
     * @param consumeListener 消耗商品回调接口
     */
    public PurchaseManager setConsumeListener(ConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
        return INSTANCE;
    }

    /**
     * 设置自动校验订单的校验器，购买完成或等待支付时自动校验
     *
     * @param autoVerifier 订单校验器
     */
    public PurchaseManager setAutoVerifier(PurchaseVerifier autoVerifier) {
        this.autoVerifier = autoVerifier;
        return INSTANCE;
    }

    public interface SetupListener {
        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    /**
     * 设置初始化回调接口
     *
     * @param setupListener 初始化回调接口
     * @return 返回实例对象
     */
    public PurchaseManager setSetupListener(SetupListener setupListener) {
        this.setupListener = setupListener;
        return INSTANCE;
    }


    /**
     * 设置是否是Debug版本
     */
    public PurchaseManager setDebug(boolean isDebug) {
        BillingConfig.setDebug(isDebug);
        return INSTANCE;
    }

    /**
     * 设置普通商品的SKUID标识
     *
     * @param inAppSkus inApp的SKU数组
     */
    public PurchaseManager setInAppSkus(String[] inAppSkus) {
        // A null or empty array is ignored and the previous list is kept.
        if (inAppSkus != null && inAppSkus.length > 0) {
            this.inAppSkus = Arrays.asList(inAppSkus);
        }
        return INSTANCE;
    }

    /**
     * 设置订阅商品的SKUID标识
     *
     * @param subsSkus subs的SKU数组
     */
    public PurchaseManager setSubsSkus(String[] subsSkus) {
        if (subsSkus != null && subsSkus.length > 0) {
            this.subsSkus = Arrays.asList(subsSkus);
        }
        return INSTANCE;
    }

    /**
     * 发起支付
     */
    public void purchase(Activity activity, String skuId) {
        // Checks run in order: empty id, empty cache, unknown SKU, non-in-app type. Each failure
        // reports onPurchaseError and stops, so subscriptions are rejected even when their details
        // are cached.
        if (TextUtils.isEmpty(skuId)) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("skuid is null!");
            }
            return;
        }
        if (skuDetailsMap == null || skuDetailsMap.isEmpty()) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("SDK init fail or SDK is initing!");
            }
            // Starts an in-app query so a later purchase() call can find the details once they
            // arrive.
            queryInAppInventory();
            return;
        }
        SkuDetails skuDetails = skuDetailsMap.get(skuId);
        if (skuDetails == null) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid was't seted when sdk init!");
            }
            return;
        }
        if (!BillingClient.SkuType.INAPP.equals(skuDetails.getType())) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid's type is not 'inapp'!");
            }
            return;
        }
        launchPurchaseFlow(activity, skuDetails);
    }

    /**
     * 消耗商品
     *
     * @param purchaseToken 通常Token
     */
    public void consumePurchase(String purchaseToken) {
        // The public path always allows one retry.
        consume(purchaseToken, true);
    }

    /**
     * 确保连接客户端
     */
    public boolean ensureConnected() {
        // Returns true only when already connected. It returns false both when there is no client
        // and when a connection attempt has just started, whose result arrives later in the
        // listener. Each call made while not ready starts another attempt.
        if (billingClient == null) {
            logError("初始化失败:billingClient==null");
            return false;
        }
        //如果没有连接则重新连接
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // A dropped connection is reported as onSetupError; it is not restored here,
                    // and the next entry point that finds the client not ready reconnects.
                    logError("初始化失败:onBillingServiceDisconnected");
                    if (setupListener != null) {
                        setupListener.onSetupError();
                    }
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    retryCount = 0;
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // onSetupSuccess fires right after these queries are started, before their
                        // results return, so purchase() called at once can still meet an empty
                        // skuDetailsMap. The 3-second delay only postpones the owned-purchase
                        // pass.
                        queryInAppInventory();
                        querySubsInventory();
                        TaskScheduler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getInAppPurchases();
                            }
                        }, 3000L);
                        if (setupListener != null) {
                            setupListener.onSetupSuccess();
                        }
                    } else {
                        logError("初始化失败:onError:code=" + responseCode);
                        if (setupListener != null) {
                            setupListener.onSetupFail(responseCode);
                        }
                    }
                }
            });
            return false;
        }
        return true;
    }

    /**
     * 获取SkuDetails
     */
    public SkuDetails getSkuDetails(String skuId) {
        // Returns null for a missing map or an unknown SKU.
        if (skuDetailsMap == null) {
            return null;
        }
        try {
            return skuDetailsMap.get(skuId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 日志开关
     */
    public PurchaseManager setLogEnabledFlag(boolean enabled) {
        BillingConfig.setLogEnabled(enabled);
        return INSTANCE;
    }

    /**
     * 客户端是否已连接
     */
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * 查询Sku类型
     */
    public String getSkuType(String skuId) {
        // The in-app list is checked first, so a SKU in both lists counts as INAPP; a SKU in
        // neither returns null.
        if (inAppSkus != null && inAppSkus.contains(skuId)) {
            return BillingClient.SkuType.INAPP;
        }
        if (subsSkus != null && subsSkus.contains(skuId)) {
            return BillingClient.SkuType.SUBS;
        }
        return null;
    }

    /**
     * 查询普通商品详情
     */
    public void queryInAppInventory() {
        // With no SKUs configured, this only logs and calls no listener.
        if (inAppSkus == null || inAppSkus.size() <= 0) {
            logError("Please set inAppSKUS config first!");
            return;
        }
        queryInventory(BillingClient.SkuType.INAPP);
    }


    /**
     * Query for SKU details of all subscriptions SKU in the sub SKU list.
     */
    public void querySubsInventory() {
        if (subsSkus == null || subsSkus.size() <= 0) {
            logError("Please set subsSKUS config first!");
            return;
        }
        queryInventory(BillingClient.SkuType.SUBS);
    }

    /**
     * 接受购买回调
     */
    private class PurchaseCallback implements PurchasesUpdatedListener {

        /**
         * OK with a list processes each purchase. PURCHASED is acknowledged and handled, then
         * passed to the listener and the verifier. PENDING goes to the listener and the verifier
         * without acknowledgement. Other states are skipped. USER_CANCELED gives
         * onPurchaseCanceled; every other case, including OK with a null list, gives
         * onPurchaseFailed.
         */
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (purchaseListener == null) {
                logError("警告:接收到购买回调，但购买商品接口为Null，请设置购买接口。eg:setPurchaseListener()");
            }
            int responseCode = billingResult.getResponseCode();
            //表示支付成功
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase);
                        if (purchaseListener != null) {
                            purchaseListener.onPurchaseCompleted(responseCode, purchase);
                        }
                        if (autoVerifier != null && purchase != null) {
                            logInfo("onPurchaseCompleted -> AutoVerifyPurchase");
                            autoVerifier.verify(responseCode, purchase);
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        logInfo("[onPurchasePending] responseCode: " + responseCode);
                        if (purchaseListener != null) {
                            purchaseListener.onPurchasePending(responseCode, purchase);
                        }
                        if (autoVerifier != null && purchase != null) {
                            logInfo("onPurchasePending -> AutoVerifyPurchase");
                            autoVerifier.verify(responseCode, purchase);
                        }
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseCanceled();
                }
            } else {
                logError("[onPurchaseFailed] responseCode: " + responseCode);
                // In debug mode an already-owned in-app item is re-queried, and handlePurchase
                // consumes it so the next attempt can succeed; the failure is still reported
                // below.
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && BillingConfig.isDebug()) {
                    getInAppPurchases();
                }
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFailed(responseCode);
                }
            }
        }
    }

    /**
     * 消耗商品回调接口
     */
    public interface ConsumeListener {

        void onConsumeSuccess(String purchaseToken);

        void onConsumeAlreadyDone(String purchaseToken);

        /**
         * responseCode is either a Play Billing response code or 204 when the client was not ready
         * and no retry was allowed.
         */
        void onConsumeFailed(int responseCode, String purchaseToken);
    }

    /**
     * 购买商品回调接口
     */
    public interface PurchaseListener {
        void onPurchaseCanceled();//取消购买

        void onPurchaseFailed(int responseCode);//购买失败，可以通知用户重新购买

        void onPurchaseCompleted(int responseCode, Purchase purchase);//购买完成，需要进行校验和消耗商品

        void onPurchasePending(int responseCode, Purchase purchase);//等待支付，购买尚未真正完成，需要查询订单状态

        void onPurchaseError(String message);//购买错误，可能是服务异常造成的
    }

    /**
     * 查询商品回调接口
     */
    public interface QueryListener {

        void onQuerySuccess(String skuType, List<SkuDetails> querySkuDetailsList);//查询成功

        void onQueryFail(int responseCode, String skuType, List<SkuDetails> querySkuDetailsList);//查询失败

        void onQueryError();//查询错误，BillingClient未就绪
    }

    /**
     * 获取普通Sku类型的购买情况
     *
     * @return 购买列表
     */
    public List<Purchase> getInAppPurchases() {
        // Synchronous, with the side effects of queryPurchases: each owned in-app purchase is
        // acknowledged if needed and consumed in debug mode.
        return queryPurchases(BillingClient.SkuType.INAPP);
    }
}
