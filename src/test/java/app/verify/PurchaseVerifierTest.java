/*
 * Checks PurchaseVerifier end to end against a local VerifyServer over HTTP. setUpVerifier runs
 * after the base setUp. It resets the OrderVerifyHelper and PurchaseVerifier singletons, starts
 * the server, points DeviceInfo at it, and registers a listener that records "finish <status>" or
 * "error <code>" and keeps the last SkuInfo. It then connects so product details are known. Tests
 * read server.requests to see the JSON sent, and awaitVerified to get the single answer.
 */
package app.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.verify.device.DeviceInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import verifyserver.VerifyServer;

public class PurchaseVerifierTest extends BillingTestBase {

    /**
     * Filled by the verifier's listener and read by awaitVerified; lastInfo is volatile for the
     * same reason.
     */
    final List<String> verified = Collections.synchronizedList(new ArrayList<>());
    volatile SkuInfo lastInfo;
    VerifyServer server;
    PurchaseVerifier verifier;

    @Before
    public void setUpVerifier() throws Exception {
        resetSingleton(OrderVerifyHelper.getInstance());
        resetSingleton(PurchaseVerifier.getInstance());
        server = VerifyServer.start();
        DeviceInfo.inAppUrl = server.inAppUrl();
        DeviceInfo.subsUrl = server.subsUrl();
        verifier = PurchaseVerifier.getInstance().init(context).setVerifyMode(10)
                .setListener(new PurchaseVerifier.OrderVerifyListener() {
                    public void onVerifyFinish(SkuInfo skuInfo) {
                        lastInfo = skuInfo;
                        verified.add("finish " + skuInfo.status);
                    }

                    public void onVerifyError(int code, SkuInfo skuInfo) {
                        lastInfo = skuInfo;
                        verified.add("error " + code);
                    }
                });
        connect();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main thread, a step of the given seconds at a time, until the verifier has answered. */
    String awaitVerified(long stepSeconds) throws InterruptedException {
        // Up to 200 rounds of idling plus a 50 ms sleep. The sleep lets the HTTP pool thread
        // finish, and the idle delivers its posted answer. For example, a step of 3 allows up to
        // 600 seconds of looper time. Exactly one answer must arrive, and it is removed so the
        // next call waits for a new one.
        for (int i = 0; i < 200 && verified.isEmpty(); i++) {
            idle(stepSeconds);
            Thread.sleep(50);
        }
        assertEquals(1, verified.size());
        return verified.remove(0);
    }

    @Test
    public void verifyInAppPurchase() throws Exception {
        Purchase purchase = buyCoins();
        verifier.verify(BillingClient.BillingResponseCode.OK, purchase);
        // Unpaid, the server answer gives error 200; the in-app request names the product under
        // productId.
        assertEquals("error 200", awaitVerified(0));
        assertEquals("coins", server.requests.get(0).getString("productId"));

        // Once marked paid, verification finishes with status 0. The SkuInfo carries the
        // purchase's order id and token, and a consumptionState of 0.
        server.markPaid(purchase.getPurchaseToken());
        verifier.verify(BillingClient.BillingResponseCode.OK, purchase);
        assertEquals("finish 0", awaitVerified(0));
        assertEquals(purchase.getOrderId(), lastInfo.orderId);
        assertEquals(purchase.getPurchaseToken(), lastInfo.purchaseToken);
        assertEquals(0, lastInfo.consumptionState);
    }

    @Test
    public void verifySubscription() throws Exception {
        List<Purchase> bought = new ArrayList<>();
        // The subscription is bought straight through a BillingClient, because manager.purchase
        // refuses non-inapp products, as buyRefusals shows. The details come from the manager's
        // query at connect.
        BillingClient.newBuilder(context).setListener((result, purchases) -> bought.addAll(purchases))
                .enablePendingPurchases().build()
                .launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(manager.getSkuDetails("vip")).build());
        idle(0);
        Purchase purchase = bought.get(0);
        server.markPaid(purchase.getPurchaseToken());
        long before = System.currentTimeMillis();
        verifier.verify(BillingClient.BillingResponseCode.OK, purchase);
        assertEquals("finish 0", awaitVerified(0));
        // Subscription requests use subscriptionId. The SkuInfo start equals the purchase time,
        // the expiry lies after it, and the server time is not earlier than the request.
        assertEquals("vip", server.requests.get(0).getString("subscriptionId"));
        assertEquals(purchase.getPurchaseTime(), lastInfo.startTimeMillis);
        assertTrue(lastInfo.expiryTimeMillis > purchase.getPurchaseTime());
        assertTrue(lastInfo.serverTimeMillis >= before);
        assertTrue(lastInfo.autoRenewing);
    }

    @Test
    public void stillVerifyingIsCheckedAgainUntilTimeout() throws Exception {
        Purchase purchase = buyCoins();
        // While the server keeps answering that it is verifying, the verifier asks again on a
        // delay; three-second steps let those delayed re-checks run. Under mode 5 it ends with
        // status 2, verifyCode 200 and more than one request.
        server.markVerifying(purchase.getPurchaseToken());
        verifier.setVerifyMode(5).verify(BillingClient.BillingResponseCode.OK, purchase);
        assertEquals("finish 2", awaitVerified(3));
        assertTrue(server.requests.size() > 1);
        assertEquals(200, lastInfo.verifyCode);
    }

    @Test
    public void unreachableServerAndUnreadableAnswer() throws Exception {
        Purchase purchase = buyCoins();
        // A stopped server gives a connection failure, reported as error 204.
        server.stop();
        verifier.verify(BillingClient.BillingResponseCode.OK, purchase);
        assertEquals("error 204", awaitVerified(0));

        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        plain.start();
        // Only inAppUrl is replaced, because coins is an in-app product. This server answers 200
        // with HTML, which reaches the verifier as a normal body and is reported as error 203.
        DeviceInfo.inAppUrl = "http://" + plain.getAddress().getHostString() + ":" + plain.getAddress().getPort() + "/";
        try {
            verifier.verify(BillingClient.BillingResponseCode.OK, purchase);
            assertEquals("error 203", awaitVerified(0));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void unknownProductDetailsAreQueriedAndTriedAgain() throws Exception {
        Purchase purchase = buyCoins();
        // With the details cleared, the verifier queries them first: idle(0) restores them, and no
        // request is sent within 300 ms. Three-second steps then let the delayed retry verify, and
        // it answers error 200.
        manager.skuDetailsMap.clear();
        verifier.verify(BillingClient.BillingResponseCode.OK, purchase);
        idle(0);
        assertEquals(990000, manager.getSkuDetails("coins").getPriceAmountMicros());
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());
        assertEquals("error 200", awaitVerified(3));
    }

    @Test
    public void longExtraIsCutTo50() throws Exception {
        // 70 characters; the request carries only the first 50.
        String extra = "0123456789012345678901234567890123456789012345678901234567890123456789";
        verifier.verifyWithSku(BillingClient.BillingResponseCode.OK, buyCoins(), extra);
        awaitVerified(0);
        assertEquals(extra.substring(0, 50), server.requests.get(0).getString("expandInfo"));
    }

    @Test
    public void autoVerifyAfterPurchase() throws Exception {
        // With an auto verifier set, a buy through the manager triggers exactly one verification
        // request on its own.
        manager.setAutoVerifier(verifier);
        buyCoins();
        assertEquals("error 200", awaitVerified(0));
        assertEquals(1, server.requests.size());
    }
}
