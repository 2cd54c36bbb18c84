/*
 * Serves as the SDK's single crypto entry point: it wraps a native backend, created once in
 * getInstance, and feeds it two stored keys, DAR and SDAR. deriveFlowKey reads either key from the
 * hardware key store when one is present, or from a key file otherwise. saveStorageKeys and reset
 * write and remove the same entries, so all three must build identical alias and file name pairs.
 * Most public operations catch their own failures, pass the message to the error mapper and return
 * null.
 */
package com.pelvinex.cbp.crypto;

import android.content.Context;

import com.pelvinex.cbp.keystore.api.KeyMaterialSource;
import com.pelvinex.cbp.logging.Log2;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.common.HardwareKeyStoreState;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.crypto.CryptoConstants;
import com.pelvinex.cbp.sdk.crypto.JniCrypto;
import com.pelvinex.cbp.sdk.crypto.KeyType;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.IllegalFlowException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidVersionException;
import com.pelvinex.cbp.sdk.facade.exception.RootDetectException;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;

import java.nio.charset.StandardCharsets;

/**
 * One instance serves both KeyMaterialSource and CryptoApi callers, so both share the same backend
 * and key storage.
 */
public class CryptoProvider implements KeyMaterialSource, CryptoApi {

    private static final String TAG = com.pelvinex.cbp.crypto.CryptoProvider.class.getSimpleName();

    /**
     * Assigned only in init and forwarded to by every backend operation.
     */
    private CryptoBackend delegate;

    /**
     * Kept from the first getInstance call; later calls ignore their context argument, so the
     * first one stays referenced as long as the singleton lives.
     */
    private Context context;

    /**
     * static singleton instance.
     */
    private static volatile CryptoApi instance;

    /**
     * holds zero IV.
     */
    static final byte[] zeroIv =
            new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Private constructor forbids instantiation not through static factory
     * method.
     */
    private CryptoProvider() {

    }

    /**
     * Static factory method. Singleton pattern. The first call creates the
     * instance and subsequent calls return the same CryptoApi instance.
     */
    public static synchronized CryptoApi getInstance(final Context context) {

        // The new object is published only after init returns, so if init throws, instance stays
        // null and the next call tries again.
        if (null == instance) {
            CryptoProvider localInstance = new CryptoProvider();
            localInstance.init(context);

            instance = localInstance;
        }

        return instance;
    }

    private  void init(final Context context) {

        this.context = context;

        // Creating the backend can fail during its static initialization; the handlers below turn
        // those errors into SDK exceptions.
        try {
            this.delegate = new JniCrypto();
        } catch (ExceptionInInitializerError | NoClassDefFoundError e) {

            // A missing class means the backend cannot load at all and is reported as
            // SDK_NOT_USABLE_EXCEPTION.
            if (e instanceof NoClassDefFoundError) {

                throw new VisaPaymentSDKException(
                        SDKErrorType.SDK_NOT_USABLE_EXCEPTION);
            } else if (e.getCause() != null) {

                // A failed version or root check arrives as the cause of
                // ExceptionInInitializerError; the cause itself is rethrown unchecked so callers
                // can catch it by type.
                if (e.getCause() instanceof InvalidVersionException) {

                    throw (InvalidVersionException) e.getCause();

                } else if (e.getCause() instanceof RootDetectException) {

                    throw (RootDetectException) e.getCause();

                } else {
                    // Any other cause, or no cause, rethrows the original error unchanged.
                    throw e;
                }

            } else {
                throw e;
            }

        }
    }

    @Override
    public byte[] encryptData(final byte[] ecryptData,
            final byte[] sessionKey) {

        byte[] decryptedData = null;
        try {
            Log2.logDebug(TAG,
                    buildFlattenStrings(205, encodedStrings[22], encodedStrings[78]));
            // The session key goes first and the input second; on any exception the result stays
            // null, so callers must treat null as failure.
            decryptedData = this.delegate.c(sessionKey, ecryptData);
        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }

        return decryptedData;
    }

    @Override
    public String getCryptoVersion() {

        return null;
    }

    @Override
    public String describeAlgorithm() {

        byte[] versionData ;

        try {

            // The returned bytes are decoded with the platform default charset. A null result
            // lands in the catch like any other failure, which returns a one-character string
            // holding a zero character instead of null.
            versionData =  this.delegate.__();

            if (versionData == null ) {
                throw new InvalidVersionException(
                        SDKErrorType.INVALID_SDK_SL_VERSION_DATA);
            }

        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
            versionData = new byte[]{0};
        }

        return new String(versionData);
    }

