/*
 * Routes the SDK's encryption, hashing, MAC, signature, session-key and device-ID operations to a
 * native backend, and stores and retrieves the two storage keys, DAR and SDAR, that most of those
 * operations take. A single instance is built lazily, and it loads the JNI backend before any
 * caller can use it. Almost every operation fetches its keys through exportKey. exportKey reads
 * from the Android hardware keystore when one is available and the alias is present, and otherwise
 * from key files handled by ApduState. saveStorageKeys, exportKey and wipeStorage rebuild the same
 * alias and file-name strings with decodeString, so the argument sets they pass must stay in step.
 */
package com.pelvinex.cbp.crypto;

import android.content.Context;

import com.pelvinex.cbp.crypto.legacy.LegacyCryptoProvider;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.common.HardwareKeyStoreState;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoAlgorithm;
import com.pelvinex.cbp.sdk.crypto.CryptoProvider;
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
 * Implements both the legacy and the current provider interface on one object, so either kind of
 * caller reaches the same backend and key storage.
 */
public class NativeCryptoProvider implements LegacyCryptoProvider, CryptoProvider {
    /**
     * Filled in by the static block with the class's simple name and used as the log tag for every
     * message.
     */
    private static final String TAG;
    /**
     * Volatile, so a thread reading it sees a fully constructed provider; it is written only
     * inside the synchronized getInstance.
     */
    private static volatile CryptoProvider instance;
    /**
     * Set once by initJni; every cryptographic call in this class goes through this object.
     */
    private CryptoBackend cryptoBackend;
    // Eight zero bytes passed to the native layer
    static final byte[] EMPTY_IV;
    // Encoded data read by decodeString
    private static final byte[] DECODE_TABLE = {103, 108, -96, 27, -9, 1, -1, 17, -12, 20, -19, 11, 3, -6, -67, -10, 37, -25,
            -19, 7, 0, 6, -2, 14, 34, -32, 3, -14, -6, 10, -3, 12, -5, 2, 79, -32, -44, 11, -13, 4, 7, 6, 69, -21, 23,
            -65, -18, 2, 85, -84, 6, 10, -10, 18, -2, 0, 2, 69, 4, -16, 51, -69, -2, -2, 8, 70, -68, -18, 16, -9, 0, 2,
            84, 14, -9, 19, -29, 13, 16, -6, -19, 13, 16, 4, -16, -12, 31, -10, 4, 9, -17, 35, -3, 6, 42, -81, 14, -14,
            0, 4, 5, 10, 2, 69, -77, -6, 10, 1, 77, -67, 4, -16, 83, -64, -12, 11, 69, -82, 16, 4, -16, 1, -11, 21, 7,
            -19, 58, -66, 3, -10, 1, 4, -4, 8, 72, -69, -11, 4, 3, 78, -68, -8, 12, -14, -6, 10, -3, 49, -28, -18, 20,
            4, -16, 14, -9, 19, -29, 13, 16, -6, -19, 28, 4, -16, -12, 31, -10, 4, 9, -17, 35, -25, -19, 7, 0, 6, -2,
            14, 70, -50, -32, 6, -2, 14, 2, 69, -78, 2, 79, -83, 13, 4, 70, -71, 8, -16, 15, -18, 23, -16, 14, 70, -82,
            5, 80, -82, 0, 6, -2, 10, -4, 8, 72, -69, -2, -2, 8, 70, -86, 15, -10, 13, 73, -74, 7, -19, 7, 0, 6, -2, 14,
            70, -68, -8, 12, -14, -6, 10, -3, 12, -5, 2, 16, 4, -16, 51, -72, -9, 84, -77, -6, 10, 1, -67, -10, 37, -25,
            -19, 7, 0, 6, -2, 14, 34, -32, 3, -14, -6, 10, -3, 12, -5, 2, 79, -32, -44, 11, -13, 4, 7, 6, 69, -21, -67,
            -10, 37, -25, -19, 7, 0, 6, -2, 14, 34, -32, 3, -14, -6, 10, -3, 12, -5, 2, 79, -45, 0, -4, 53, -32, -44,
            11, -13, 4, 7, 6, 69, -21, 23, -82, 5, 80, -84, 3, 11, -4, 8, 72, -69, -2, -2, 8, 70, -82, -5, 7, 0, 16, -7,
            78, 16, 4, -16};
    /**
     * Not modified in the shown code; it is only read, OR-ed or used directly, in decodeString
     * arguments for log messages.
     */
    private static int decodeSeed = 7;

