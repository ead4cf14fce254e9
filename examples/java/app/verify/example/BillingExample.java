/*
 * Runs the whole purchase flow once under Robolectric and prints each callback. It installs the
 * Play Store package, registers one in-app product and one subscription with PlayBillingService,
 * and configures the PurchaseManager singleton with one PrintingListener for all four listener
 * types. The steps then run in a fixed order: connect, query, buy, verify, list and consume. Each
 * step is followed by runMainThread, because callbacks only arrive when the main looper runs.
 * PrintingListener.lastPurchase carries the bought purchase into the verify and consume steps.
 */
package app.verify.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.verify.PurchaseManager;
import app.verify.PurchaseVerifier;
import app.verify.SkuInfo;
import app.verify.device.DeviceInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayBillingService;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import verifyserver.VerifyServer;

/**
 * Example, run under Robolectric against the Play Billing stand-in: connect, query products, buy,
 * verify the purchase with the verification server stand-in, consume and list owned purchases,
 * printing each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    /**
     * One object takes every PurchaseManager callback. lastPurchase is set only by the completed
     * and pending callbacks, so it stays null if the buy is refused, fails or is canceled. The
     * verify and consume steps then get null, and the consume step calls getPurchaseToken on it.
     */
    static class PrintingListener implements PurchaseManager.SetupListener, PurchaseManager.QueryListener,
            PurchaseManager.PurchaseListener, PurchaseManager.ConsumeListener {
        Purchase lastPurchase;

        public void onSetupSuccess() { print("onSetupSuccess"); }
        public void onSetupFail(int code) { print("onSetupFail " + code); }
        public void onSetupError() { print("onSetupError"); }
        public void onQuerySuccess(String type, List<SkuDetails> list) { print("onQuerySuccess " + type + " " + list); }
        public void onQueryFail(int code, String type, List<SkuDetails> list) { print("onQueryFail " + code + " " + type); }
        public void onQueryError() { print("onQueryError"); }
        public void onPurchaseCanceled() { print("onPurchaseCanceled"); }
        public void onPurchaseFailed(int code) { print("onPurchaseFailed " + code); }
        public void onPurchaseCompleted(int code, Purchase p) { lastPurchase = p; print("onPurchaseCompleted " + p); }
        public void onPurchasePending(int code, Purchase p) { lastPurchase = p; print("onPurchasePending " + p); }
        public void onPurchaseError(String message) { print("onPurchaseError " + message); }
        public void onConsumeSuccess(String token) { print("onConsumeSuccess " + token); }
        public void onConsumeAlreadyDone(String token) { print("onConsumeAlreadyDone " + token); }
        public void onConsumeFailed(int code, String token) { print("onConsumeFailed " + code + " " + token); }
    }

    static void print(String line) {
        System.out.println(line);
    }

    /**
     * Advances the main looper's clock by 3 seconds and runs everything due in that span. This
     * includes delayed work such as the three-second consume retry that PurchaseManagerTest relies
     * on.
     */
    static void runMainThread() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * answered is written by a verifier callback and polled by the wait loop in run, so it is
     * volatile.
     */
    static class PrintingVerifyListener implements PurchaseVerifier.OrderVerifyListener {
        volatile boolean answered;

        public void onVerifyFinish(SkuInfo skuInfo) { answered = true; print("onVerifyFinish"); }
        public void onVerifyError(int code, SkuInfo skuInfo) { answered = true; print("onVerifyError " + code); }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device's part: the Play Store is installed, and the products are listed in Play.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        shadowOf(context.getPackageManager()).installPackage(playStore);
        // Prices are in micros, one million per currency unit: 990000 is 0.99 USD and 4990000 is
        // 4.99 USD, matching the display strings.
        PlayBillingService.addProduct(BillingClient.SkuType.INAPP, "coins_100", "$0.99", 990000, "USD");
        PlayBillingService.addProduct(BillingClient.SkuType.SUBS, "vip_monthly", "$4.99", 4990000, "USD");

        PrintingListener listener = new PrintingListener();
        // setDebug(false) matters here. PurchaseManagerTest shows that in debug mode a completed
        // purchase is consumed on its own, which would leave nothing to list or consume below.
        PurchaseManager manager = PurchaseManager.getInstance()
                .setInAppSkus(new String[]{"coins_100"})
                .setSubsSkus(new String[]{"vip_monthly"})
                .setSetupListener(listener)
                .setQueryListener(listener)
                .setPurchaseListener(listener)
                .setConsumeListener(listener)
                .setDebug(false)
                .setLogEnabledFlag(false);

        print("-- connect");
        // Connecting also queries both product types. The tests expect setup, then the in-app
        // query, then the subscriptions query.
        manager.init(context);
        runMainThread();

        print("-- query products");
        manager.queryInAppInventory();
        manager.querySubsInventory();
        runMainThread();
        // getSkuDetails depends on the query answers having been delivered, so this line comes
        // after runMainThread.
        print("coins_100 is " + manager.getSkuType("coins_100") + " at " + manager.getSkuDetails("coins_100").getPrice());

        print("-- buy");
        // Unless PlayBillingService.payNextPurchase was called first, the tests show this purchase
        // arrives pending, through onPurchasePending.
        manager.purchase(activity, "coins_100");
        runMainThread();

        print("-- verify the purchase");
        // The server starts, and DeviceInfo gets its URLs, before the verifier sends anything,
        // because the request goes to the URL in DeviceInfo for the product's type.
        VerifyServer server = VerifyServer.start();
        DeviceInfo.inAppUrl = server.inAppUrl();
        DeviceInfo.subsUrl = server.subsUrl();
        PrintingVerifyListener verifyListener = new PrintingVerifyListener();
        // In PurchaseVerifierTest, a purchase the server has not marked paid is answered with
        // onVerifyError and code 200.
        PurchaseVerifier.getInstance().init(context).setListener(verifyListener)
                .verify(BillingClient.BillingResponseCode.OK, listener.lastPurchase);
        // The HTTP answer is made on a pool thread and reaches the listener only when the main
        // looper runs. The loop therefore alternates a short sleep with idling, and it has no
        // limit on the number of rounds.
        while (!verifyListener.answered) {
            Thread.sleep(50);
            runMainThread();
        }
        server.stop();

        print("-- owned purchases");
        // getInAppPurchases answers at once. The runMainThread after it lets the pending
        // acknowledgement run, as ownedPurchasesAreListedAndAcknowledged shows.
        print(String.valueOf(manager.getInAppPurchases()));
        runMainThread();

        print("-- consume");
        // Consumption is by purchase token. After the looper runs, the consume test expects the
        // in-app purchase list to be empty.
        manager.consumePurchase(listener.lastPurchase.getPurchaseToken());
        runMainThread();
        print("owned after consuming: " + manager.getInAppPurchases());
    }
}