    @Override
    public void upgradeStorage() {

        // The SDAR key is read outside the try, so an exception from deriveFlowKey reaches the
        // caller rather than the error mapper.
        byte[] sdarKey = this.deriveFlowKey(KeyType.SDAR);

        try {
            // Storage is rebuilt only when w returns 0 for the SDAR key and the device has no
            // hardware key store; with a key store present this method changes nothing.
            if (this.delegate.w(sdarKey) == 0) {

                if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.NO_HARDWARE_KEY_STORE
                        .getValue()) {
                    // Read the DAR key from the file
                    byte[] darKey = this.deriveFlowKey(KeyType.DAR);
                    // Both keys must load. v receives DAR then SDAR, and a non-null result goes
                    // through saveStorageKeys, which in this state writes the two key files.
                    if (darKey != null && sdarKey != null) {
                        StorageKeys backupKeys = this.delegate.v(darKey,
                                sdarKey);
                        if (backupKeys != null) {
                            this.saveStorageKeys(backupKeys);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }

    }

    @Override
    public byte[] encryptData(final byte[] data) {

        byte[] encrypted = null;

        try {
            // The two-argument overload already catches backend errors, so this catch mostly sees
            // failures while reading the DAR key.
            encrypted = this.encryptData(data,
                    this.deriveFlowKey(KeyType.DAR));
        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }
        return encrypted;
    }

    @Override
    public byte[] encryptWithFlowConfig(final byte key[],
                                        final KeyType flowConfig, final byte[] data, final byte[] iv) {
        byte[] encryptedData = null;
        try {
            // DAR selects s and SDAR selects t, each receiving data, iv and key in that order; any
            // other type leaves the result null. A null flowConfig throws inside the try and also
            // yields null.
            switch (flowConfig) {

                case DAR:
                    encryptedData = this.delegate.s(data, iv, key);
                    break;

                case SDAR:
                    encryptedData = this.delegate.t(data, iv, key);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }

        return encryptedData;

    }

    @Override
    public byte[] decryptWithKeys(final byte[] data,
            final CryptoConstants mode) {

        byte[] result = null;

        // This switch is outside any try, so a null mode throws to the caller. ENCRYPT,
        // STORAGE_KEY and SECURE_DATA_KEY all reach d with the DAR key, UNWRAP uses both keys
        // through unwrapKey, and other modes return null.
        switch (mode) {

        case ENCRYPT:
        case STORAGE_KEY:
        case SECURE_DATA_KEY:
            try {
                result = this.delegate.d(
                        this.deriveFlowKey(KeyType.DAR), data);
            } catch (Exception e) {
                Log2.logInfo(TAG, e.getLocalizedMessage());
                this.logError(e.getLocalizedMessage());
            }

            break;

        case UNWRAP:
            result = this.unwrapKey(data);
            break;

        default:
            break;
        }

        return result;
    }

    @Override
    public byte[] unwrapKey(final byte[] data) {

        byte[] result = null;

        try {
            // Both keys are read from storage on every call and nothing is cached, so each call
            // costs two key store or file reads. b gets the DAR key, the data, then the SDAR key.
            byte[] darKey = this.deriveFlowKey(KeyType.DAR);
            byte[] sdarKey = this
                    .deriveFlowKey(KeyType.SDAR);
            result = this.delegate.b(darKey,
                    data, sdarKey);

        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public byte[] verifySignature(final byte[] signature, final byte[] data) {

        byte[] verified = null;

        try {
            // Only the SDAR key is used; it goes last, after the signature and data, and a null
            // key is passed on unchecked.
            final byte[] sdarKey = this
                    .deriveFlowKey(KeyType.SDAR);
            verified = this.delegate.f(signature, data,
                    sdarKey);

        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }

        return verified;
    }

    @Override
    public byte[] deriveKey(final byte[] data, final byte[] pin) {

        byte[] result = null;

        try {
            byte[] sdarKey = this
                    .deriveFlowKey(KeyType.SDAR);
            // The shared zero IV goes third and the SDAR key last. zeroIv is one static array used
            // by every call, so nothing may write into it.
            result = this.delegate.e(data,
                    pin, zeroIv, sdarKey);

        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public byte[] buildSecureMessage(final byte[] transactionInfo,
            final byte[] message, final byte[] salt, final byte[] iv,
            final byte[] vpsChallenge, final byte[] pin) {

        byte[] result = null;

        try {
            byte[] sdarKey = this
                    .deriveFlowKey(KeyType.SDAR);
            // u receives transactionInfo, the SDAR key, message, salt, iv, the shared zero IV and
            // pin, in that order.
            result = this.delegate.u(transactionInfo, sdarKey,
                    message, salt, iv, zeroIv, pin);

        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public byte[] getKeyMaterial() {

        byte[] keyMaterial = null;

        try {
            // No stored key is read here; null means either a null return from h or a caught
            // failure.
            keyMaterial = this.delegate.h();
        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }
        return keyMaterial;
    }

    @Override
    public byte[] loadKeyMaterial(final String keyAlias) {
        byte[] bytes = null;
        StoreAndRetrieveKeys keys = new StoreAndRetrieveKeys(
                buildFlattenStrings(encodedStrings[6], encodedStrings[82], encodedStrings[161]));

        // The existence check sits outside the try, so a missing file surfaces as
        // IllegalFlowException with SIGN_CERTIFICATE_MISSING rather than a null result.
        if (keys.fileExists()) {
            try {
                byte[] sdarKey = this
                        .deriveFlowKey(KeyType.SDAR);
                // The alias is sent as UTF-8 bytes together with the SDAR key; a null alias throws
                // inside the try and yields null.
                bytes = this.delegate.q(
                        keyAlias.getBytes(StandardCharsets.UTF_8), sdarKey);

            } catch (Exception e) {
                Log2.logInfo(TAG, e.getLocalizedMessage());
                this.logError(e.getLocalizedMessage());
            }
        } else {
            throw new IllegalFlowException(SDKErrorType.SIGN_CERTIFICATE_MISSING);
        }

        return bytes;
    }

    @Override
    public StorageKeys provisionStorageKeys(final EncDevicePersoData encDevicePersoData) {

        StorageKeys storageKeys = null;
        try {
            // A null encDevicePersoData fails on this first call inside the try, so the method
            // returns null rather than throwing.
            final String encryptedDPM = encDevicePersoData.getEncryptedDPM();
            final String deviceId = encDevicePersoData.getDeviceId();
            final String rguid = encDevicePersoData.getWalletAccountId();
            final String encPublicExpo = encDevicePersoData
                    .getSignExpo();
            final String signPublicExpo = encDevicePersoData.getEncExpo();

            // The five personalization fields go to r in the order shown. This method does not
            // persist the returned keys; that takes a separate saveStorageKeys call.
            storageKeys = this.delegate.r(encryptedDPM, deviceId, rguid,
                    encPublicExpo, signPublicExpo);

        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            this.logError(e.getLocalizedMessage());
        }

        return storageKeys;
    }

    @Override
    public void reset() {

        KeyStoreCipher keyStore = new KeyStoreCipher();

        // Only the store matching the current hardware state is cleared: key store entries when
        // hardware is present, key files otherwise. The alias arguments must match those in
        // saveStorageKeys and deriveFlowKey exactly, or a different entry is deleted.
        if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE
                .getValue()) {
            // Delete the DAR and SDAR keys from the key store
            keyStore.deleteKey(
                    buildFlattenStrings(encodedStrings[29], encodedStrings[19], encodedStrings[19] | 0x26));
            keyStore.deleteKey(
                    buildFlattenStrings(-encodedStrings[157], encodedStrings[7], encodedStrings[296] + 1));
        } else {
            KeyFileManager.deleteDeviceKeyFile(this.context);
            KeyFileManager.deleteBackupKeyFile(this.context);
        }

    }

    @Override
    public void saveStorageKeys(final StorageKeys storageKeys) {

        // A null StorageKeys only logs: nothing is written and no exception is thrown.
        if (storageKeys != null) {

            final KeyStoreCipher keyStore = new KeyStoreCipher();

            if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE
                    .getValue()) {

                // Both aliases are generated first. Each value is then stored under its alias with
                // the file name that deriveFlowKey reads for the same key type, so these pairs
                // must stay in step with it.
                SdkLogger.logError(TAG, buildFlattenStrings(105, encodedStrings[60], encodedStrings[183] + 1));
                // generate device key and backup key
                keyStore.generateKey(buildFlattenStrings(encodedStrings[29], encodedStrings[19],
                        encodedStrings[19] | 0x26));
                keyStore.generateKey(buildFlattenStrings(-encodedStrings[157], encodedStrings[7],
                        encodedStrings[296] + 1));

                // Write the device key to the key store
                keyStore.encryptAndStore(
                        this.context,
                        buildFlattenStrings(encodedStrings[29], encodedStrings[19], encodedStrings[19] | 0x26),
                        storageKeys.getDarBytes(),
                        buildFlattenStrings(265, encodedStrings[38], -encodedStrings[84]));

                // Write the backup key to the key store
                keyStore.encryptAndStore(
                        this.context,
                        buildFlattenStrings(-encodedStrings[157], encodedStrings[7], encodedStrings[296] + 1),
                        storageKeys.getSdarBytes(),
                        buildFlattenStrings(323, encodedStrings[5], encodedStrings[201]));
            } else {
                // Write the device key to the key file
                KeyFileManager.writeDeviceKeyFile(this.context,
                        storageKeys.getDarBytes());

                // Write the backup key to the key file
                KeyFileManager.writeBackupKeyFile(this.context,
                        storageKeys.getSdarBytes());
            }

        } else {
            SdkLogger.logError(TAG,
                    buildFlattenStrings(176, encodedStrings[22] - 1, encodedStrings[183]));
        }

    }

    @Override
    public byte[] deriveFlowKey(final KeyType flowConfig) {

        final String alias;
        final String filename;
        byte[] flowKey;

        // Each key type maps to a fixed alias and file name pair built from the string table. A
        // null flowConfig throws from the switch, and any type other than DAR or SDAR throws with
        // UNKNOWN_ERROR.
        switch (flowConfig) {
        case DAR:
            alias = buildFlattenStrings(encodedStrings[29], encodedStrings[19], encodedStrings[19] | 0x26);
            filename = buildFlattenStrings(265, encodedStrings[38], -encodedStrings[84]);
            break;

        case SDAR:
            alias = buildFlattenStrings(-encodedStrings[157], encodedStrings[7], encodedStrings[296] + 1);
            filename = buildFlattenStrings(323, encodedStrings[5], encodedStrings[201]);
            break;

        default:
            throw new VisaPaymentSDKException(SDKErrorType.UNKNOWN_ERROR);
        }

        // With hardware, the key store is tried first. If it is not ready or lacks the alias, the
        // key file is read instead.
        if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE
                .getValue()) {

            final KeyStoreCipher keyStore = new KeyStoreCipher();

            // check keystore ready
            if (keyStore.isReady() && keyStore.containsAlias(alias)) {
                SdkLogger.logError(TAG, buildFlattenStrings(decodeKey - 1, encodedStrings[22],
                        encodedStrings[38]));
                flowKey = keyStore.readAndDecrypt(this.context,
                        alias, filename);
            } else {
                SdkLogger.logError(TAG, buildFlattenStrings(encodedStrings[22] - 1, encodedStrings[183],
                        encodedStrings[38]));
                flowKey = this.loadKey(filename, flowConfig);
            }
        }
        // if we don't have a hardware keystore
        else {
            // Without hardware, the key file is the only source, and the result is null when the
            // file is absent.
            flowKey = this.loadKey(filename, flowConfig);
            SdkLogger.logError(TAG, buildFlattenStrings(267, encodedStrings[296] + 1,
                    encodedStrings[38]));
        }

        return flowKey;
    }

    /**
     * A mutable static that deriveFlowKey and loadKey use to compute decoder arguments; changing
     * it changes the strings they log.
     */
    private static int decodeKey = 236 ;

    /**
     * Reads the key of the given type from its key file, if that file exists.
     */
    private byte[] loadKey(final String filename, final KeyType mode) {

        byte[] bytes = null;
        // The file name only decides whether to read. The bytes come from readKeyFileByType, which
        // selects by key type, so name and type must refer to the same key.
        boolean isFileExists = KeyFileManager.keyFileExists(this.context,
                filename);
        SdkLogger.logError(
                TAG,
                buildFlattenStrings(-encodedStrings[132], encodedStrings[18], decodeKey & 0x37)
                        + isFileExists);
        if (isFileExists) {
            bytes = KeyFileManager.readKeyFileByType(this.context, mode);
        }

        return bytes;
    }

    /**
     * 
     * Mapping error which are thrown by crypto layer
     * 
     * @param content
     */
    private void logError(final String content) {
        // Every catch block passes e.getLocalizedMessage() here, which can be null for exceptions
        // built without a message.
        KeyFileManager.mapErrorToException(this.context, content);
    }

    /**
     * Decodes a string from encodedStrings: each character is the previous one
     * minus the next table entry plus one.
     */
    private static String buildFlattenStrings(int startIndex, int length, int value) {

        // The output holds length + 3 bytes. Byte 0 is value + 32, and each later byte i is byte
        // i-1 minus table entry startIndex + 4 + i, plus one. For example, with length 0 and
        // startIndex 10, three bytes are produced, reading entries 15 and 16.
        startIndex += 4;
        final byte[] data = encodedStrings;
        value += 32;
        int index = -1;
        length += 3;
        final byte[] strBuff = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int state;
        if (data == null) {
            previous = value;
            delta = length;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                index++;
                strBuff[index] = (byte) value;
                if (index == length) {
                    // String(byte[], int) takes each byte as the low eight bits of a character
                    // with high byte 0, so negative bytes become characters 128 to 255. intern
                    // returns one shared instance per distinct result.
                    return new String(strBuff, 0).intern();
                }
                startIndex++;
                previous = value;
                delta = data[startIndex];
                state = 0;
                continue;
            }
            // The sum is computed as an int and cut to a byte when stored, so results wrap modulo
            // 256.
            value = previous - delta + 1;
            state = 1;
        }
    }

    /**
     * Read by buildFlattenStrings. Many call sites also take their start index, length or seed
     * from entries here, so editing any entry can change several strings at once, including the
     * key aliases and file names that stored keys depend on.
     */
    private static final byte[] encodedStrings = {33, -61, 74, -53, -9, 1, -1, 17, -12, 20, -19, 11, 3, -6, 14, -9,
            19, -29, 13, 16, -6, -19, 28, 4, -16, -12, 31, -10, 4, 9, -17, 35, -67, -10, 37, -25, -19, 7, 0, 6, -2,
            14, 34, -32, 3, -14, -6, 10, -3, 12, -5, 2, 79, -32, -44, 11, -13, 4, 7, 6, 69, -21, 23, -65, -18, 2,
            85, -84, 6, 10, -10, 18, -2, 0, 2, 69, 4, -16, 51, -69, -2, -2, 8, 70, -68, -18, 16, -9, 0, 2, 84, 14,
            -9, 19, -29, 13, 16, -6, -19, 13, 16, 4, -16, -12, 31, -10, 4, 9, -17, 35, -25, -19, 7, 0, 6, -2, 14,
            70, -50, -32, 6, -2, 14, 2, 69, -78, 2, 79, -83, 13, 4, 70, -71, 8, -16, 15, -18, 23, -16, 14, 70, -82,
            5, 80, -82, 0, 6, -2, 10, -4, 8, 72, -69, -2, -2, 8, 70, -86, 15, -10, 13, 73, -74, 7, -19, 7, 0, 6,
            -2, 14, 70, -68, -8, 12, -14, -6, 10, -3, 12, -5, 2, -3, 6, 42, -81, 14, -14, 0, 4, 5, 10, 2, 69, -77,
            -6, 10, 1, 77, -67, 4, -16, 83, -64, -12, 11, 69, -82, 16, 4, -16, 1, -11, 21, 7, -19, 58, -66, 3, -10,
            1, 4, -4, 8, 72, -69, -11, 4, 3, 78, -68, -8, 12, -14, -6, 10, -3, 49, -28, -18, 20, -67, -10, 37, -25,
            -19, 7, 0, 6, -2, 14, 34, -32, 3, -14, -6, 10, -3, 12, -5, 2, 79, -32, -44, 11, -13, 4, 7, 6, 69, -21,
            4, -16, -67, -10, 37, -25, -19, 7, 0, 6, -2, 14, 34, -32, 3, -14, -6, 10, -3, 12, -5, 2, 79, -45, 0, -4,
            53, -32, -44, 11, -13, 4, 7, 6, 69, -21, 23, -82, 5, 80, -84, 3, 11, -4, 8, 72, -69, -2, -2, 8, 70, -82,
            -5, 7, 0, 16, -7, 78, 16, 4, -16};

}
