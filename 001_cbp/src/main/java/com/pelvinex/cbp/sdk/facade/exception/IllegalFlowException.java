/*
 * Carries only an SDKErrorType, which it hands unchanged to the VisaPaymentSDKException
 * constructor; it adds no state of its own.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when a call comes at a point of the flow where it cannot be served (SDK not initialised,
 * a needed certificate not stored yet).
 */
public class IllegalFlowException extends VisaPaymentSDKException {

    public IllegalFlowException(SDKErrorType errorType) {
        super(errorType);
    }
}
