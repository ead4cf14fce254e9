package app.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayBillingService;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /** Records every callback of PurchaseManager's listeners as one line. */
    static class Events implements PurchaseManager.SetupListener, PurchaseManager.QueryListener,
            PurchaseManager.PurchaseListener, PurchaseManager.ConsumeListener {
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        final List<Purchase> purchases = new ArrayList<>();

        public void onSetupSuccess() { lines.add("setup"); }
        public void onSetupFail(int code) { lines.add("setupFail " + code); }
        public void onSetupError() { lines.add("setupError"); }
        public void onQuerySuccess(String type, List<SkuDetails> list) { lines.add("query " + type + " " + list.size()); }
        public void onQueryFail(int code, String type, List<SkuDetails> list) { lines.add("queryFail " + code); }
        public void onQueryError() { lines.add("queryError"); }
        public void onPurchaseCanceled() { lines.add("canceled"); }
        public void onPurchaseFailed(int code) { lines.add("failed " + code); }
        public void onPurchaseCompleted(int code, Purchase p) { purchases.add(p); lines.add("completed " + p.getSku()); }
        public void onPurchasePending(int code, Purchase p) { purchases.add(p); lines.add("pending " + p.getSku()); }
        public void onPurchaseError(String message) { lines.add("error " + message); }
        public void onConsumeSuccess(String token) { lines.add("consumed " + token); }
        public void onConsumeAlreadyDone(String token) { lines.add("alreadyConsumed " + token); }
        public void onConsumeFailed(int code, String token) { lines.add("consumeFailed " + code + " " + token); }
    }

    Context context;
    Events events;
    PurchaseManager manager;
    Activity activity;

    /** Gives a singleton back the fields of a new instance, so each test starts as an app does. */
    static void resetSingleton(Object instance) throws Exception {
        Constructor<?> constructor = instance.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : instance.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(instance, field.get(fresh));
            }
        }
    }

    static void installPackage(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetSingleton(PurchaseManager.getInstance());
        BillingConfig.setDebug(false);
        PlayBillingService.reset();
        PlayBillingService.addProduct(BillingClient.SkuType.INAPP, "coins", "$0.99", 990000, "USD");
        PlayBillingService.addProduct(BillingClient.SkuType.SUBS, "vip", "$4.99", 4990000, "USD");
        installPackage(context, "com.android.vending");
        events = new Events();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = PurchaseManager.getInstance().setInAppSkus(new String[]{"coins"}).setSubsSkus(new String[]{"vip"})
                .setSetupListener(events).setQueryListener(events).setPurchaseListener(events).setConsumeListener(events)
                .setLogEnabledFlag(true);
    }

    /** Connects and waits for the product queries. */
    void connect() {
        manager.init(context);
        idle(0);
        assertTrue(manager.isReady());
    }

    /** Buys coins and returns the purchase the listener got. */
    Purchase buyCoins() {
        manager.purchase(activity, "coins");
        idle(0);
        return events.purchases.get(events.purchases.size() - 1);
    }

    @Test
    public void connectQueriesBothProductTypes() {
        connect();
        assertEquals(Arrays.asList("setup", "query inapp 1", "query subs 1"), events.lines);
    }

    @Test
    public void connectWithoutPlayStoreFails() {
        shadowOf(context.getPackageManager()).removePackage("com.android.vending");
        manager.init(context);
        idle(0);
        assertEquals(Collections.singletonList("setupError"), events.lines);
        assertFalse(manager.isReady());
    }

    @Test
    public void queryProducts() {
        manager.queryInAppInventory();
        assertEquals(Collections.singletonList("queryError"), events.lines);
        connect();
        events.lines.clear();
        manager.queryInAppInventory();
        manager.querySubsInventory();
        idle(0);
        assertEquals(Arrays.asList("query inapp 1", "query subs 1"), events.lines);
        assertEquals(990000, manager.getSkuDetails("coins").getPriceAmountMicros());
        assertEquals("$4.99", manager.getSkuDetails("vip").getPrice());
        assertEquals(BillingClient.SkuType.INAPP, manager.getSkuType("coins"));
        assertEquals(BillingClient.SkuType.SUBS, manager.getSkuType("vip"));
        assertNull(manager.getSkuType("gems"));
    }

    @Test
    public void buyUnpaidThenPaid() {
        connect();
        events.lines.clear();
        Purchase pending = buyCoins();
        assertEquals("pending coins", events.lines.get(0));
        assertEquals(Purchase.PurchaseState.PENDING, pending.getPurchaseState());
        manager.consumePurchase(pending.getPurchaseToken());
        idle(0);

        PlayBillingService.payNextPurchase();
        Purchase paid = buyCoins();
        assertEquals("completed coins", events.lines.get(events.lines.size() - 1));
        assertEquals(Purchase.PurchaseState.PURCHASED, paid.getPurchaseState());
        assertTrue(manager.getInAppPurchases().get(0).isAcknowledged());
    }

    @Test
    public void buyRefusals() {
        manager.purchase(activity, "coins");
        connect();
        manager.purchase(activity, "");
        manager.purchase(activity, "gems");
        manager.purchase(activity, "vip");
        buyCoins();
        buyCoins();
        assertEquals(Arrays.asList("error SDK init fail or SDK is initing!", "queryError", "setup", "query inapp 1",
                "query subs 1", "error skuid is null!", "error This skuid was't seted when sdk init!",
                "error This skuid's type is not 'inapp'!", "pending coins",
                "failed " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), events.lines);
    }

    @Test
    public void consume() {
        connect();
        String token = buyCoins().getPurchaseToken();
        events.lines.clear();
        manager.consumePurchase(token);
        idle(0);
        manager.consumePurchase(token);
        idle(0);
        assertEquals(Arrays.asList("consumed " + token, "alreadyConsumed " + token), events.lines);
        assertTrue(manager.getInAppPurchases().isEmpty());
    }

    @Test
    public void debugConsumesCompletedPurchase() {
        manager.setDebug(true);
        connect();
        PlayBillingService.payNextPurchase();
        String token = buyCoins().getPurchaseToken();
        idle(0);
        assertEquals("consumed " + token, events.lines.get(events.lines.size() - 1));
        assertTrue(manager.getInAppPurchases().isEmpty());
    }

    @Test
    public void ownedPurchasesAreListedAndAcknowledged() {
        connect();
        String token = buyCoins().getPurchaseToken();
        List<Purchase> owned = manager.getInAppPurchases();
        assertEquals(1, owned.size());
        assertEquals(token, owned.get(0).getPurchaseToken());
        assertFalse(owned.get(0).isAcknowledged());
        idle(0);
        assertTrue(manager.getInAppPurchases().get(0).isAcknowledged());
    }

    @Test
    public void consumeWhileConnectingIsRetriedAfterThreeSeconds() {
        connect();
        String token = buyCoins().getPurchaseToken();
        resetField("billingClient");
        manager.init(context);
        events.lines.clear();
        manager.consumePurchase(token);
        idle(0);
        assertFalse(events.lines.contains("consumed " + token));
        idle(3);
        assertTrue(events.lines.contains("consumed " + token));
    }

    @Test
    public void consumeWithoutClientFailsAfterRetry() {
        manager.consumePurchase("token");
        idle(3);
        assertEquals(Collections.singletonList("consumeFailed 204 token"), events.lines);
    }

    @Test
    public void alreadyOwnedInDebugQueriesPurchasesAgain() {
        connect();
        buyCoins();
        manager.setDebug(true);
        events.lines.clear();
        buyCoins();
        idle(0);
        assertTrue(events.lines.contains("failed " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
        // The owned purchase was handled again: in debug mode that consumes it.
        assertTrue(manager.getInAppPurchases().isEmpty());
    }

    void resetField(String name) {
        try {
            Field field = PurchaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
