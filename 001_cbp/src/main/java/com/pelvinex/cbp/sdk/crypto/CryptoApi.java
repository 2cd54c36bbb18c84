/*
 * Declares the crypto operations the SDK layer calls. These cover encryption with a public or
 * flow-derived key, secure message building, saving and provisioning storage keys, key derivation
 * and unwrapping, signature checks, decryption, and storage reset or upgrade. Only decrypt has a
 * body, and it forwards its arguments unchanged to decryptWithKeys.
 */
package com.pelvinex.cbp.sdk.crypto;

import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;

public interface CryptoApi {

    byte[] encryptData(byte[] message, byte[] publicKey);

    byte[] encryptWithFlowConfig(byte[] message, KeyType parameters, byte[] key,
                                 byte[] appTransactionID);

    byte[] buildSecureMessage(byte[] clearText, byte[] authKey,
                                                 byte[] macKey, byte[] transactionID,
                                                 byte[] sharedDeviceId, byte[] previousMac);

    String getCryptoVersion();

    byte[] encryptData(byte[] data);

    void saveStorageKeys(StorageKeys storageKeys);

    StorageKeys provisionStorageKeys(EncDevicePersoData devicePersoData);

    byte[] deriveKey(byte[] secretKey, byte[] keyDerivationData);

    String describeAlgorithm();

    byte[] verifySignature(byte[] certificate, byte[] certKeyAlias);

    byte[] unwrapKey(byte[] secretKey);

    byte[] deriveFlowKey(KeyType parameters);

    byte[] decryptWithKeys(byte[] data, CryptoConstants cryptoConstants);

    /**
     * reset and upgradeStorage are separate operations; their scopes are defined by the
     * implementation.
     */
    void reset();

    void upgradeStorage();

    /**
     * The same operation as decryptWithKeys.
     */
    default byte[] decrypt(byte[] data, CryptoConstants cryptoConstants) {
        // Implementers need to supply only decryptWithKeys. decrypt follows any override of it
        // unless decrypt is overridden too.
        return decryptWithKeys(data, cryptoConstants);
    }
}
