/*
 * Reset-interruption exception whose constructors forward to the base SDK exception.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class InterruptedResetException extends VisaPaymentSDKException {

    public InterruptedResetException(SDKErrorType errorType, ReasonCode reason) {
        super(errorType,reason,"");
    }

    public InterruptedResetException(SDKErrorType errorType, ReasonCode reason, String errorMsg) {
        super(errorType,reason,errorMsg);
    }

    public InterruptedResetException(SDKErrorType errorType, CbpError cbpError) {
        // super(errorType) first fills cbpError with a generic SDK_EXCEPTION error, which the next
        // line replaces through the protected field with the caller's error.
        super(errorType);
        this.cbpError = cbpError;
    }
}
