/*
 * Carries only an error type. Unlike FileAccessException, it has no reason-code or message
 * constructor.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when the device id cannot be given out or is not valid.
 */
public class DeviceIDValidationException extends VisaPaymentSDKException {

    public DeviceIDValidationException(SDKErrorType errorType) {
        super(errorType);
    }
}
