/*
 * Token errors, built from an error type alone or with a CbpError carrying detail.
 * TokenKeyInvalidException extends this class, so key failures can be caught as token failures.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when a token cannot be used for the requested operation. Unchecked, like its superclass.
 */
public class TokenInvalidException extends VisaPaymentSDKException {

    public TokenInvalidException(SDKErrorType errorType) {
        super(errorType);
    }

    public TokenInvalidException(SDKErrorType errorType, CbpError cbpError) {
        super(errorType, cbpError);
    }
}
