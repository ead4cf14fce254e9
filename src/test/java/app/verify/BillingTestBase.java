/*
 * Prepares every billing test. Before each test it resets the PurchaseManager singleton by
 * reflection and turns debug off. It also resets PlayBillingService with one in-app product
 * "coins" and one subscription "vip", installs the Play Store package, builds an Activity, and
 * wires one Events recorder to all listeners. JUnit runs this @Before before any subclass @Before,
 * so subclasses can call connect there. Tests drive the manager with connect, buyCoins and idle,
 * then compare events.lines with the exact expected sequence.
 */
package app.verify;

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
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sets up PurchaseManager against the Play Billing stand-in as an app does, for the billing tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {

    /** Records every callback of PurchaseManager's listeners as one line. */
    static class Events implements PurchaseManager.SetupListener, PurchaseManager.QueryListener,
            PurchaseManager.PurchaseListener, PurchaseManager.ConsumeListener {
        /**
         * Tests compare the whole list, so the order and wording of each line matter. For example,
         * one in-app product found gives "query inapp 1".
         */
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
        /**
         * Only completed and pending purchases go into purchases, which buyCoins reads from the
         * end.
         */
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

    /**
     * The shadow package manager then answers getPackageInfo for this name.
     * connectWithoutPlayStoreFails removes the package to make setup fail.
     */
    static void installPackage(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * idle(0) runs only work that is already due; idle(3) also runs work delayed by up to 3
     * seconds.
     */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetSingleton(PurchaseManager.getInstance());
        // Debug lives in BillingConfig, which resetSingleton of PurchaseManager does not touch, so
        // it is reset here.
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
        // idle(0) is enough: the tests show setup and both queries finish without advancing the
        // clock.
        manager.init(context);
        idle(0);
        assertTrue(manager.isReady());
    }

    /** Buys coins and returns the purchase the listener got. */
    Purchase buyCoins() {
        manager.purchase(activity, "coins");
        idle(0);
        // Returns the newest recorded purchase. If this buy produced no completed or pending
        // callback, it returns an earlier purchase, or throws IndexOutOfBoundsException when there
        // is none. In buyRefusals, the second buyCoins fails as already owned and returns the
        // first, pending purchase.
        return events.purchases.get(events.purchases.size() - 1);
    }

    /**
     * Nulls a PurchaseManager field by name; a missing field becomes an AssertionError so the test
     * fails.
     */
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