    /**
     * Private so that instances come only from getInstance.
     */
    private NativeCryptoProvider() {
    }

    /**
     * Assigns instance only after initJni returns, so if backend loading throws, instance stays
     * null and the next call tries again from scratch.
     */
    public static synchronized CryptoProvider getInstance() {
        if (instance == null) {
            NativeCryptoProvider provider = new NativeCryptoProvider();
            provider.initJni();
            instance = provider;
        }
        return instance;
    }

    /**
     * Turns failures from loading the JniCrypto class into SDK exceptions, so callers of
     * getInstance see a version or root-detection problem as its own exception type.
     */
    private void initJni() {
        try {
            cryptoBackend = new JniCrypto();
        } catch (ExceptionInInitializerError | NoClassDefFoundError th) {
            // A missing class means the backend cannot be used at all, so it is reported as
            // SDK_NOT_USABLE_EXCEPTION, whatever its cause.
            if ((th instanceof NoClassDefFoundError)) {
                throw new VisaPaymentSDKException(SDKErrorType.SDK_NOT_USABLE_EXCEPTION);
            }
            // For an ExceptionInInitializerError, a cause that is an InvalidVersionException or a
            // RootDetectException is unwrapped and rethrown. Any other cause, or no cause,
            // rethrows the original error.
            if (th.getCause() != null) {
                if ((th.getCause() instanceof InvalidVersionException)) {
                    throw (InvalidVersionException) th.getCause();
                } else if ((th.getCause() instanceof RootDetectException)) {
                    throw (RootDetectException) th.getCause();
                } else {
                    throw th;
                }
            } else {
                throw th;
            }
        }
    }

