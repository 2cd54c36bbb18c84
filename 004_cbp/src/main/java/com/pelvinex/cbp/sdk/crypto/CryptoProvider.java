package com.pelvinex.cbp.sdk.crypto;

import android.content.Context;

import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;

/**
 * Crypto provider. Provides the cryptographic capabilities used by the SDK.
 */
public interface CryptoProvider {


    /**
     * Initializes the crypto provider.
     * <p>
     * @param applicationContext The application context.
     */
    void initialize(Context applicationContext);

    /**
     * Gets the crypto provider name.
     * <p>
     * @return the crypto provider name.
     */
    String getProviderName();

    /**
     * Encrypts the given data using the given key data.
     * <p>
     * @param applicationContext The application context.
     * @param data the byte array of data to encrypt.
     * @param storageKeys the key data to encrypt with.
     * @return the byte array of encrypted data.
     */
    byte[] encryptData(Context applicationContext, byte[] data, byte[] storageKeys);


    /**
     * Encrypts the given data with the given {@link KeyType}.
     * @param applicationContext The application context.
     * @param data the byte array of data to encrypt.
     * @param keyInfo keyInfo to encrypt data.
     * @param cryptokey the key to encrypt data.
     * @param nonce the nonce to encrypt data.
     * @return the encrypted data on success.
     */
    byte[] encryptWithKey(Context applicationContext, byte[] data, KeyType keyInfo, byte[] cryptokey, byte[] nonce);


    /**
     * Encrypts the given data with the stored DAR key.
     *
     * @param applicationContext The application context
     * @param data the byte array of data to encrypt.
     * @return the encrypted data on success.
     */
    byte[] encryptData(Context applicationContext, byte[] data);

    /**
     * Transforms the given data.
     * <p>
     * @param applicationContext The application context.
     * @param data the byte array of data to transform.
     * @param params the cryptographic transformation parameters
     * @return the cryptographic transformation result
     */
    byte[] transformWithHandler(Context applicationContext, byte[] data, CryptoAlgorithm params);

    /**
     * Exports the key with the given KeyInfo.
     * @param applicationContext The application context.
     * @param keyInfo keyInfo to export the key.
     * @return the exported key on success.
     */
    byte[] exportKey(Context applicationContext, KeyType keyInfo);


    /**
     * Hash the given data.
     * <p>
     * @param applicationContext The application context.
     * @param data the byte array of data to hash.
     * @return the byte array of hashed data.
     */
    byte[] hashData(Context applicationContext, byte[] data);

    /**
     * Verifies the given signature against the given data.
     * <p>
     * @param applicationContext The application context.
     * @param data the byte array of data to verify.
     * @param sign the byte array of signature to verify.
     * @return the byte array of verification result.
     */
    byte[] verifySignature(Context applicationContext, byte[] data, byte[] sign);

    /**
     * Computes the MAC with the given message and key.
     * <p>
     * @param applicationContext The application context.
     * @param data the byte array of data to compute MAC.
     * @param storageKeys the session key to compute MAC.
     * @return the byte array of MAC.
     */
    byte[] computeMac(Context applicationContext, byte[] data, byte[] storageKeys);

    /**
     * Derives the session keys.
     * <p>
     * @param applicationContext The application context.
     * @param rand1MK first MK random value.
     * @param rand2MK second MK random value.
     * @param iv the initialization vector.
     * @param rand1VSDC first VSDC random value.
     * @param rand2VSDC second VSDC random value.
     * @param storageKeys the static keys to derive session keys.
     * @return the derived session key
     */
    byte[] deriveSessionKeys(Context applicationContext, byte[] rand1MK, byte[] rand2MK, byte[] iv, byte[] rand1VSDC, byte[] rand2VSDC, byte[] storageKeys);

    /**
     * Wipe the static keys and variables.
     * <p>
     * @param applicationContext The application context.
     */
    void wipeStorage(Context applicationContext);

    /**
     * Save the given key container data.
     * <p>
     * @param applicationContext The application context.
     * @param keys the keys to save.
     */
    void saveStorageKeys(Context applicationContext, StorageKeys keys);

    /**
     * Loads the key container data.
     * <p>
     * @param applicationContext The application context.
     * @param externalData the data used to generate the keys.
     * @return the loaded keys.
     */
    StorageKeys loadStorageKeys(Context applicationContext, EncDevicePersoData externalData);

    /**
     * Returns the device identifier.
     * <p>
     * @param c the context.
     * @return the device identifier.
     */
    String getDeviceId(Context c);

}
