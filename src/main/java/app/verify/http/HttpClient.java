/*
 * Sends a JSON POST on a shared cached thread pool and hands the outcome back through a Handler on
 * the main looper. post wraps the url and body in an HttpRequest and execute does the blocking
 * exchange. The result is posted as onResponse with the whole body, or as onFailure with the
 * request and the IOException. Since delivery goes through the main looper, nothing reaches the
 * callback until that looper runs, which under Robolectric means idling it.
 */
package app.verify.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
    /**
     * The cached pool makes a new thread when none is idle, so concurrent posts do not wait for
     * one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * POSTs a JSON body off the main thread, and answers on the main thread. A failure to
     * connect, or an HTTP error status, gives onFailure; otherwise onResponse has the answer's body.
     */
    public static void post(final String url, final String body, final HttpCallback callback) {
        final HttpRequest request = new HttpRequest(url, body);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the pool thread. Only an IOException is turned into onFailure; any
                    // other exception reaches neither callback.
                    final HttpResponse response = execute(request);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (final IOException e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(request, e);
                        }
                    });
                }
            }
        });
    }

    private static HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            // Both limits are 15000 ms: the connection attempt, and each single read, fail with an
            // IOException once they wait that long.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The declared charset matches the UTF-8 bytes written below.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the output stream finishes the request body before getInputStream reads the
            // answer. getInputStream throws an IOException for error statuses, which is how they
            // become onFailure.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks until read returns -1, keeping the whole body in memory.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return new HttpResponse(bytes.toByteArray());
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
