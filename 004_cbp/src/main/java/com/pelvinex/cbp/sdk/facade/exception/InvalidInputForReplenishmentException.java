/*
 * Replenishment-specific subtype of InvalidInputException; each constructor passes its arguments
 * unchanged to the matching parent constructor, so callers can catch replenishment input errors
 * separately.
 */
package com.pelvinex.cbp.sdk.facade.exception;

import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

public class InvalidInputForReplenishmentException extends InvalidInputException {

    public InvalidInputForReplenishmentException(SDKErrorType errorType) {
        super(errorType);
    }

    public InvalidInputForReplenishmentException(SDKErrorType errorType, ReasonCode reason) {
        super(errorType,reason);
    }

    public InvalidInputForReplenishmentException(SDKErrorType code, String errorMsg) {
        super(code,errorMsg);
    }


}
