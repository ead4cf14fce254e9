/*
 * Immutable URL and body pair; only code in this package can create one.
 */
package app.verify.http;

public class HttpRequest {
    public final String url;
    public final String body;

    HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
