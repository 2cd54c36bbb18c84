package com.pelvinex.cbp.sdk.crypto;

import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;

/**
 * Crypto operations the SDK exposes; implementations decide key handling and any failure
 * behaviour.
 */
public interface CryptoApi {

    byte[] encryptData(byte[] message, byte[] publicKey);

    byte[] encryptWithParameters(byte[] message, CryptoParameters parameters, byte[] key,
                                 byte[] appTransactionID);

    byte[] buildSecureMessage(byte[] clearText, byte[] authKey,
                                                 byte[] macKey, byte[] transactionID,
                                                 byte[] sharedDeviceId, byte[] previousMac);

    String getCryptoVersion();

    byte[] hashData(byte[] dataToHash);

    void saveStorageKeys(StorageKeys storageKeys);

    StorageKeys provisionStorageKeys(EncDevicePersoData devicePersoData);

    byte[] deriveKey(byte[] secretKey, byte[] keyDerivationData);

    String describeAlgorithm();

    byte[] signWithCertificate(byte[] certificate, byte[] certKeyAlias);

    byte[] unwrapKey(byte[] secretKey);

    byte[] deriveParameterKey(CryptoParameters parameters);

    /**
     * The parameter is named clearText even though the method name says it decrypts; callers go by
     * the implementation.
     */
    byte[] decryptWithKeys(byte[] clearText, CryptoConstants cryptoConstants);

    /**
     * reset and clearSession are separate operations; their scopes are defined by the
     * implementation.
     */
    void reset();

    void clearSession();
}
