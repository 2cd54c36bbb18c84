/*
 * Holds one response APDU. The array is kept and handed back as the same reference, not a copy.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * The response APDU the SDK returns for one command APDU.
 */
public class ApduResponse {
    private final byte[] apdu;

    public ApduResponse(byte[] apdu) {
        this.apdu = apdu;
    }

    public byte[] getApdu() {
        return apdu;
    }
}