    /**
     * On any exception the error is logged and reported through reportError, and null is returned.
     * Callers must check for null rather than expect an exception, and this pattern repeats in
     * most methods below.
     */
    @Override
    public byte[] encryptData(Context context, byte[] data, byte[] storageKeys) {
        try {
            SdkLogger.debug(TAG, decodeString(DECODE_TABLE[161], 218, -DECODE_TABLE[25]));
            // The key goes first and the data second, the reverse of this method's parameter
            // order; encryptData(context, data) passes the DAR key as storageKeys.
            return this.cryptoBackend.c(storageKeys, data);
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * exportKey runs while the arguments are evaluated, outside the other overload's try block, so
     * an exception from key lookup reaches this method's caller.
     */
    @Override
    public byte[] encryptData(Context context, byte[] data) {
        return encryptData(context, data, exportKey(context, KeyType.DAR));
    }

    /**
     * DECRYPT passes the DAR key and the data to d. HASH goes to hashData. Any other value yields
     * null; a null algorithm makes the switch itself throw a NullPointerException.
     */
    @Override
    public byte[] transformWithHandler(Context context, byte[] data, CryptoAlgorithm cryptoAlgorithm) {
        byte[] result = null;
        switch (cryptoAlgorithm) {
            case DECRYPT:
                try {
                    result = this.cryptoBackend.d(exportKey(context, KeyType.DAR), data);
                } catch (Exception e) {
                    SdkLogger.error(TAG, e.getLocalizedMessage());
                    reportError(context, e.getLocalizedMessage());
                }
                return result;
            case HASH:
                return hashData(context, data);
            default:
                return null;
        }
    }

    /**
     * Both keys are exported inside the try block, so a failed key lookup is reported and produces
     * null like a backend failure.
     */
    @Override
    public byte[] hashData(Context context, byte[] data) {
        byte[] result = null;
        try {
            // Argument order is DAR key, data, then SDAR key.
            result = this.cryptoBackend.b(exportKey(context, KeyType.DAR), data, exportKey(context, KeyType.SDAR));
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Passes the data and the signature first and the SDAR key last to f. The result is a byte
     * array, or null on failure, rather than a boolean.
     */
    @Override
    public byte[] verifySignature(Context context, byte[] data, byte[] sign) {
        try {
            return this.cryptoBackend.f(data, sign, exportKey(context, KeyType.SDAR));
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public byte[] computeMac(Context context, byte[] data, byte[] storageKeys) {
        try {
            // The caller's storageKeys comes second, followed by the shared eight-byte zero array
            // and then the SDAR key.
            return this.cryptoBackend.e(data, storageKeys, EMPTY_IV, exportKey(context, KeyType.SDAR));
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public byte[] deriveSessionKeys(Context context, byte[] rand1MK, byte[] rand2MK, byte[] iv, byte[] rand1VSDC, byte[] rand2VSDC, byte[] storageKeys) {
        byte[] sessionKeys = null;
        try {
            // rand2VSDC is not passed on; EMPTY_IV takes its place among the arguments.
            sessionKeys = this.cryptoBackend.u(rand1MK, exportKey(context, KeyType.SDAR), rand2MK, iv, rand1VSDC, EMPTY_IV, storageKeys);
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
        }
        // Stays null if any step throws, including the SDAR export inside the try block.
        return sessionKeys;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    /**
     * h takes no key or data, so the result depends only on backend state.
     */
    @Override
    public byte[] getCertificate(Context context) {
        byte[] certificate = null;
        try {
            certificate = this.cryptoBackend.h();
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
        }
        return certificate;
    }

    /**
     * Requires that the file named by the decoded path exists. The string is encoded as UTF-8 and
     * passed with the SDAR key to q.
     */
    @Override
    public byte[] encryptString(Context context, String str) {
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(decodeString(DECODE_TABLE[64], DECODE_TABLE[64] | 0x147, DECODE_TABLE[29]));
        if (storeAndRetrieveKeys.fileExists()) {
            try {
                byte[] key = exportKey(context, KeyType.SDAR);
                byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
                return this.cryptoBackend.q(bytes, key);
            } catch (Exception e) {
                SdkLogger.error(TAG, e.getLocalizedMessage());
                reportError(context, e.getLocalizedMessage());
                return null;
            }
        }
        // Reached only when that file is absent. Because it sits outside the try block, this
        // exception goes to the caller instead of being reported and turned into null.
        throw new IllegalFlowException(SDKErrorType.SIGN_CERTIFICATE_MISSING);
    }

    @Override
    public StorageKeys loadStorageKeys(Context context, EncDevicePersoData encDevicePersoData) {
        StorageKeys storageKeys = null;
        try {
            // All five fields of encDevicePersoData are passed in this order. A null argument
            // throws inside the try block, so it is reported and null is returned.
            storageKeys = this.cryptoBackend.r(encDevicePersoData.getEncryptedDPM(), encDevicePersoData.getDeviceId(), encDevicePersoData.getWalletAccountId(), encDevicePersoData.getSignExpo(), encDevicePersoData.getEncExpo());
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
        }
        return storageKeys;
    }

    /**
     * Where the keys go depends on the hardware keystore check, matching the branch that exportKey
     * and wipeStorage take on the same device.
     */
    @Override
    public void saveStorageKeys(Context context, StorageKeys storageKeys) {
        if (storageKeys != null) {
            KeyStoreCipher keyStoreCipher = new KeyStoreCipher();
            if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE.getValue()) {
                SdkLogger.info(TAG, decodeString(DECODE_TABLE[42], 168, 40));
                // Generates one keystore key per storage key. The alias strings built here are the
                // same ones exportKey uses to look up DAR and SDAR and wipeStorage uses to delete
                // them.
                keyStoreCipher.generateKey(decodeString(DECODE_TABLE[68], DECODE_TABLE[68] | 0xaa, -DECODE_TABLE[76]));
                keyStoreCipher.generateKey(decodeString(DECODE_TABLE[7], 266, -DECODE_TABLE[76]));
                // Each call pairs a keystore alias with a second decoded name. exportKey passes
                // the same pair to readAndDecrypt, so changing either side alone would make stored
                // keys unreadable.
                keyStoreCipher.encryptAndStore(context, decodeString(DECODE_TABLE[68], DECODE_TABLE[68] | 0xaa, -DECODE_TABLE[76]), storageKeys.getDarBytes(), decodeString(DECODE_TABLE[20], DECODE_TABLE[20] | 0xbc, DECODE_TABLE[196]));
                keyStoreCipher.encryptAndStore(context, decodeString(DECODE_TABLE[7], 266, -DECODE_TABLE[76]), storageKeys.getSdarBytes(), decodeString(DECODE_TABLE[5], DECODE_TABLE[20], DECODE_TABLE[20]));
            } else {
                // Without a hardware keystore the raw DAR and SDAR bytes are handed to
                // ApduState.
                ApduState.writePrimaryKey(context, storageKeys.getDarBytes());
                ApduState.writeSecondaryKey(context, storageKeys.getSdarBytes());
            }
        } else {
            // A null storageKeys is only logged; nothing is written or deleted.
            SdkLogger.info(TAG, decodeString(DECODE_TABLE[3], decodeSeed | 240, DECODE_TABLE[94] - 1));
        }
    }

    /**
     * Removes only the store that the current hardware check selects. Keys written to the other
     * store are left in place.
     */
    @Override
    public void wipeStorage(Context context) {
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher();
        if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE.getValue()) {
            keyStoreCipher.deleteKey(decodeString(DECODE_TABLE[68], DECODE_TABLE[68] | 0xaa, -DECODE_TABLE[76]));
            keyStoreCipher.deleteKey(decodeString(DECODE_TABLE[7], 266, -DECODE_TABLE[76]));
        } else {
            ApduState.deletePrimaryKey(context);
            ApduState.deleteSecondaryKey(context);
        }
    }

    /**
     * DAR sends the arguments to s and SDAR to t, both in the order key, nonce, data. Any other
     * key type returns null without calling the backend.
     */
    @Override
    public byte[] encryptWithKey(Context context, byte[] data, KeyType keyType, byte[] cryptokey, byte[] nonce) {
        byte[] encrypted = null;
        try {
            switch (keyType) {
                case DAR:
                    encrypted = this.cryptoBackend.s(cryptokey, nonce, data);
                    break;
                case SDAR:
                    encrypted = this.cryptoBackend.t(cryptokey, nonce, data);
                    break;
                default:
                    break;
            }
            return encrypted;
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Not wrapped in a try block: an unsupported key type throws UNKNOWN_ERROR, and keystore or
     * file exceptions propagate to the caller.
     */
    @Override
    public byte[] exportKey(Context context, KeyType keyType) {
        String decodeString;
        byte[] readKey;
        String decodeString2;
        // decodeString holds the keystore alias and decodeString2 the second name used for
        // storage. For SDAR, for example, that is the alias built from DECODE_TABLE[7] together
        // with the name built from DECODE_TABLE[5].
        switch (keyType) {
            case DAR:
                decodeString = decodeString(DECODE_TABLE[68], DECODE_TABLE[68] | 0xaa, -DECODE_TABLE[76]);
                decodeString2 = decodeString(DECODE_TABLE[20], DECODE_TABLE[20] | 0xbc, DECODE_TABLE[196]);
                break;
            case SDAR:
                decodeString = decodeString(DECODE_TABLE[7], 266, -DECODE_TABLE[76]);
                decodeString2 = decodeString(DECODE_TABLE[5], DECODE_TABLE[20], DECODE_TABLE[20]);
                break;
            default:
                throw new VisaPaymentSDKException(SDKErrorType.UNKNOWN_ERROR);
        }
        if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE.getValue()) {
            KeyStoreCipher keyStoreCipher = new KeyStoreCipher();
            // Falls back to the file store when the keystore is not ready or lacks the alias. This
            // covers keys saved before a keystore key existed.
            if (!keyStoreCipher.isReady() || !keyStoreCipher.containsAlias(decodeString)) {
                SdkLogger.info(TAG, decodeString(DECODE_TABLE[94], 325, DECODE_TABLE[112]));
                readKey = readKeyIfExists(context, decodeString2, keyType);
            } else {
                SdkLogger.info(TAG, decodeString(DECODE_TABLE[161], -DECODE_TABLE[218], DECODE_TABLE[112]));
                readKey = keyStoreCipher.readAndDecrypt(context, decodeString, decodeString2);
            }
        } else {
            // Without a hardware keystore only the file store is consulted; the log call follows
            // the read.
            readKey = readKeyIfExists(context, decodeString2, keyType);
            SdkLogger.info(TAG, decodeString(DECODE_TABLE[307] + 1, DECODE_TABLE[307] + 1 + 2, DECODE_TABLE[112]));
        }
        return readKey;
    }

    /**
     * Returns null when no key file exists, which lets initialize detect missing keys.
     */
    private byte[] readKeyIfExists(Context context, String str, KeyType keyType) {
        byte[] readKey = null;
        boolean keyFileExists = ApduState.keyFileExists(context, str);
        SdkLogger.info(TAG, decodeString(DECODE_TABLE[77], 281, decodeSeed | 40) + keyFileExists);
        if (keyFileExists) {
            // The name is used only for the existence check; the read itself is selected by
            // keyType.
            readKey = ApduState.readKey(context, keyType);
        }
        return readKey;
    }

    /**
     * Missing SDAR material ends initialization quietly. The SDAR export happens outside the try
     * block, so errors from that lookup propagate.
     */
    @Override
    public void initialize(Context context) {
        byte[] sdarKey = exportKey(context, KeyType.SDAR);
        if (sdarKey == null) {
            SdkLogger.info(TAG, decodeString(DECODE_TABLE[89], 97, -DECODE_TABLE[25]));
            return;
        }
        try {
            // Re-saves keys only when w returns 0 and the device has no hardware keystore. In that
            // case saveStorageKeys takes the ApduState branch.
            if (this.cryptoBackend.w(sdarKey) == 0 && UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.NO_HARDWARE_KEY_STORE.getValue()) {
                byte[] darKey = exportKey(context, KeyType.DAR);
                if (!(darKey == null || sdarKey == null)) {
                    // v receives the DAR key first and the SDAR key second. A null result leaves
                    // the stored keys unchanged.
                    StorageKeys storageKeys = this.cryptoBackend.v(darKey, sdarKey);
                    if (storageKeys != null) {
                        saveStorageKeys(context, storageKeys);
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
        }
    }

    /**
     * The bytes come from the backend's __ method. A null result is treated as invalid version
     * data and handled by the same catch block.
     */
    @Override
    public String getDeviceId(Context context) {
        byte[] idBytes = new byte[1];
        try {
            byte[] deviceId = this.cryptoBackend.__();
            if (deviceId == null) {
                throw new InvalidVersionException(SDKErrorType.INVALID_SDK_SL_VERSION_DATA);
            }
            idBytes = deviceId;
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getLocalizedMessage());
            reportError(context, e.getLocalizedMessage());
        }
        // Uses the platform default charset. If the backend call fails, the string is built from
        // the one-byte placeholder array instead of null.
        return new String(idBytes);
    }

    /**
     * Every failure path funnels through here, so ApduState.handleError sees each reported error
     * message.
     */
    private void reportError(Context context, String str) {
        ApduState.handleError(context, str);
    }

    // Rebuilds a string from running differences stored in DECODE_TABLE
    private static String decodeString(int length, int offset, int seed) {
        // The start position counts back from 338, so a larger offset starts earlier in
        // DECODE_TABLE. The first value depends only on seed.
        int index = 338 - offset;
        int pos = 0;
        int value = 115 - seed;
        byte[] table = DECODE_TABLE;
        // The output is three bytes longer than the length argument, so a length of 2 yields 5
        // bytes.
        length += 3;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                // Writes the current value and then moves the index. The first table entry read is
                // therefore the one just after the starting position.
                out[pos++] = (byte) value;
                index++;
                if (pos == length) {
                    // The deprecated high-byte String constructor with zero maps each byte to a
                    // char. The result is interned, so repeated calls with the same arguments
                    // return the same String instance.
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            // Each next byte is the previous byte minus the table entry plus one. For example, a
            // previous value of 100 and an entry of 3 give 98.
            value = previous - delta + 1;
            emit = true;
        }
    }

    static {
        // The array is shared by every call that passes EMPTY_IV, so its eight bytes must stay
        // unchanged.
        EMPTY_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        TAG = NativeCryptoProvider.class.getSimpleName();
    }
}
