/*
 * Encodes text as single-line Base64 of its UTF-8 bytes and decodes it back, so decode(sign(s))
 * returns s. decode uses DEFAULT, which also accepts wrapped input.
 */
package app.verify.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The transport encoding of the verification request and answer: Base64 of the UTF-8 text.
 */
public class SignUtil {

    public static String sign(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
