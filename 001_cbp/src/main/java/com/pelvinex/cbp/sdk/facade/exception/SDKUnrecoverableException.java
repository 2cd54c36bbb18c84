/*
 * Wraps only a message string in a RuntimeException; it carries no error type and no cause.
 */
package com.pelvinex.cbp.sdk.facade.exception;

/**
 * Thrown when stored SDK data cannot be read back. Unchecked.
 */
public class SDKUnrecoverableException extends RuntimeException {

    public SDKUnrecoverableException(String message) {
        super(message);
    }
}
