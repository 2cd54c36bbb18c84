/*
 * Checked exception whose message is exactly the string passed to its constructor.
 */
package com.pelvinex.cbp.sdk.facade.exception;

public class ClientWalletAccountIDException extends Exception {

    public ClientWalletAccountIDException(final String storedClientWalletAccountIDHash) {
        super(storedClientWalletAccountIDHash);
    }
}
