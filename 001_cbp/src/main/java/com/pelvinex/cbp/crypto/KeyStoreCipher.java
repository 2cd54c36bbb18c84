/*
 * Wraps a platform key store that keeps AES keys, encrypts a byte array with one of them, and
 * saves the Base64 ciphertext and IV as text through StoreAndRetrieveKeys in a named folder.
 * readAndDecrypt reverses that path. The constructor loads the store once, and isReady reports
 * whether that worked. A key must exist under an alias, made by generateKey, before
 * encryptAndStore can use it. readAndDecrypt needs the same alias and folder that were used to
 * store the data. Provider names, the padding and block mode, the cipher transformation, the
 * separator and the log texts are all rebuilt by decode on each call.
 */
package com.pelvinex.cbp.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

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

public class KeyStoreCipher {

    private static final String TAG = KeyStoreCipher.class.getSimpleName();
    private final static String ANDROID_KEY_STORE = "AndroidKeyStore";
    private final static String TRANSFORMATION = "AES/GCM/NoPadding";
    private KeyStore keyStore;
    private static final byte[] ENCODED_DATA = {61, -68, 43, 62, 11, -18, -5, -49, -4, -1, -7, 78, -77, -9, 74, -75, -2, -19, -4,
            7, -9, 3, 67, -79, 2, -24, 2, -5, 1, -7, 9, 65, -77, -9, -9, -5, 15, -17, 7, -6, 51, 10, -54, -23, 0, -22,
            0, -3, 48, 22, -8, -18, -49, 6, -18, -1, 2, 1, 21, -30, -24, 34, -37, 1, -7, 9, 0, -14, 42, -37, 27, -21,
            -7, -4, -9, -9, 3, 10, -2, -22, -1, 9, 33, -58, 17, -15, -13, 12, -14, 46, -47, -1, 4, -22, 46, -57, 17,
            -12, -7, 7, -5, -14, 3, 65, -77, -14, 79, -77, -9, 74, -73, -23, 17, -6, -15, -8, 7, -10, -3, 74, -8, -18,
            32, -28, 0, -14, 26, -35, -37, 27, -21, -7, -4, -9, -9, 3};
    private static int decodeSeed = 213;

