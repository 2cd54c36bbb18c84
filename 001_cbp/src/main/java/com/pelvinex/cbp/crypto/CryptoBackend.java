/*
 * Declares the calls CryptoProvider makes on its backend, which CryptoProvider builds as a
 * JniCrypto in init. Most calls take and return raw byte arrays. Every CryptoProvider caller wraps
 * them in try/catch, so a failure here reaches users as a null result.
 */
package com.pelvinex.cbp.crypto;

import com.pelvinex.cbp.sdk.facade.data.StorageKeys;

/**
 * Operations of the cryptographic backend (JniCrypto). CryptoProvider passes
 * the device key (DAR) and the backup key (SDAR) to these calls.
 */
public interface CryptoBackend {

    void wipeStoredElements();

    byte[] b(final byte khm[], final byte[] k, final byte[] m);

    byte[] c(final byte key[], final byte[] data);

    byte[] d(final byte key[], final byte[] data);

    byte[] e(final byte key[], final byte[] htsi, final byte[] htvd,
            final byte[] kmac);

    byte[] f(final byte[] key, final byte[] data, final byte[] message);

    byte[] h();

    byte[] q(final byte[] Ks, final byte[] data);

    StorageKeys r(String keyS, String ks, String rguid, String signK,
            String encK);

    byte[] s(final byte key[], final byte data[], final byte count[]);

    byte[] t(final byte key[], final byte data[], final byte count[]);

    byte[] u(final byte key[], final byte[] pubSignK, final byte[] pubEncK,
            final byte[] refId, final byte[] message, final byte[] count,
            final byte[] pin);

    /**
     * CryptoProvider calls this from upgradeStorage with the DAR key first and the SDAR key
     * second, and saves any non-null result.
     */
    StorageKeys v(final byte[] keyS, final byte[] ks);

    int w(final byte[] ks);

    byte[] __();
}
