/*
 * Two key choices plus aliases. Every alias is PRIMARY, so APP_STORAGE_KEY == DEFAULT_KEY holds,
 * and switching on any alias lands in the PRIMARY case.
 */
package com.pelvinex.cbp.sdk.crypto;

/**
 * Selects the key a crypto engine encrypts or decrypts with.
 * PRIMARY is the stored data encryption key, which decrypts what it encrypted; SECONDARY
 * encrypts for the server and decrypts server data for storage.
 */
public enum CryptoKeys {
    PRIMARY, SECONDARY;

    /**
     * The names the stores use for their own data, which is kept under the data encryption key.
     */
    public static final CryptoKeys APP_STORAGE_KEY = PRIMARY;
    public static final CryptoKeys TOKEN_RECORD_KEY = PRIMARY;
    public static final CryptoKeys DEFAULT_KEY = PRIMARY;
    public static final CryptoKeys DEFAULT = PRIMARY;
    public static final CryptoKeys ASSERTION_KEY = PRIMARY;
}
