/*
 * Two-valued key choice; DEFAULT_PARAMS and DEFAULT are both LOCAL, so comparing any of these
 * three names with == gives true.
 */
package com.pelvinex.cbp.sdk.crypto;

/**
 * Selects the key an engine encrypts with: LOCAL is the stored data-encryption key (data kept on
 * the device), REMOTE the server's key (data sent to the token server).
 */
public enum CryptoParams {
    LOCAL,
    REMOTE;

    /**
     * Stored data: the local key.
     */
    public static final CryptoParams DEFAULT_PARAMS = LOCAL;
    public static final CryptoParams DEFAULT = LOCAL;
}
