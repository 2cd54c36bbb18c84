/*
 * Unchecked base exception for the SDK that pairs a message from SDKErrorType with a CbpError that
 * callers read through getCbpError. Constructors either build the CbpError through
 * CBPErrorFactoryCommons or accept a prebuilt one, and subclasses can reassign the protected
 * field.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.CBPErrorFactoryCommons;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class VisaPaymentSDKException extends RuntimeException {

    protected CbpError cbpError;

    public VisaPaymentSDKException(SDKErrorType code) {
        super(code.getMessage());
        cbpError = CBPErrorFactoryCommons.error(code, ReasonCode.SDK_EXCEPTION);
    }

    public VisaPaymentSDKException(SDKErrorType code, ReasonCode reason) {
        super(code.getMessage());
        cbpError = CBPErrorFactoryCommons.error(code, reason);
    }

    public VisaPaymentSDKException(SDKErrorType code, String errorMessage) {
        super(code.getMessage(errorMessage));
        // The factory passes errorMessage to code.getMessage, so the exception message and the
        // CbpError message come from the same call.
        cbpError = CBPErrorFactoryCommons.error(code, errorMessage, ReasonCode.SDK_EXCEPTION);
    }
    
    public VisaPaymentSDKException(SDKErrorType code, CbpError cbpError, int i)
    {
    	super(code.getMessage(i));
    	this.cbpError=cbpError;
    }

    public VisaPaymentSDKException(SDKErrorType code, CbpError cbpError)
    {
        super(code.getMessage());
        this.cbpError=cbpError;
    }
    
    public VisaPaymentSDKException(SDKErrorType code, ReasonCode reason, String errorMessage) {
        super(code.getMessage(errorMessage));
        // errorMessage reaches only the exception message here; the CbpError gets the type's
        // default message.
        cbpError = CBPErrorFactoryCommons.error(code, reason);
    }

    public CbpError getCbpError() {
        return cbpError;
    }

    
  
    @Override
    public String toString() {
        return super.toString();
    }


}
