/*
 * Turns an SDK error type and a reason code into an exception. The two constructors differ only in
 * the extra message text, and both hand every argument unchanged to the base SDK exception.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when an SDK file cannot be created, found, read or written.
 */
public class FileAccessException extends VisaPaymentSDKException {

    /**
     * Use this one when there is no detail to add to the message.
     */
    public FileAccessException(SDKErrorType errorType, ReasonCode reason) {
        super(errorType, reason);
    }

    /**
     * The text is added to the exception's message only.
     */
    public FileAccessException(SDKErrorType errorType, ReasonCode reason, String errorMessage) {
        super(errorType, reason, errorMessage);
    }
}
