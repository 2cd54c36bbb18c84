/*
 * Version mismatches between the SDK and its secure library, built from an error type alone or
 * together with a CbpError. Both forms only pass their arguments on to the superclass and keep
 * nothing themselves.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when the SDK and its secure library do not fit together. Unchecked: it leaves the crypto
 * class's static initializer and is re-thrown from there undeclared.
 */
public class InvalidVersionException extends VisaPaymentSDKException {

    public InvalidVersionException(SDKErrorType errorType) {
        super(errorType);
    }

    /**
     * Keeps the given error, which carries the code the secure library reported.
     */
    public InvalidVersionException(SDKErrorType errorType, CbpError cbpError) {
        super(errorType, cbpError);
    }
}
