/*
 * Carries a VAST error code next to the message; the code is stored as given and never checked.
 */
package com.belbelix.vastparser;

/**
 * Thrown while parsing when a document misses what VAST requires; the code is one of
 * {@link ErrorCodes}.
 */
public class VastValidationException extends Exception {

    private final int code;

    public VastValidationException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
