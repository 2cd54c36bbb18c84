/*
 * Two constants and an alias. DEFAULT is the same object as DECRYPT, so == comparisons and switch
 * cases treat them alike.
 */
package com.pelvinex.cbp.sdk.crypto;

/**
 * Selects the transformation {@link CryptoProvider#transformWithHandler} applies to the data.
 */
public enum CryptoAlgorithm {
    DECRYPT,
    HASH;

    /**
     * The transformation the stores use to read back what {@link CryptoProvider#decryptData}
     * wrote: the same constant as {@link #DECRYPT}.
     */
    public static final CryptoAlgorithm DEFAULT = DECRYPT;
}
