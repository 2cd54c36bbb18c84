/*
 * Holds the messages for operations refused because of the SDK's mode; SDKModeException takes one
 * and uses its text as the exception message.
 */
package com.pelvinex.cbp.sdk.facade.error;

/**
 * Operations refused in the SDK's current mode.
 */
public enum SDKModeError {
    FLOW1_MODE_NOT_ALLOWED("Operation is not allowed in flow 1 mode");

    private final String message;

    SDKModeError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
