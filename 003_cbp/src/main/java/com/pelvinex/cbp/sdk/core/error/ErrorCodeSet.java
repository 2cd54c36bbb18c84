/*
 * Maps retryable conditions to their HTTP status codes, one code per constant. CONNECTION_ERROR
 * and TIMEOUT_ERROR are aliases of the same two constants, so values() still lists only two.
 */
package com.pelvinex.cbp.sdk.core.error;

/**
 * HTTP status codes of server answers after which a request is worth trying again.
 */
public enum ErrorCodeSet {
    /**
     * The server could not be reached behind its gateway (503 Service Unavailable).
     */
    CONNECTION_FAILED(503),
    /**
     * The server gave up waiting for the request (408 Request Timeout).
     */
    REQUEST_TIMEOUT(408);

    /**
     * Other name of {@link #CONNECTION_FAILED}.
     */
    public static final ErrorCodeSet CONNECTION_ERROR = CONNECTION_FAILED;

    /**
     * Other name of {@link #REQUEST_TIMEOUT}.
     */
    public static final ErrorCodeSet TIMEOUT_ERROR = REQUEST_TIMEOUT;

    private final int code;

    ErrorCodeSet(int code) {
        this.code = code;
    }

    /**
     * Gives the status to compare against a response: CONNECTION_ERROR.getCode() returns 503.
     */
    public int getCode() {
        return code;
    }
}
