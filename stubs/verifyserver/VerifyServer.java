// Stand-in for the app maker's billing backend, the order verification server (see README): a
// small HTTP server on loopback, on a port chosen when it starts, serving the in-app and the
// subscription URL. It reads the "sign" field as SignUtil writes it and answers as
// OrderVerifyHelper reads, with what the request holds. Orders come back unpaid (pending) unless a
// test's own call marked the token paid.
package verifyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerifyServer {

    private static final long SUBSCRIPTION_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(30);

    private final HttpServer server;
    private final Set<String> paidTokens = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> verifyingTokens = Collections.synchronizedSet(new HashSet<>());
    /** The decoded requests, in the order they came. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    private VerifyServer(HttpServer server) {
        this.server = server;
    }

    public static VerifyServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        VerifyServer verifyServer = new VerifyServer(httpServer);
        httpServer.createContext("/inapp", exchange -> verifyServer.answer(exchange, false));
        httpServer.createContext("/subs", exchange -> verifyServer.answer(exchange, true));
        httpServer.start();
        return verifyServer;
    }

    public String inAppUrl() {
        return url("/inapp");
    }

    public String subsUrl() {
        return url("/subs");
    }

    private String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    /** Marks an order paid: its purchaseState becomes 0. For tests only. */
    public void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    /** Answers code 100, still verifying, for this order. For tests only. */
    public void markVerifying(String purchaseToken) {
        verifyingTokens.add(purchaseToken);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean subscription) throws IOException {
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String sign = new JSONObject(body).getString("sign");
            JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(sign), StandardCharsets.UTF_8));
            requests.add(request);
            reply = verify(request, subscription);
        } catch (JSONException | IllegalArgumentException e) {
            reply = unreadable(e);
        }
        byte[] bytes = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject verify(JSONObject request, boolean subscription) throws JSONException {
        String purchaseToken = request.getString("purchaseToken");
        if (verifyingTokens.contains(purchaseToken)) {
            return new JSONObject().put("code", 100).put("msg", "still verifying");
        }
        JSONObject data = new JSONObject()
                .put("orderId", request.getString("orderId"))
                .put("purchaseToken", purchaseToken)
                .put("purchaseState", paidTokens.contains(purchaseToken) ? 0 : 2);
        if (subscription) {
            long start = request.getLong("purchaseTime");
            data.put("startTimeMillis", start)
                    .put("expiryTimeMillis", start + SUBSCRIPTION_PERIOD_MILLIS)
                    .put("serverTimeMillis", System.currentTimeMillis())
                    .put("autoRenewing", true);
        } else {
            data.put("consumptionState", 0);
        }
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject unreadable(Exception cause) {
        try {
            return new JSONObject().put("code", 400).put("msg", "cannot read the request: " + cause.getMessage());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
