/*
 * Turns an SDKModeError into a RuntimeException whose message is that error's text; it keeps no
 * reference to the error itself.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKModeError;

/**
 * Thrown when an operation is not allowed in the SDK's current mode. Unchecked.
 */
public class SDKModeException extends RuntimeException {

    public SDKModeException(SDKModeError error) {
        // A null error fails here with NullPointerException at getMessage.
        super(error.getMessage());
    }
}
