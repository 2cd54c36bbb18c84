/*
 * Wraps the Android KeyStore to create 256-bit secret keys under an alias, encrypt bytes into a
 * file, read that file back and decrypt it, and test whether keys live in secure hardware. The
 * constructor loads the keystore once into a shared field, and isReady reports whether that load
 * worked. Every other method reads the keystore through that field and looks keys up by the alias
 * the caller passes. The keystore type, block mode, padding, algorithm, provider, transformation,
 * separator and log texts are all produced at run time by decodeString. A stored file holds Base64
 * ciphertext, a separator and the Base64 IV, which decryptFromFile splits apart again.
 */
package com.pelvinex.cbp.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts data with a key held in the Android KeyStore and stores the
 * ciphertext together with its IV in a file.
 */
public class KeyStoreCipher {
    private static final String TAG;
    private static final String PROVIDER_NAME = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final byte[] ENCODED_BYTES = {
            84, 117, -31, -8, -49, -4, -1, -7, 78, -77, -9, 74, -75, -2, -19, -4,
            7, -9, 3, 67, -79, 2, -24, 2, -5, 1, -7, 9, 65, -77, -9, -9, -5, 15,
            -17, 7, -6, 51, 10, -54, -23, 0, -22, 0, -3, 48, 22, -49, 6, -18, -1,
            2, 1, 21, -30, -24, 34, -37, 1, -7, 9, 42, -37, 27, -21, -7, -4, -9,
            -9, 3, 11, -18, -5, -8, -18, 0, -14, 10, -2, -22, -1, 9, 33, -58, 17,
            -15, -13, 12, -14, 46, -47, -1, 4, -22, 46, -57, 17, -12, -7, 7, -5,
            -14, 3, 65, -77, -14, 79, -77, -9, 74, -73, -23, 17, -6, -15, -8, 7,
            -10, -3, 74, -8, -18, 32, -28, 0, -14, 26, -35, -37, 27, -21, -7, -4,
            -9, -9, 3
    };
    /**
     * Set once by the constructor and left null when loading fails; all instance methods share it.
     */
    private KeyStore keyStore;

    /**
     * Base value that other values are added to or taken from to form decodeString arguments. It
     * is not final, so changing it changes every string built from it.
     */
    private static int OFFSET = 42;

    // Decodes an obfuscated string from ENCODED_BYTES.
    private static String decodeString(int lengthKey, int indexKey, int valueKey) {
        // The index starts one before the first table byte used, because the loop increments it
        // before each read. For example, lengthKey 10 gives 34 characters.
        int index = 119 - indexKey;
        int length = 44 - lengthKey;
        int value = 116 - valueKey;
        byte[] decoded = new byte[length];
        int pos = 0;
        while (true) {
            decoded[pos] = (byte) value;
            if (pos == length - 1) {
                // intern returns the canonical instance, so repeated calls with the same keys
                // share one String.
                return new String(decoded, 0).intern();
            }
            pos++;
            index++;
            // Each character is the previous value minus the next table byte minus 4, truncated to
            // a byte when stored.
            value = value - ENCODED_BYTES[index] - 4;
        }
    }

    static {
        TAG = KeyStoreCipher.class.getSimpleName();
    }

    public KeyStoreCipher() {
        try {
            byte[] bArr = ENCODED_BYTES;
            // The keystore type. The same argument triple later names the provider for
            // KeyGenerator and SecretKeyFactory.
            String string = decodeString(29, -bArr[110], bArr[37]);
            this.keyStore = KeyStore.getInstance(string);
            // Loading with null is required before any lookup; an unloaded KeyStore throws
            // KeyStoreException from getEntry, containsAlias and deleteEntry.
            this.keyStore.load(null);
        } catch (Exception e) {
            SdkLogger.i(TAG, (new StringBuilder()).append(
                    decodeString(ENCODED_BYTES[41], ENCODED_BYTES[41] | 116,
                            -ENCODED_BYTES[90])).append(e.getMessage()).toString());
            // A null field makes isReady return false; the other methods then hit a
            // NullPointerException.
            this.keyStore = null;
        }
    }

