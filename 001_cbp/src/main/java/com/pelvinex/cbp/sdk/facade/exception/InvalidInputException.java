/*
 * Input errors come in three forms: an SDKErrorType alone, one with a ReasonCode naming where the
 * failure arose, or one with extra text. Each form passes straight to the VisaPaymentSDKException
 * constructor of the same shape and adds no fields.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when the wallet passes input the SDK cannot use.
 */
public class InvalidInputException extends VisaPaymentSDKException {

    public InvalidInputException(SDKErrorType errorType) {
        super(errorType);
    }

    public InvalidInputException(SDKErrorType errorType, ReasonCode reason) {
        super(errorType, reason);
    }

    /**
     * The text is added to the type's message, in the exception and in its error.
     */
    public InvalidInputException(SDKErrorType errorType, String errorMessage) {
        super(errorType, errorMessage);
    }
}