    public KeyStoreCipher() {
        try {
            keyStore = KeyStore.getInstance(decode(-ENCODED_DATA[1], -ENCODED_DATA[17], 29));
            // A KeyStore must be loaded before any entry is read. Passing null loads it with no
            // input stream or password.
            keyStore.load(null);
        } catch (Exception e) {
            SdkLogger.logError(TAG, decode(113, -ENCODED_DATA[43], ENCODED_DATA[44]) + e.getMessage());
            // A null store is the failure signal that isReady checks. encryptAndStore and
            // readAndDecrypt catch the resulting NullPointerException and rethrow it as
            // CryptoException. containsAlias catches it and returns false.
            this.keyStore = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void generateKey(String keyGeneration) {
        try {
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyGeneration,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(decode(-ENCODED_DATA[42], ENCODED_DATA[126] - 1, ENCODED_DATA[68] - 1))
                    .setEncryptionPaddings(decode(ENCODED_DATA[40], ENCODED_DATA[122], -ENCODED_DATA[127]))
                    .setKeySize(256)
                    .build();
            KeyGenerator keyGenerator = KeyGenerator.getInstance(decode(70, -ENCODED_DATA[17], ENCODED_DATA[68] - 1),
                    decode(-ENCODED_DATA[1], -ENCODED_DATA[17], 29));
            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION, e.getLocalizedMessage());
        }
    }

    void encryptAndStore(Context c, String keyAlias, byte[] textToEncrypt, String folderName) {
        try {
            // KeyStore.getEntry returns null for an unknown alias. The cast then passes that null
            // through, getSecretKey throws, and the caller gets a CryptoException.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(keyAlias, null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();
            Cipher cipher = Cipher.getInstance(decode(ENCODED_DATA[44], -ENCODED_DATA[17], ENCODED_DATA[70]));
            // No parameter spec is given, so the provider picks a fresh IV here. The IV is read
            // back after doFinal because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte []encrypted = cipher.doFinal(textToEncrypt);
            byte []iv = cipher.getIV();

            String valueEnc = Base64.encodeToString(encrypted, Base64.DEFAULT);
            String valueIv = Base64.encodeToString(iv, Base64.DEFAULT);
            // The stored text is the Base64 ciphertext, then a separator from decode, then the
            // Base64 IV. readAndDecrypt expects this order: the first part is the ciphertext and
            // the second is the IV.
            String valueToStore = valueEnc + decode(70, ENCODED_DATA[44], ENCODED_DATA[2]) + valueIv;
            StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(c, folderName);
            storeAndRetrieveKeys.writeToFile(valueToStore.getBytes());
        } catch (Exception e) {
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION, e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("ImplicitArrayToString")
    public byte[] readAndDecrypt(Context c, String alias, String folderName) {
        try {
            StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(c, folderName);
            byte[] readEncryptedText = storeAndRetrieveKeys.readFileToBytes();
            // String.split treats its argument as a regular expression. If the file yields fewer
            // than two parts, reading vals[1] throws, and that surfaces as a CryptoException.
            String []vals = new String(readEncryptedText).split(decode(ENCODED_DATA[40] + 1, ENCODED_DATA[89], ENCODED_DATA[68]));
            byte[] encryption = Base64.decode(vals[0].getBytes(), Base64.DEFAULT);
            byte[] iv = Base64.decode(vals[1].getBytes(), Base64.DEFAULT);

            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(alias, null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();

            // The GCM tag length here is 128 bits. If the stored data or IV was changed, doFinal
            // fails the tag check and throws, and no plaintext is returned.
            GCMParameterSpec speGcmParameterSpec = new GCMParameterSpec(128, iv);
            Cipher cipher = Cipher.getInstance(decode(ENCODED_DATA[44], -ENCODED_DATA[17], ENCODED_DATA[70]));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, speGcmParameterSpec);
            return cipher.doFinal(encryption);
        } catch (Exception e) {
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION, e.getLocalizedMessage());
        }
    }

    /**
     * Returns false both when the alias is absent and when the check throws. The catch covers any
     * exception, including a store that never loaded.
     */
    boolean containsAlias(String keyAlias) {
        boolean result = false;
        try {
            result = keyStore.containsAlias(keyAlias);
        } catch (Exception e) {
            SdkLogger.logInfo(TAG, decode(ENCODED_DATA[122], ENCODED_DATA[122] | 0x1b, ENCODED_DATA[4]) + e.getMessage());
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkSecureHardware() {
        boolean result = false;
        try {
            String testAlias = decode(116, 70, 40);
            generateKey(testAlias);

            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(testAlias, null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();

            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(),
                    decode(-ENCODED_DATA[1], -ENCODED_DATA[17], 29));
            KeyInfo keyInfo = (KeyInfo)factory.getKeySpec(secretKey, KeyInfo.class);
            result = keyInfo.isInsideSecureHardware();
            deleteKey(testAlias);
        } catch (Exception e) {
        SdkLogger.logInfo(TAG, Log.getStackTraceString(e));
        }
        SdkLogger.logError(TAG, decode(ENCODED_DATA[2], -ENCODED_DATA[62], ENCODED_DATA[122]) + result);
        return result;
    }

    boolean isReady() {
        if(keyStore != null) {
            return true;
        }
        return false;
    }

    /**
     * A KeyStoreException is ignored, so deleting a missing alias is silent. A store that never
     * loaded still throws NullPointerException here, so check isReady first.
     */
    public void deleteKey(String alias) {
        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException ignored) {
        }
    }

    // Rebuilds a string from ENCODED_DATA, each byte derived from the previous one.
    private static String decode(int offset, int value, int lengthSeed) {
        // The first byte is value + 46. Each later byte is the previous byte minus data[index]
        // minus 4, and index rises by one per byte starting at 120 - offset.
        byte[] data = ENCODED_DATA;
        // For example, lengthSeed 29 gives 44 - 29 = 15 bytes. The offset must keep every index
        // read within ENCODED_DATA.
        int length = 44 - lengthSeed;
        int index = 120 - offset;
        value += 46;
        int count = 0;
        byte[] decoded = new byte[length];
        int previous = 0;
        int delta = 0;
        int state;
        if (data == null) {
            previous = length;
            delta = index;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                int current = count;
                count++;
                decoded[current] = (byte) value;
                if (count == length) {
                    // The String(byte[], int) constructor maps each byte to a char with the given
                    // high byte of 0. intern returns the shared pooled instance for equal results.
                    return new String(decoded, 0).intern();
                }
                previous = value;
                delta = data[index];
                state = 0;
                continue;
            }
            // The increment comes after delta has been read. So the second byte uses data[120 -
            // offset], the third uses data[121 - offset], and so on.
            index++;
            value = previous - delta - 4;
            state = 1;
        }
    }
}
