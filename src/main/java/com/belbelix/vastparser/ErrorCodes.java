package com.belbelix.vastparser;

/**
 * Error codes from the VAST error table.
 */
public class ErrorCodes {

    /** XML parsing error: the document is not valid VAST. */
    public static final int VAST_VALIDATION = 101;

    /** No ads VAST response after one or more wrappers. */
    public static final int NO_ADS = 303;
}
