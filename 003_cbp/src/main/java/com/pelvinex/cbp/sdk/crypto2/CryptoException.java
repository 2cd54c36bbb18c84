/*
 * Checked exception carrying a message, thrown by these session classes when a cryptographic step
 * cannot complete.
 */
package com.pelvinex.cbp.sdk.crypto2;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
