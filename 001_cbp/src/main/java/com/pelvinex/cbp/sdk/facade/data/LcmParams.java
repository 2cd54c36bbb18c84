/*
 * Immutable holder of the reason code and description sent with a life-cycle request; neither
 * value is checked, so either may be null.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * The reason the wallet gives for a token life-cycle request.
 */
public class LcmParams {
    private final String reasonCode;
    private final String reasonDesc;

    public LcmParams(String reasonCode, String reasonDesc) {
        this.reasonCode = reasonCode;
        this.reasonDesc = reasonDesc;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getReasonDesc() {
        return reasonDesc;
    }
}
