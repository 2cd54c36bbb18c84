package com.pelvinex.cbp.crypto.legacy;

import android.content.Context;

/**
 * Crypto operations of a provider that also holds the device certificate and its signing key.
 */
public interface LegacyCryptoProvider {

    /**
     * Gets the device certificate data.
     *
     * @param applicationContext The application context.
     * @return the certificate data.
     */
    byte[] getCertificate(Context applicationContext);

    /**
     * Signs the given string with the stored signing key.
     *
     * @param applicationContext The application context.
     * @param data the string to sign.
     * @return the signature.
     */
    byte[] encryptString(Context applicationContext, String data);
}
