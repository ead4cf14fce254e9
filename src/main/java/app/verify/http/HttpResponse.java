/*
 * The raw body of a successful answer, stored as given without copying.
 */
package app.verify.http;

public class HttpResponse {
    public final byte[] body;

    HttpResponse(byte[] body) {
        this.body = body;
    }
}
