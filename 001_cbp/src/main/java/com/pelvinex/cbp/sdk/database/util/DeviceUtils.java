/*
 * Gathers small static helpers for logging SDK errors, reading Android system and secure settings,
 * building a session identifier, and comparing or converting byte arrays. Log text, setting names
 * and identifier separators are rebuilt at call time by a private decodeString that reads its own
 * byte table, unrelated to the similar table in the other files. The helpers share no mutable
 * state beyond that read-only table and the decodeKey field, which is used only as an argument
 * offset.
 */
package com.pelvinex.cbp.sdk.database.util;

import android.content.Context;
import android.provider.Settings;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.facade.error.CbpError;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

/**
 * Global utility class for the whole application
 */
public class DeviceUtils {

    /**
     * getName gives the fully qualified class name, and that is what appears as the log tag.
     */
    private static final String TAG = DeviceUtils.class.getName();

    public static final String SEPARATOR = "_";

    public static final String SDK_PREFIX = "VTS_SDK";

    public static void logInfo(String msg) {
        // The caller's message is wrapped between two decoded fragments to form a single log line.
        SdkLogger.logError(TAG, decodeString(encodedStrings[13], decodeKey >>> 2, -encodedStrings[58]) + msg + decodeString(encodedStrings[55] - 1, encodedStrings[25], -encodedStrings[116]));
    }

    public static void logError(CbpError cbpError) {
        if (null != cbpError) {
            // A non-null error is flattened into one line: its error code, message, reason code
            // and correlation id, separated by decoded labels.
            SdkLogger.logInfo(TAG, decodeString(encodedStrings[89], encodedStrings[25], encodedStrings[1]) + cbpError.getErrorCode() + decodeString(encodedStrings[66], encodedStrings[50], encodedStrings[40]) + cbpError.getErrorMessage() + decodeString(encodedStrings[89], encodedStrings[50], -encodedStrings[22]) + cbpError.getReasonCode() + decodeString(encodedStrings[65], encodedStrings[50], encodedStrings[25]) + cbpError.getCorrelationId() + decodeString(encodedStrings[21], encodedStrings[25], encodedStrings[25] | 0x4c));
        } else {
            // A null error produces a warning with fixed decoded text instead of the field dump.
            SdkLogger.logWarning(TAG, decodeString(encodedStrings[25], encodedStrings[25] | 0x21, (encodedStrings[25] | 0x21) | 0x46));
        }
    }

    public static boolean isSystemSettingEnabled(Context context) {
        // If the setting is absent, getInt returns the default 0, so the result is false. Any
        // non-zero value counts as enabled.
        return Settings.System.getInt(context.getContentResolver(), decodeString(encodedStrings[7], encodedStrings[49] - 1, encodedStrings[49] - 1 - 4), 0) != 0;
    }

    public static String buildSessionId(final Context context) {
        // Settings.Secure.getString returns null for a missing setting, and string concatenation
        // then inserts the text "null".
        String settingValue = Settings.Secure.getString(context.getContentResolver(), decodeString(encodedStrings[36], encodedStrings[49] - 1, 129));
        // The identifier is a random UUID, a decoded separator, the setting value, the same
        // separator again, and a decoded suffix. The UUID is what makes each result differ.
        return UUID.randomUUID().toString() + decodeString(encodedStrings[18], encodedStrings[18] | 0x25, -encodedStrings[116]) + settingValue + decodeString(encodedStrings[18], encodedStrings[18] | 0x25, -encodedStrings[116]) + decodeString(20, 54, encodedStrings[121]);
    }

    /**
     * Check is list is not empty
     * @param list the list
     * @return true/false
     */
    public static boolean isNotEmpty(final List list){
        return (list != null && ! list.isEmpty() && list.size() > 0);
    }

    /**
     * This compares size bytes of source starting at ysStart with xs starting at xsStart. A null
     * source always matches, and a non-null source against a null xs never does. A size of zero or
     * less returns true. Indexes are not bounds-checked, so a range past either end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean regionMatches(byte[] source, int ysStart, byte[] xs, int xsStart, int size) {
        if (source == null) {
            return true;
        }
        if (xs == null) {
            return false;
        }

        for (int i = ysStart; i < ysStart + size; i++) {
            if (xs[xsStart++] != source[i]) return false;
        }
        return true;
    }

    public static int bytesToInt(byte[] bytes) {
        // The bytes are read as big-endian two's complement, and intValue keeps the low 32 bits.
        // For example, {1, 0} gives 256 and {-1} gives -1. An empty array makes BigInteger throw
        // NumberFormatException.
        return new BigInteger(bytes).intValue();
    }

    public static byte[] intToBytes(int val) {
        // This produces the shortest two's-complement form, including a sign byte when one is
        // needed. So 256 gives {1, 0} and 128 gives {0, -128}, and the output round-trips through
        // bytesToInt.
        return BigInteger.valueOf(val).toByteArray();
    }

    private static final byte[] encodedStrings = {32, 87, -113, 120, -13, 1, 64, 11, 2, -1, -14, 6, -12, 18, -12, 5, -2, -38, 26, -67, -3, 25, -27, 29, 6, 0, 2, -10, 4, -8, -72, -13, 1, 79, -14, -5, 17, -5, -2, -44, 43, -12, 0, -68, -3, 25, -27, -13, 1, 66, 12, -1, -4, 2, -38, 23, 13, -1, -19, 5, -3, -68, -3, 25, -27, 7, 8, -3, -5, -12, 12, -10, -7, 13, 1, -12, 0, -7, 15, -2, 92, -3, -2, 11, -13, -16, 6, 66, -3, 10, -1, 90, -92, 1, 66, 12, -1, -4, 2, -48, 43, -12, 0, -68, -3, 25, -27, -34, 34, 30, 13, -44, 44, -1, -4, 2, -83, 86, -23, 17, -84, 77, 0, 4, -85, 79, 1, -4, 6, -14, -6, 0, -2, 12, -11, 13, -4, -7, -6, -6, 9, -6};
    private static int decodeKey = 166;

    // Rebuilds an obfuscated string from the running differences stored in encodedStrings
    private static String decodeString(int startIndexKey, int startIndexCipher, int length) {
        byte[] source = encodedStrings;
        // The output length is 27 minus startIndexKey. The first byte is startIndexCipher + 32,
        // and reading starts at index length + 5 because position is incremented before each read.
        byte[] result = new byte[27 - startIndexKey];
        int lastIndex = result.length - 1;
        int value = startIndexCipher + 32;
        int position = length + 4;
        int index = 0;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = position;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[index] = (byte) value;
                if (index == lastIndex) {
                    return new String(result, 0).intern();
                }
                index++;
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            position++;
            // Each following character is the previous one plus the next table entry, plus 1.
            value = previous + delta + 1;
            emit = true;
        }
    }
}
