/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package com.pelvinex.cbp.sdk.crypto2;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}
