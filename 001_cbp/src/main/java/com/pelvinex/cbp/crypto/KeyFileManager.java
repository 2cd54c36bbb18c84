package com.pelvinex.cbp.crypto;

import android.content.Context;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.KeyType;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidVersionException;
import com.pelvinex.cbp.sdk.facade.exception.RootDetectException;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the secure key store and all the related resources.
 */
public class KeyFileManager {

    private static final String TAG = KeyFileManager.class.getSimpleName();

    /**
     * Never reassigned here, so it stays 0 and every "x | seed" below passes x through unchanged.
     */
    private static int seed = 0;

    private static final byte[] encodedBytes = {81, 103, 25, 23, -15, -14, -2, 20, 67, -64, -12, 11, 69, -37, -43, 14, 1, 70, -37,
            -26, -7, -2, 8, 2, 55, 16, -6, 44, -72, -9, 84, -84, 8, 14, 0, -9, 8, 70, -83, 6, 80, -67, 0, -6, 8, -14,
            16, 70, -83, 13, 4, 70, -69, -2, -2, 8, 44, -38, -18, -9, 19, 31, 2, -13, -2, 16, -6, 29, -52, -14, 9, 62,
            -53, 4, -18, 2, -13, 18, -1, -14, -1, 10, -2, 63, -53, 3, 16, -6, 44, -72, -9, 84, -72, -4, 79, -52, -24,
            -6, 3, 19, 0, -9, 8, 70, -44, -33, 12, 0, 56, -11, -38, -18, -9, 19, 31, 2, -13, -2, 16, -6, 29, -57, -9, 1,
            -1, 17, -12, 20, -19, 11, 3, -6, 65, -53, 4, -18, -38, -18, -9, 19, 31, 2, -13, -2, 16, -6, 29, -52, 0, -16,
            14, 7, -1, 7, -9, 6, 6, -6, -2, -2, 8, 56, -53, 4, -18, 4, -16, -38, -18, -9, 19, 31, 2, -13, -2, 16, -6,
            29, -56, -6, -3, 0, 22, -9, 6, 6, -6, -2, -2, 8, 56, -53, 4, -18, 16, 4, -16, -38, -18, -9, 19, 31, 2, -13,
            -2, 16, -6, 29, -57, -9, 1, -1, 17, -12, 20, -5, -8, 12, 54, -53, 4, -18, -1, 6, 12, -12, -12, 11, 3, 15,
            -12, -12, 31, -1, 1, -1, -13, 1, -11, 27, -18, 16, -9, 0, 2, -38, -18, -9, 19, 31, 2, -13, -2, 16, -6, 29,
            -57, -9, 1, -1, 17, -12, 20, -5, -8, 12, 5, -3, -1, -12, -1, 71, -53, 4, -18, -38, -18, -9, 19, 31, 2, -13,
            -2, 16, -6, 29, -57, -9, 1, -1, 17, -12, 20, -19, 11, 3, -6, 16, -3, -1, -12, -1, 71, -53, 4, -18, 16, -6,
            44, -72, -9, 84, -84, 8, 14, 0, -9, 8, 70, -83, 6, 80, -67, 0, -6, 8, -14, 16, 70, -83, 13, 4, 70, -67, 4,
            -18, 20, 0, 2, -17, 15, 44};

    /**
     * This function retrieves the status of key file existence
     *
     * @param context
     *            Application context
     * @param keyName
     *            name of the key file
     * @return true if key file exists, else return false
     */
    public static synchronized boolean keyFileExists(Context context,
            String keyName) {
        return new StoreAndRetrieveKeys(context, keyName).fileExists();
    }

    /**
     * This function retrieves the key material for a device key file
     *
     * @param context
     *            Application context
     * @return return key material for device key file
     */
    public static synchronized byte[] readDeviceKeyFile(Context context) {
        // Same three arguments as the write and delete paths, so all of them resolve to the same
        // file name.
        return new StoreAndRetrieveKeys(context, decodeString(161 | seed, 68 | seed, 34 | seed)).readFileToBytes();

    }

