package com.pelvinex.cbp.sdk.facade.exception;

/**
 * Invalid Assertion Exception thrown if the internal assertion is invalid
 */
public class InvalidAssertionException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public InvalidAssertionException(final String message) {
        super(message);
    }
}
