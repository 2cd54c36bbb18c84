/*
 * Adds no state or behaviour to CbpError; only its type lets handlers tell token-status errors
 * apart.
 */
package com.pelvinex.cbp.sdk.facade.error;

/**
 * A {@link CbpError} about a token's status.
 */
public class TokenStatusError extends CbpError {

    public TokenStatusError(int errorCode, String errorMessage, ReasonCode reasonCode, String correlationId) {
        super(errorCode, errorMessage, reasonCode, correlationId);
    }
}
