/*
 * Stores, reads and deletes the app's primary and secondary key files through
 * StoreAndRetrieveKeys, turns error messages into SDK exceptions, and wipes SDK data on reset.
 * File names, preference keys, log texts and the messages it matches are rebuilt at run time by
 * decodeString from the delta table set in the static initializer, so one argument triple must be
 * reused wherever one name is meant. handleError links the parts: a message matching the
 * rooted-state text triggers resetSdkData when a context is given, and every branch of handleError
 * ends by throwing.
 */
package com.pelvinex.cbp.crypto;

import android.content.Context;

import com.pelvinex.cbp.external.common.HardwareKeyStoreState;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.KeyType;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.exception.InterruptedResetException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidVersionException;
import com.pelvinex.cbp.sdk.facade.exception.RootDetectException;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ApduState {

    /**
     * Only static members are used, so the private constructor stops anyone creating an instance.
     */
    private ApduState() {
    }

    /**
     * Checks whether the key file with the given name exists in the sandbox.
     *
     * @param context  Context.
     * @param filename The key file name.
     * @return true if the file exists.
     */
    static synchronized boolean keyFileExists(Context context, String filename) {

        // A new StoreAndRetrieveKeys is built for each call, and the class lock taken here is the
        // same one held by the synchronized read and write methods, so the existence check can't
        // interleave with them.
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, filename);

        return storeAndRetrieveKeys.fileExists();
    }

    /**
     * Get the primary or secondary key for the app from the sandbox.
     *
     * @param context Context.
     * @param keyInfo Which key to read.
     * @return primary/secondary key as a byte array.
     */
    static byte[] readKey(Context context, KeyType keyInfo) {

        byte[] obtainedKey = null;

        // A null keyInfo makes the switch itself throw NullPointerException, and any KeyType other
        // than DAR or SDAR reaches the default branch and throws, so this method never returns
        // null by its own choice.
        switch (keyInfo) {

            case DAR:
                obtainedKey = readPrimaryKey(context);
                break;

            case SDAR:
                obtainedKey = readSecondaryKey(context);
                break;

            default:
                throw new VisaPaymentSDKException(SDKErrorType.UNKNOWN_ERROR);
        }

        return obtainedKey;
    }

    /**
     * Get the primary key for the app from the sandbox.
     *
     * @param context Context.
     * @return primary key as a byte array.
     */
    private static synchronized byte[] readPrimaryKey(Context context) {

        // The triple (421, encodedStrings[181], encodedStrings[48]) names the primary key file;
        // writePrimaryKey, deletePrimaryKey and two paths in resetSdkData use the same triple, so
        // changing it in one place alone would leave the others pointing at a different file.
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, decodeString(421, encodedStrings[181], encodedStrings[48]));

        return storeAndRetrieveKeys.readFileToBytes();
    }

    /**
     * Get the current secondary key for the app from the sandbox.
     *
     * @param context Context.
     * @return secondary key as a byte array.
     */
    private static synchronized byte[] readSecondaryKey(Context context) {

        // The triple (99, encodedStrings[7], encodedStrings[447]) names the secondary key file,
        // shared in the same way with writeSecondaryKey, deleteSecondaryKey and resetSdkData.
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, decodeString(99, encodedStrings[7], encodedStrings[447]));

        return storeAndRetrieveKeys.readFileToBytes();
    }

    /**
     * Store the primary key in the sandbox.
     *
     * @param context          Context.
     * @param primaryKeyBuffer The key bytes to store.
     */
    static synchronized void writePrimaryKey(Context context, byte[] primaryKeyBuffer) {
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, decodeString(421, encodedStrings[181], encodedStrings[48]));

        storeAndRetrieveKeys.writeToFile(primaryKeyBuffer);
    }

    /**
     * Store the secondary key in the sandbox.
     *
     * @param context            Context.
     * @param secondaryKeyBuffer The key bytes to store.
     */
    static synchronized void writeSecondaryKey(Context context, byte[] secondaryKeyBuffer) {
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, decodeString(99, encodedStrings[7], encodedStrings[447]));

        storeAndRetrieveKeys.writeToFile(secondaryKeyBuffer);
    }

    /**
     * Unlike the read and write methods, neither delete method is synchronized, so a deletion does
     * not wait for the class lock they hold.
     */
    static void deletePrimaryKey(Context context) {
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, decodeString(421, encodedStrings[181], encodedStrings[48]));

        storeAndRetrieveKeys.deleteFile();
    }

    static void deleteSecondaryKey(Context context) {
        StoreAndRetrieveKeys storeAndRetrieveKeys = new StoreAndRetrieveKeys(context, decodeString(99, encodedStrings[7], encodedStrings[447]));

        storeAndRetrieveKeys.deleteFile();
    }

    /**
     * Passing a null context means the rooted-state branch in handleError can only throw and never
     * reset; like handleError, this method always ends in an exception.
     */
    public static void reportError(String message) {
        handleError(null, message);
    }

    static void handleError(Context context, String message) {

        // A null message cannot be matched or parsed, so it is reported at once as a generic
        // crypto exception.
        if (message == null) {
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION, message);
        }

        // -1000 stays the code whenever the message carries no separator, and because it is
        // negative it can never fall in the version-mismatch range below.
        int errorCode = -1000;
        if (message.contains(decodeString(encodedStrings[93], encodedStrings[5], encodedStrings[0]))) {
            // split yields the pieces around the separator and index 1 is the text after its first
            // occurrence; for a message shaped like "prefix<separator>42" the code becomes 42.
            errorCode = Integer.valueOf(message.split(decodeString(encodedStrings[93], encodedStrings[5], encodedStrings[0]))[1]);
        }

        // The compared text and the preference key below are decoded with the same lastIndex and
        // start value but different offsets, so they can differ even though they look alike here.
        if (message.equalsIgnoreCase(decodeString(267, decodeKey & 0x77, 51))) {
            if (!UtilityFunctions.retrieveBooleanFromPreference(decodeString(encodedStrings[93], decodeKey & 0x77, 51))) {
                // Without a context nothing is reset and the flag stays unset, so a later report with
                // a context still resets; the exception is thrown either way.
                if (null != context) {
                    // The flag makes the reset run only once for the rooted state.
                    UtilityFunctions.saveBooleanInSharedPreference(decodeString(encodedStrings[93], decodeKey & 0x77, 51), true);
                    resetSdkData(context);
                }
            }
            throw new RootDetectException();
        } else if (message.equalsIgnoreCase(decodeString(349, -encodedStrings[94], 51))) {
            throw new CryptoException(SDKErrorType.INVALID_INPUT_FOR_SCRUB_AND_FREE, ReasonCode.SDK_EXCEPTION);
        }
        // error code within the range of version mismatch errors
        else if (errorCode > 0 && errorCode >= SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMin() && errorCode <= SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMax()) {
            // The code must be positive and lie between getMin() and getMax() of
            // INVALID_SDK_JAR_OR_SL_VERSION inclusive; a parsed 42 outside that range falls
            // through to the generic crypto exception instead.
            throw new InvalidVersionException(SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION,
                    new CbpError(errorCode, SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMessage(errorCode), ReasonCode.SDK_EXCEPTION, ""));
        } else {
            // The generic exception carries the parsed code, or -1000 when none was found, both in
            // the CbpError and as its own argument.
            throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION, new CbpError(errorCode, SDKErrorType.CRYPTO_EXCEPTION.getMessage(errorCode), ReasonCode.SDK_EXCEPTION, ""), errorCode);

        }

    }

    /**
     * The simple class name is the tag for every log line written during a reset.
     */
    private static final String className = ApduState.class.getSimpleName();

    /**
     * Deletes the SDK data.
     * <p>
     * This deletes:
     * 1. Stored files and key files
     * 2. The database
     * 3. Keys from the hardware keystore
     * 4. Shared preferences
     *
     * @param context Context
     */

    public static void resetSdkData(Context context) {

        // Get files to be deleted
        List<String> pathsToDelete = new ArrayList<>();

        // Every file path below is this app-private files directory joined directly to a decoded
        // suffix, so each suffix carries its own separator if one is needed.
        final String baseDirectoryPath = context.getFilesDir().getAbsolutePath();

        pathsToDelete.add(baseDirectoryPath + decodeString(310, encodedStrings[118], encodedStrings[13]));
        pathsToDelete.add(baseDirectoryPath + decodeString(96, encodedStrings[118], encodedStrings[13]));
        pathsToDelete.add(baseDirectoryPath + decodeString(-encodedStrings[129], encodedStrings[77], encodedStrings[13]));
        pathsToDelete.add(baseDirectoryPath + decodeString(244, encodedStrings[0], encodedStrings[13]));
        pathsToDelete.add(baseDirectoryPath + decodeString(encodedStrings[104], encodedStrings[104], encodedStrings[13]));
        pathsToDelete.add(baseDirectoryPath + decodeString(403, decodeKey & 0x7f, encodedStrings[13]));
        pathsToDelete.add(baseDirectoryPath + decodeString(218, decodeKey & 0x7d, encodedStrings[13]));
        pathsToDelete.add(baseDirectoryPath + decodeString(126, encodedStrings[263], encodedStrings[13]));
        // These entries join one of two decoded directory prefixes with the same primary and
        // secondary key-file names used by readKey and the write methods, so the key files are
        // included in the reset.
        pathsToDelete.add(baseDirectoryPath + decodeString(189, encodedStrings[5], encodedStrings[13]) + decodeString(99, encodedStrings[7], encodedStrings[447]));
        pathsToDelete.add(baseDirectoryPath + decodeString(189, encodedStrings[5], encodedStrings[13]) + decodeString(421, encodedStrings[181], encodedStrings[48]));
        // The extra suffix, decoded with the same triple on each of these four lines, marks a
        // companion file beside each key file.
        pathsToDelete.add(baseDirectoryPath + decodeString(189, encodedStrings[5], encodedStrings[13]) + decodeString(99, encodedStrings[7], encodedStrings[447]) + decodeString(encodedStrings[5], encodedStrings[7], encodedStrings[11]));
        pathsToDelete.add(baseDirectoryPath + decodeString(189, encodedStrings[5], encodedStrings[13]) + decodeString(421, encodedStrings[181], encodedStrings[48]) + decodeString(encodedStrings[5], encodedStrings[7], encodedStrings[11]));
        pathsToDelete.add(baseDirectoryPath + decodeString(533, encodedStrings[115], encodedStrings[13]) + decodeString(99, encodedStrings[7], encodedStrings[447]) + decodeString(encodedStrings[5], encodedStrings[7], encodedStrings[11]));
        pathsToDelete.add(baseDirectoryPath + decodeString(533, encodedStrings[115], encodedStrings[13]) + decodeString(421, encodedStrings[181], encodedStrings[48]) + decodeString(encodedStrings[5], encodedStrings[7], encodedStrings[11]));

        // Delete Databases

        try {
            // The database is removed before any file, so if this throws, the reset stops with
            // RESET_DATABASE and no file, keystore key or preference is touched.
            context.deleteDatabase(decodeString(278, encodedStrings[115], encodedStrings[225]));
        } catch (Exception e) {
            throw new InterruptedResetException(SDKErrorType.RESET_DATABASE, ReasonCode.RESET_ERROR);
        }

        // Delete files

        for (String path : pathsToDelete) {

            File fileToDelete = new File(path);

            // A path that does not exist is only logged, so a reset of a partly cleared install
            // still runs to the end.
            if (fileToDelete.exists()) {
                try {
                    // A false result from delete() is logged as an error but does not stop the
                    // loop; only an exception aborts the reset.
                    if (fileToDelete.delete()) {
                        SdkLogger.info(className, decodeString(292, encodedStrings[11], encodedStrings[5]) + path + decodeString(476, encodedStrings[65], encodedStrings[5]));
                    } else {
                        SdkLogger.error(className, decodeString(292, encodedStrings[11], encodedStrings[5]) + path + decodeString(372, decodeKey & 0x77, encodedStrings[5]));
                    }

                } catch (Exception e) {
                    SdkLogger.error(className, decodeString(565, 32, 51) + fileToDelete + decodeString(477, encodedStrings[24], encodedStrings[5]) + e.getLocalizedMessage());

                    // Throwing here skips the remaining paths, the keystore keys and the
                    // preferences, leaving the data partly cleared.
                    throw new InterruptedResetException(SDKErrorType.RESET_KEY, ReasonCode.RESET_ERROR,
                            decodeString(457, encodedStrings[20], encodedStrings[257] - 1) + fileToDelete
                                    + decodeString(424, encodedStrings[7], -encodedStrings[29]) + e.getLocalizedMessage());
                }

            } else {
                SdkLogger.info(className, decodeString(292, encodedStrings[11], encodedStrings[5])
                        + fileToDelete.getAbsolutePath() + decodeString(441, encodedStrings[78], encodedStrings[5]));
            }
        }

        //Delete keys
        try {
            KeyStoreCipher keyStoreManager = new KeyStoreCipher();

            // The two keystore aliases are removed only when the device reports a hardware key
            // store; otherwise this step does nothing.
            if (UtilityFunctions.isHardwareKeyStoreAvailable() == HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE.getValue()) {
                keyStoreManager.deleteKey(decodeString(328, encodedStrings[118], encodedStrings[222]));
                keyStoreManager.deleteKey(decodeString(496, encodedStrings[65], encodedStrings[222]));
            }
        } catch (Exception e) {
            // Any failure while creating the cipher or deleting either alias stops the reset
            // before the preferences are cleared.
            throw new InterruptedResetException(SDKErrorType.RESET_KEY, ReasonCode.RESET_ERROR,
                    decodeString(593, -encodedStrings[74], encodedStrings[257] - 1) + e.getLocalizedMessage());
        }

        //Delete from preferences
        List<String> prefsToClear = new ArrayList<>();

        // This first name is decoded with the same arguments as the rooted-state flag read and set
        // in handleError, so a reset also passes that flag's name to deleteSdkSharedPrefs.
        prefsToClear.add(decodeString(encodedStrings[93], decodeKey & 0x77, 51));
        prefsToClear.add(decodeString(522, encodedStrings[0], encodedStrings[35]));

        prefsToClear.add(decodeString(189, encodedStrings[120], encodedStrings[222]));
        prefsToClear.add(decodeString(419, encodedStrings[20], encodedStrings[222]));

        if (!prefsToClear.isEmpty()) {
            for (String prefName : prefsToClear) {
                try {
                    // The first failure stops the loop, so the names after it are left in place.
                    UtilityFunctions.deleteSdkSharedPrefs(prefName);
                } catch (Exception e) {
                    SdkLogger.error(className, decodeString(177, 51, 51) + prefName + decodeString(477, encodedStrings[24], encodedStrings[5]) + e.getLocalizedMessage());
                    throw new InterruptedResetException(SDKErrorType.RESET_KEY, ReasonCode.RESET_ERROR,
                            decodeString(457, encodedStrings[20], encodedStrings[257] - 1) + prefName
                                    + decodeString(424, encodedStrings[7], -encodedStrings[29]) + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Builds a string of lastIndex + 1 characters: the first is value + 32, and each next one adds
     * the next table byte to the one before; callers may pass table bytes or expressions on
     * decodeKey as arguments.
     */
    private static String decodeString(int offset, int lastIndex, int value) {
        value += 32;

        byte[] decoded = new byte[lastIndex + 1];
        // index is incremented before each read, so the first delta comes from 597 - offset;
        // offset 421, for example, reads deltas from index 176 onward.
        int index = 596 - offset;
        byte[] table = encodedStrings;
        int position = 0;

        // Each following character is the previous one plus the next delta from the table.
        while (true) {
            index++;
            // The running int is narrowed to a byte only when stored, so overflow past the byte
            // range wraps within each character rather than in the running total.
            decoded[position] = (byte) value;
            if (position == lastIndex) {
                break;
            }
            value += table[index];
            position++;
        }

        // The hibyte constructor with 0 maps each byte b to the character b & 0xFF, and intern()
        // returns the shared pooled instance for equal text.
        return new String(decoded, 0).intern();
    }

    /**
     * Shared delta table read by decodeString; its entries are also used directly as decodeString
     * arguments throughout the class.
     */
    private static final byte[] encodedStrings;

    /**
     * Not final, so the decodeKey expressions passed to decodeString depend on the value it holds
     * when each call runs.
     */
    private static int decodeKey;

    static {
        byte[] table = {
                26, 110, -42, 103, 45, 0, -3, 3, -82, 82,
                -13, 14, -14, 15, 0, -11, 5, -7, -71, 59,
                16, -6, 20, -6, 1, -5, 3, -13, -8, -61,
                -22, 22, -15, 7, -43, 73, 10, -83, 85, -7,
                -13, 1, 10, -7, -69, 84, -5, -79, 68, 1,
                7, -7, 15, -15, -69, 84, -12, -3, -69, 70,
                3, 3, -7, -43, 39, 19, 10, -18, -30, -1,
                14, 3, -15, 7, -28, 10, -43, 25, 17, -14,
                19, -22, 17, -13, -26, 26, 20, -38, 33, -5,
                3, -13, -36, 53, -21, 8, 3, -11, 1, 10,
                -7, -13, 10, -18, 30, -12, -15, 7, 20, -12,
                -15, -3, 17, 13, -30, 11, -3, -8, 18, -34,
                12, 72, -7, 18, -83, 66, 3, 0, 9, -78,
                68, 1, 7, -7, 15, -15, -1, -54, 0, 0,
                45, 0, -3, 3, -82, 82, -13, 14, -14, 15,
                0, -11, 5, -7, -71, 59, 68, 11, -10, 14,
                -5, -71, 77, -84, 69, 19, -15, 10, 1, -1,
                -69, 0, 0, -61, -22, 22, -3, 17, -13, 10,
                -18, 2, 1, -1, 19, -9, 9, -17, 13, -9,
                -3, 3, -4, -1, 39, 19, 10, -18, -30, -1,
                14, 3, -15, 7, -28, 58, 10, 0, 2, -16,
                13, -19, 20, -10, -2, 7, -15, 4, 2, 13,
                2, -70, 54, -3, 19, 67, 12, 6, -9, -8,
                10, -71, 77, -84, 71, -2, 15, -84, 68, 1,
                7, -7, 15, -15, -1, -54, 0, 0, 16, 15,
                3, -19, -66, 65, 13, -10, -68, 38, 44, -13,
                0, -69, 38, 27, 8, 3, -7, -1, -54, -13,
                10, -18, 30, -12, -15, 7, 20, -27, -3, 17,
                13, -30, 11, -3, -8, 18, -34, 39, 19, 10,
                -18, -30, -1, 14, 3, -15, 7, -28, 53, 15,
                -8, -61, 54, -3, 19, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 38, 35, 3, -7, -69, -1,
                14, -17, 2, 15, 2, -9, 3, -62, 54, -2,
                -15, 7, -43, 73, 10, -83, 73, 5, -78, 53,
                25, 7, -2, -18, 1, 10, -7, -69, 45, 34,
                -11, 1, -55, 39, 19, 10, -18, -30, -1, 14,
                3, -15, 7, -28, 58, 10, 0, 2, -16, 13,
                -19, 20, -10, -2, 7, -64, 54, -3, 19, 39,
                19, 10, -18, -30, -1, 14, 3, -15, 7, -28,
                53, 1, 17, -13, -6, 2, -6, 10, -5, -5,
                7, 3, 3, -7, -55, 54, -3, 19, -13, 10,
                -18, 2, 1, -1, 19, -9, 0, 2, -11, 1,
                -15, 7, -43, 73, 10, -83, 85, -7, -13, 1,
                10, -7, -69, 84, -5, -79, 68, 1, 7, -7,
                15, -15, -69, 84, -12, -3, -69, 83, -11, -7,
                17, -13, -1, -68, 80, 2, -13, 1, -1, 13,
                -13, 9, -11, 2, -69, 69, 9, 6, -2, 7,
                -63, 39, 19, 10, -18, -30, -1, 14, 3, -15,
                7, -28, 57, 7, 4, 1, -21, 10, -5, -5,
                7, 3, 3, -7, -55, 54, -3, 19, -15, -3,
                17, 39, 19, 10, -18, -30, -1, 14, 3, -15,
                7, -28, 53, 19, -12, -61, 54, -3, 19, 39,
                19, 10, -18, -30, -1, 14, 3, -15, 7, -28,
                58, 10, 0, 2, -16, 13, -19, 6, 9, -11,
                -53, 54, -3, 19, 2, -5, -11, 13, 13, -10,
                -2, -14, 13, 13, -30, 2, 0, 2, 14, 0,
                12, -26, 19, -15, 10, 1, -1, 39, 19, 10,
                -18, -30, -1, 14, 3, -15, 7, -28, 58, 10,
                0, 2, -16, 13, -19, 6, 9, -11, -4, 4,
                2, 13, 2, -70, 54, -3, 19, 54, -3, 19
        };

        // Static initialization completes before any static method of this class can run, so
        // decodeString never sees an unset table.
        encodedStrings = table;
        decodeKey = 159;
    }
}
