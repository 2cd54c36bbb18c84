/*
 * Has one fixed cause: it takes no arguments and always reports SDK_NOT_USABLE_EXCEPTION, code
 * 1001.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

/**
 * Thrown when the device is found rooted; the SDK cannot be used on it.
 */
public class RootDetectException extends VisaPaymentSDKException {

    public RootDetectException() {
        super(SDKErrorType.SDK_NOT_USABLE_EXCEPTION);
    }
}
