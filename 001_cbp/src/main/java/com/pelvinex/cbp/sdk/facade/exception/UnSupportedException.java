/*
 * A plain RuntimeException with a message; it carries no SDKErrorType, so it sits outside the
 * VisaPaymentSDKException hierarchy.
 */
package com.pelvinex.cbp.sdk.facade.exception;

/**
 * Thrown when the configured crypto provider does not offer the requested operation. Unchecked.
 */
public class UnSupportedException extends RuntimeException {

    public UnSupportedException(String message) {
        super(message);
    }
}