    /**
     * generates a new AES key under the given alias in the KeyStore
     */
    @TargetApi(Build.VERSION_CODES.M)
    void generateKey(String alias) {
        try {
            // The spec permits only this block mode and padding, so any Cipher later used with the
            // key has to request the same ones or its init fails.
            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(decodeString(OFFSET - 1, OFFSET + 3, OFFSET + 3))
                    .setEncryptionPaddings(decodeString(-ENCODED_BYTES[127],
                            -ENCODED_BYTES[83], OFFSET - 4))
                    .setKeySize(256)
                    .build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    decodeString(OFFSET - 1, -ENCODED_BYTES[90], ENCODED_BYTES[37]),
                    decodeString(29, -ENCODED_BYTES[110], ENCODED_BYTES[37]));
            keyGenerator.init(keySpec);
            // The key is stored in the keystore under the alias, so the returned object is not
            // kept; callers fetch the key again by alias.
            keyGenerator.generateKey();
        } catch (Exception e) {
            // Every failure becomes the same CryptoException, carrying only the localized message.
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION,
                    ReasonCode.SDK_EXCEPTION, e.getLocalizedMessage());
        }
    }

    /**
     * encrypts the input and writes the ciphertext and IV to the given file
     */
    void encryptAndStore(Context context, String alias, byte[] clearText, String fileName) {
        try {
            // grab a key reference from KeyStore
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);

            // get the secret key
            SecretKey key = secretKeyEntry.getSecretKey();
            Cipher cipher = Cipher.getInstance(decodeString(ENCODED_BYTES[63],
                    ENCODED_BYTES[41], ENCODED_BYTES[37]));
            // No parameter spec is passed, so the provider chooses the IV, and getIV reads it back
            // after encryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // encrypt data
            byte[] cipherText = cipher.doFinal(clearText);
            // store the initialization vector too. ** this is required for
            // decryption later **
            byte[] iv = cipher.getIV();

            // base 64 encode the ciphertext and IV for storage
            String ciperText64 = Base64.encodeToString(cipherText, Base64.DEFAULT);
            String iv64 = Base64.encodeToString(iv, Base64.DEFAULT);

            // decryptFromFile splits on its own decodeString result, so that string must match
            // this separator. Base64.DEFAULT ends each part with a line break, which decoding
            // ignores.
            String cipherTextAndIv = ciperText64 + decodeString(OFFSET + 1,
                    -ENCODED_BYTES[90], 70) + iv64;

            new StoreAndRetrieveKeys(context, fileName)
                    .writeToFile(cipherTextAndIv.getBytes());
        } catch (Exception e) {
            SdkLogger.e(TAG, SdkLogger.stackTraceString(e));
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION,
                    ReasonCode.SDK_EXCEPTION, e.getLocalizedMessage());
        }
    }

    /**
     * decrypts the contents of {@code fileName}
     */
    public byte[] decryptFromFile(Context context, String alias, String fileName) {
        try {
            byte[] cipherTextAndIvBytes = new StoreAndRetrieveKeys(context, fileName)
                    .readFileToBytes();

            String cipherTextAndIvString = new String(cipherTextAndIvBytes);

            // split treats its argument as a regular expression. If no separator is found,
            // split[1] throws, which surfaces as CryptoException; any parts after the second are
            // ignored.
            String[] split = cipherTextAndIvString.split(decodeString(OFFSET,
                    OFFSET | 17, -ENCODED_BYTES[22]));
            byte[] cipherText = Base64.decode(split[0].getBytes(), Base64.DEFAULT);
            byte[] iv = Base64.decode(split[1].getBytes(), Base64.DEFAULT);

            // grab secret key ref from key store
            KeyStore.SecretKeyEntry secretKeyEntry =
                    (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            SecretKey key = secretKeyEntry.getSecretKey();

            // The 128-bit tag length and the stored IV must match what encryption used; otherwise
            // doFinal fails verification.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);

            Cipher cipher = Cipher.getInstance(decodeString(ENCODED_BYTES[63],
                    ENCODED_BYTES[41], ENCODED_BYTES[37]));

            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION,
                    ReasonCode.SDK_EXCEPTION, e.getLocalizedMessage());
        }
    }

    /**
     * @return {@code true} if the KeyStore was loaded, {@code false} otherwise
     */
    boolean isReady() {
        return (keyStore != null);
    }

    /**
     * @return {@code true} if a key with the given alias exists in KeyStore,
     * {@code false} otherwise, or on any error
     */
    boolean hasKey(String alias) {
        try {
            // Any error, including a null keystore, is logged and reported as false rather than
            // thrown.
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            SdkLogger.e(TAG, decodeString(ENCODED_BYTES[70], ENCODED_BYTES[122],
                    ENCODED_BYTES[70]) + e.getMessage());
        }
        return false;
    }

    /**
     * @return {@code true} if a test key generated in the KeyStore
     * is inside secure hardware, {@code false} otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isHardwareBacked() {
        boolean r = false;
        try {

            // A fixed alias for a short-lived probe key that is generated, inspected and then
            // deleted.
            String alias = decodeString(OFFSET - 2, ENCODED_BYTES[37] - 1,
                    ENCODED_BYTES[41] | 0);
            // first generate the key
            generateKey(alias);

            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);

            SecretKey key = secretKeyEntry.getSecretKey();

            // KeyInfo can only be obtained by converting the key through a SecretKeyFactory of the
            // keystore provider.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    key.getAlgorithm(), decodeString(29, -ENCODED_BYTES[110],
                            ENCODED_BYTES[37]));

            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);

            // r stays false when any earlier step throws.
            r = keyInfo.isInsideSecureHardware();

            // now delete the key, to keep from keeping transient data on the device.
            deleteKey(alias);
        } catch (Exception e) {
            SdkLogger.e(TAG, SdkLogger.stackTraceString(e));
        }

        // The result is logged on both the success and the failure path.
        SdkLogger.i(TAG, decodeString(ENCODED_BYTES[122], ENCODED_BYTES[122]
                | 11, ENCODED_BYTES[82]) + r);

        return r;
    }

    /**
     * removes the key with the given alias from KeyStore
     */
    public void deleteKey(String alias) {
        try {
            // KeyStoreException is logged and swallowed, so callers cannot tell whether deletion
            // failed.
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            SdkLogger.e(TAG, SdkLogger.stackTraceString(e));
        }
    }
}
