/*
 * Token-key failures, built either from an error type or from a text that is wrapped into a
 * CbpError. Because this is a TokenInvalidException subclass, any handler for that class also
 * catches it.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.CBPErrorFactoryCommons;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when a token key is null, not positive or names no stored token. A
 * {@link TokenInvalidException}, so it may leave methods that declare only that.
 */
public class TokenKeyInvalidException extends TokenInvalidException {

    public TokenKeyInvalidException(SDKErrorType errorType) {
        super(errorType);
    }

    /**
     * Of type {@link SDKErrorType#TOKEN_KEY_INVALID_EXCEPTION}; the given text becomes the
     * message of its error.
     */
    public TokenKeyInvalidException(String errorMessage) {
        // The error is built with ReasonCode.SDK_EXCEPTION, so a key failure is reported as coming
        // from the SDK rather than from the network, the server or file access.
        super(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION,
                CBPErrorFactoryCommons.error(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION, ReasonCode.SDK_EXCEPTION, errorMessage));
    }
}
