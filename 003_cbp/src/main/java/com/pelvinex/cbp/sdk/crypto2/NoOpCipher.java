/*
 * Both methods return the very array they receive and ignore the context and key, so the output
 * shares the caller's array.
 */
package com.pelvinex.cbp.sdk.crypto2;

import android.content.Context;

/**
 * Cipher that returns its input unchanged.
 */
public class NoOpCipher {

    public NoOpCipher() {

    }

    public byte[] encrypt(Context context, byte[] data, byte[] key) throws CryptoException {
        return data;
    }

    public byte[] decrypt(Context context, byte[] ciphertext, byte[] key) throws CryptoException {
        byte[] plaintext = ciphertext;
        return plaintext;
    }

}
