/*
 * Lists the crypto bridge's operations. Encrypt and decrypt take a CryptoKeys value to choose
 * their key, while storage data can be decrypted without naming one. The rest cover MACs, triple
 * DES, binding setup, issuer key onboarding, IWK encryption and key upgrades that take an old and
 * a new key name.
 */
package com.pelvinex.cbp.bridge.api;

import com.pelvinex.cbp.sdk.crypto.CryptoKeys;

/**
 * The operations of the crypto bridge, for the stores that encrypt their data with it and for
 * the key operations run through the native library.
 */
public interface CryptoCipher {

    /**
     * Generates the data encryption key when none is stored.
     *
     * @return whether a data encryption key is stored
     */
    boolean isValid(String originator);

    /**
     * Per CryptoKeys, PRIMARY means the stored data encryption key and SECONDARY the key for
     * server-bound data.
     */
    byte[] encrypt(byte[] data, CryptoKeys key);

    byte[] decrypt(byte[] data, CryptoKeys key);

    byte[] decryptStorage(byte[] encryptedData);

    byte[] computeMac(byte[] data, byte[] secondData);

    byte[] tripleDesEncrypt(byte[] data, byte[] key);

    String getKeyId();

    byte[] initBind(byte[] data, byte[] extraData);

    byte[] initJava(byte[] encryptedData, byte[] key, byte[] extraData);

    void onboardIssuerKeys(byte[] certs, byte[] rsaCert, byte[] caBytes);

    byte[] getCerts(byte[] caBytes, byte[] certificate);

    void initiateCrypto(byte[] data);

    byte[] encryptWithIwk(byte[] data);

    byte[] decryptWithIwk(byte[] data);

    byte[] reencryptWithDek(byte[] data);

    byte[] upgradeDek(byte[] dek, String oldKey, String newKey);

    byte[] upgradeLuk(byte[] luk, String oldKey, String newKey);
}
