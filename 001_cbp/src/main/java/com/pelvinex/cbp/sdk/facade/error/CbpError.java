/*
 * Immutable: the four values are set once by the constructor and only read afterwards. Nothing is
 * checked, so a null message, reason or correlation id passes through as given.
 */
package com.pelvinex.cbp.sdk.facade.error;

/**
 * An error as reported to the wallet: code, message, reason and the server's correlation id
 * (empty when the error did not come from the server).
 */
public class CbpError {
    /**
     * A plain int with no range enforced here.
     */
    private final int errorCode;
    private final String errorMessage;
    private final ReasonCode reasonCode;
    private final String correlationId;

    public CbpError(int errorCode, String errorMessage, ReasonCode reasonCode, String correlationId) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.reasonCode = reasonCode;
        this.correlationId = correlationId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public String getCorrelationId() {
        return correlationId;
    }
}
