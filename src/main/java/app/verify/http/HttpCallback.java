/*
 * Receives the outcome of HttpClient.post: one of the two methods, never both.
 */
package app.verify.http;

import java.io.IOException;

/**
 * Answers an {@link HttpClient} request, on the main thread.
 */
public interface HttpCallback {
    void onFailure(HttpRequest request, IOException e);

    void onResponse(HttpResponse response);
}
