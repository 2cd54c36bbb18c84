/*
 * Crypto-related SDK exception that keeps the base class's CbpError and also its own copy of the
 * SDK error code for the deprecated getter and setter.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class CryptoException extends VisaPaymentSDKException {

    private int errorCode;

    public CryptoException(SDKErrorType sdkError, ReasonCode reason) {
        super(sdkError, reason, "");
        this.errorCode=sdkError.getCode();
    }

    public CryptoException(SDKErrorType sdkError, ReasonCode reason, String errorMsg) {
        super(sdkError, reason, errorMsg);
        this.errorCode =sdkError.getCode();
    }

    /**
     * Only this constructor leaves errorCode at its default 0, so getErrorCode returns 0 unless
     * setErrorCode is called.
     */
    public CryptoException(SDKErrorType sdkError, CbpError cbpError, int i) {
        super(sdkError,cbpError,i);
    }

    @Deprecated public int getErrorCode()
    {
        return errorCode;
    }

    @Deprecated public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
