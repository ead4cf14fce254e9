package com.belbelix.vastparser;

/**
 * Error codes from the VAST error table.
 */
public class ErrorCodes {

    /** VAST schema validation error: a required element is missing. */
    public static final int VAST_VALIDATION = 101;

    /** No VAST response: the document holds no ad. */
    public static final int NO_ADS = 303;
}
