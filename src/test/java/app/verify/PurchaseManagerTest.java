/*
 * Checks PurchaseManager through BillingTestBase. Each test drives the manager, idles the main
 * looper and compares the recorded callback lines. The tests cover connecting with and without the
 * Play Store, product queries, pending and paid purchases, and the refusal messages. They also
 * cover consumption and its three-second retry, debug-mode automatic consumption, and
 * acknowledgement of owned purchases.
 */
package app.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayBillingService;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PurchaseManagerTest extends BillingTestBase {

    @Test
    public void connectQueriesBothProductTypes() {
        connect();
        // The trailing 1 is the number of products per type registered in setUp.
        assertEquals(Arrays.asList("setup", "query inapp 1", "query subs 1"), events.lines);
    }

    @Test
    public void connectWithoutPlayStoreFails() {
        // A missing Play Store gives setupError, not setupFail, and the manager stays not ready.
        shadowOf(context.getPackageManager()).removePackage("com.android.vending");
        manager.init(context);
        idle(0);
        assertEquals(Collections.singletonList("setupError"), events.lines);
        assertFalse(manager.isReady());
    }

    @Test
    public void queryProducts() {
        // Before connecting, the query fails at once, without any idle.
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
        // Without payNextPurchase the buy comes back pending. It is consumed before buying again,
        // since buyRefusals shows a second buy of an owned product fails with ITEM_ALREADY_OWNED.
        assertEquals("pending coins", events.lines.get(0));
        assertEquals(Purchase.PurchaseState.PENDING, pending.getPurchaseState());
        manager.consumePurchase(pending.getPurchaseToken());
        idle(0);

        PlayBillingService.payNextPurchase();
        Purchase paid = buyCoins();
        assertEquals("completed coins", events.lines.get(events.lines.size() - 1));
        assertEquals(Purchase.PurchaseState.PURCHASED, paid.getPurchaseState());
        // buyCoins idles, so the paid purchase has already been acknowledged by now.
        assertTrue(manager.getInAppPurchases().get(0).isAcknowledged());
    }

    @Test
    public void buyRefusals() {
        // Covers every refusal in order. A buy before init reports the init error, and is also
        // followed by a query error. Then come an empty id, an id not given at init, and the
        // subscription id, since purchase takes only 'inapp' products. Finally one pending buy,
        // and a repeat buy refused as already owned.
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
        // A second consume of the same token reports alreadyConsumed rather than a failure.
        assertEquals(Arrays.asList("consumed " + token, "alreadyConsumed " + token), events.lines);
        assertTrue(manager.getInAppPurchases().isEmpty());
    }

    @Test
    public void debugConsumesCompletedPurchase() {
        // Debug is set before connecting. The paid purchase is then consumed on its own once the
        // looper runs.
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
        // A fresh purchase is listed at once but is acknowledged only after the main looper runs.
        assertFalse(owned.get(0).isAcknowledged());
        idle(0);
        assertTrue(manager.getInAppPurchases().get(0).isAcknowledged());
    }

    @Test
    public void consumeWhileConnectingIsRetriedAfterThreeSeconds() {
        connect();
        String token = buyCoins().getPurchaseToken();
        // Dropping billingClient and calling init again means the consume arrives while
        // connecting. Nothing happens at idle(0); the retry after 3 seconds consumes.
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
        // With no init at all, the retry after 3 seconds still finds no client and reports 204.
        manager.consumePurchase("token");
        idle(3);
        assertEquals(Collections.singletonList("consumeFailed 204 token"), events.lines);
    }

    @Test
    public void alreadyOwnedInDebugQueriesPurchasesAgain() {
        connect();
        // The first buy leaves coins owned, so the buy in debug mode is refused as already owned.
        // The manager then handles the owned purchase again.
        buyCoins();
        manager.setDebug(true);
        events.lines.clear();
        buyCoins();
        idle(0);
        assertTrue(events.lines.contains("failed " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
        // The owned purchase was handled again: in debug mode that consumes it.
        assertTrue(manager.getInAppPurchases().isEmpty());
    }
}