    /**
     * This function retrieves the key material for a device backup key file
     *
     * @param context
     *            Application context
     * @return return key material for a device backup key file
     */
    public static synchronized byte[] readBackupKeyFile(Context context) {
        // Arguments must match writeBackupKeyFile and deleteBackupKeyFile exactly, or reads would
        // target a different file.
        return new StoreAndRetrieveKeys(context, decodeString(190 | seed, -encodedBytes[38], -encodedBytes[105]))
                .readFileToBytes();

    }

    /**
     * This function saves the key material for a device key file
     *
     * @param context
     *            Application context
     * @param keyMaterial
     *            key material
     */
    public static synchronized void writeDeviceKeyFile(Context context,
            byte[] keyMaterial) {
        StoreAndRetrieveKeys sr = new StoreAndRetrieveKeys(context, decodeString(161 | seed, 68 | seed, 34 | seed));
        sr.writeToFile(keyMaterial);

    }

    /**
     * This function saves the key material for a device backup key file
     *
     * @param context
     *            Application context
     * @param deviceBackupKeyFileData
     *            key material
     */
    public static synchronized void writeBackupKeyFile(Context context,
            byte[] deviceBackupKeyFileData) {
        StoreAndRetrieveKeys sr = new StoreAndRetrieveKeys(context, decodeString(190 | seed, -encodedBytes[38], -encodedBytes[105]));
        sr.writeToFile(deviceBackupKeyFileData);

    }

    /**
     * This function retrieves the key material for a device key file or device
     * backup key file
     *
     * @param context
     *            Application context
     * @param keyType
     *            key type
     * @return return the key material
     */
    public static byte[] readKeyFileByType(Context context, KeyType keyType) {
        byte[] keys;
        // A null keyType throws NullPointerException here, before any case is tried.
        switch (keyType) {
        case DAR:
            keys = readDeviceKeyFile(context);
            break;
        case SDAR:
            keys = readBackupKeyFile(context);
            break;

        default:
            // Reached only by a KeyType constant other than DAR or SDAR.
            throw new VisaPaymentSDKException(SDKErrorType.UNKNOWN_ERROR);
        }
        return keys;
    }

    /**
     * This function deletes the device key file
     *
     * @param context
     *            Application Context
     */
    public static void deleteDeviceKeyFile(Context context) {
        // Not synchronized itself, so it can run while a synchronized read or write on
        // KeyFileManager.class is in progress.
        new StoreAndRetrieveKeys(context, decodeString(161 | seed, 68 | seed, 34 | seed)).deleteFile();
    }

    /**
     * This function deletes the backup key file
     *
     * @param context
     *            Application Context
     */
    public static void deleteBackupKeyFile(Context context) {
        new StoreAndRetrieveKeys(context, decodeString(190 | seed, -encodedBytes[38], -encodedBytes[105])).deleteFile();
    }

    /**
     * Maps an error string to the matching exception and throws it, without
     * a context.
     *
     * @param error
     *            error string
     */
    public static void handleError(String error) {
        mapErrorToException(null, error);
    }

