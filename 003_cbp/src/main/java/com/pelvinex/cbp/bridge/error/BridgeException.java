/*
 * Gives bridge failures their own type while keeping them catchable as CryptoException; it carries
 * only a message.
 */
package com.pelvinex.cbp.bridge.error;

import com.pelvinex.cbp.cryptoapi.error.CryptoException;

/**
 * A failed operation of the crypto bridge; unchecked, like the crypto exception it extends.
 */
public class BridgeException extends CryptoException {

    public BridgeException(String message) {
        super(message);
    }
}