    /**
     * Maps an error string to the matching exception and throws it. On the
     * first root detection with a context, stale key files and the database
     * are deleted.
     *
     * @param context
     *            Application Context, may be null
     * @param error
     *            error string
     */
    public static void mapErrorToException(Context context, String error) {
        if (null == error) {
            // A null error still throws, with a null message.
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION,
                    ReasonCode.SDK_EXCEPTION, error);
        } else {
            // Stays -1000 when the error has no delimiter, so such errors can never match the
            // positive version range below.
            int errorCode = -1000;
            final String errorCodeDelimiter = decodeString(218 | seed, -encodedBytes[19], 36 | seed);

            if (error.contains(errorCodeDelimiter)) {
                String errorString[] = error.split(errorCodeDelimiter);
                // The text after the first delimiter must parse as an integer, or
                // NumberFormatException is thrown instead of the mapped exception. A delimiter at
                // the very end leaves no second element, because split drops trailing empty
                // strings.
                errorCode = Integer.valueOf(errorString[1]);
            }

            if (error.equalsIgnoreCase(decodeString(82 | seed, seed | 51, encodedBytes[49]))) {

                // The preference flag limits cleanup to the first root detection with a context.
                // Once it is set, later detections only throw.
                if (!UtilityFunctions.retrieveBooleanFromPreference(decodeString(218 | seed, 51 | seed, encodedBytes[49]))) {
                    // With a null context, no files are deleted and the flag stays unset, so a
                    // later detection with a context still cleans up.
                    if (null != context) {
                        UtilityFunctions.saveBooleanInSharedPreference(
                                decodeString(218 | seed, 51 | seed, encodedBytes[49]), true);
                        deleteStaleKeyFiles(context);
                    }
                }
                // Thrown whether or not the cleanup ran.
                throw new RootDetectException();
            } else if (error.equalsIgnoreCase(decodeString(seed, seed | 51, encodedBytes[229]))) {
                throw new CryptoException(SDKErrorType.INVALID_INPUT_FOR_SCRUB_AND_FREE,
                        ReasonCode.SDK_EXCEPTION);
            } else if (errorCode > 0 && errorCode >= SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMin() && errorCode <= SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMax()) {
                throw new InvalidVersionException(SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION,
                        new CbpError(errorCode, SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMessage(),
                                ReasonCode.SDK_EXCEPTION, ""));
            } else {
                throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION,
                        new CbpError(errorCode, SDKErrorType.CRYPTO_EXCEPTION.getMessage(),
                                ReasonCode.SDK_EXCEPTION, ""), errorCode);
            }
        }
    }

    /**
     * Deletes the key files in the application files directory and the
     * database.
     */
    private static void deleteStaleKeyFiles(Context context) {
        // The same offset is shared by all the names below that use it.
        final int baseOffset = encodedBytes[229];

        List<String> fileNames = new ArrayList<String>();

        // Decoded names are appended with no separator added, so each name must supply its own.
        String path = context.getFilesDir().getAbsolutePath();

        fileNames.add(path + decodeString(-encodedBytes[72], baseOffset, encodedBytes[77]));
        fileNames.add(path + decodeString(193 | seed, baseOffset, encodedBytes[11]));

        fileNames.add(path + decodeString(106 | seed, baseOffset, encodedBytes[81]));
        fileNames.add(path + decodeString(241 | seed, baseOffset, encodedBytes[39]));

        fileNames.add(path + decodeString(271 | seed, baseOffset, encodedBytes[266]));
        fileNames.add(path + decodeString( 132 | seed, baseOffset, encodedBytes[151]));
        fileNames.add(path + decodeString(163 | seed, baseOffset, encodedBytes[70]));
        // Same arguments as the backup key file name.
        fileNames.add(path + decodeString(190 | seed, -encodedBytes[38], -encodedBytes[105]));
        // Same arguments as the device key file name.
        fileNames.add(path + decodeString(161 | seed, 68 | seed, 34 | seed));

        // A failed database delete is only logged, and file deletion still goes ahead.
        try {
            context.deleteDatabase(decodeString(encodedBytes[271], encodedBytes[8], encodedBytes[2]));
        } catch (Exception ex) {
            SdkLogger.logError(TAG, decodeString(302 | seed, 51 | seed, seed) +
                    ex.getLocalizedMessage());

        }

        for (String fileName : fileNames) {
            File file = new File(fileName);
            if (file.exists()) {
                try {
                    // The boolean result is ignored. Only a thrown exception is logged, and the
                    // loop goes on to the next file.
                    file.delete();
                } catch (Exception ex) {
                    SdkLogger.logError(TAG,
                            decodeString(21 | seed, 51 | seed, encodedBytes[50]) + file +
                            decodeString(105 | seed, seed, 35 | seed) +
                            ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Decodes a string from the encoded byte table, each character derived
     * from the previous one and the next table entry.
     */
    private static String decodeString(int start, int offset, int len) {
        // Each table read is 4 entries past start, so start + 4 + (37 - len) - 2 must stay inside
        // encodedBytes.
        start += 4;
        int value = offset + 32;
        // len must be below 37. At 37 the empty array fails on the first write, and above 37 the
        // array size is negative.
        int length = 37 - len;
        byte[] decoded = new byte[length];
        int pos = 0;
        while (true) {
            // Worked example: with len 35 and offset o, the two bytes are o + 32 and then o + 32 -
            // encodedBytes[start + 4] + 1.
            decoded[pos++] = (byte) value;
            if (pos == length) {
                // This String constructor takes each byte as a char in 0 to 255, and intern
                // returns the shared instance for equal text.
                return new String(decoded, 0).intern();
            }
            value = value - encodedBytes[start] + 1;
            start++;
        }
    }

    }
