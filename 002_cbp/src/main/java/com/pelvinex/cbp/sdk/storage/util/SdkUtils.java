/*
 * Provides static helpers for logging messages and errors, reading device settings, building an
 * identifier, comparing byte ranges and converting between ints and bytes. Every fixed text they
 * log or look up is rebuilt by a private decoder from a byte table, with arguments taken from
 * table entries or from decodeSeed.
 */
package com.pelvinex.cbp.sdk.storage.util;

import android.content.Context;
import android.provider.Settings;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.facade.error.CbpError;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

public class SdkUtils {

    private static final String CLASS_NAME = SdkUtils.class.getName();

    /**
     * A one-character string built from the char code 0x5f.
     */
    public static final String SEPARATOR = (char) 0x5f + "";

    public static final String LOG_TAG = "VTS_SDK";

    public static void log(String message) {
        // Wraps the message between two decoded texts and logs it at debug level under the fully
        // qualified class name.
        SdkLogger.debug(CLASS_NAME, decodeString(ENCODED_STRINGS[124], ENCODED_STRINGS[19], ENCODED_STRINGS[19] | 0x18)
                + message + decodeString(decodeSeed - 3, 130, 65));
    }

    public static void logError(CbpError e) {
        if (e != null) {
            // Joins the error code, message, reason code and correlation id into one error line,
            // each preceded by a decoded label; a null error logs a warning instead.
            SdkLogger.error(CLASS_NAME, decodeString(ENCODED_STRINGS[6], ENCODED_STRINGS[74] + 1, ENCODED_STRINGS[4] - 1)
                    + e.getErrorCode() + decodeString(ENCODED_STRINGS[9], ENCODED_STRINGS[25], 53)
                    + e.getErrorMessage() + decodeString(ENCODED_STRINGS[6], ENCODED_STRINGS[6] | 0x65, 53)
                    + e.getReasonCode() + decodeString(ENCODED_STRINGS[8], -ENCODED_STRINGS[66], 53)
                    + e.getCorrelationId()
                    + decodeString(decodeSeed, decodeSeed | 0x46, (decodeSeed | 0x46) & 0x1e1));
        } else {
            SdkLogger.warn(CLASS_NAME, decodeString(ENCODED_STRINGS[19], ENCODED_STRINGS[19] | 0x3d,
                    (ENCODED_STRINGS[19] | 0x3d) & 0xe0));
        }
    }

    /**
     * Reads an integer system setting and reports whether it is non-zero.
     *
     * @param context
     * @return true if the setting is non-zero
     */
    public static boolean isSystemSettingEnabled(Context context) {
        boolean isOn = false;
        // Uses 0 when the setting is missing, so an absent setting reads as disabled; any non-zero
        // value, negative ones included, enables it.
        int settingValue = Settings.System.getInt(context.getContentResolver(),
                decodeString(ENCODED_STRINGS[51], 126, ENCODED_STRINGS[19]), 0);
        if (settingValue != 0) {
            isOn = true;
        }
        return isOn;
    }

    /**
     * Builds an identifier from a random UUID and a secure setting value.
     */
    public static String createUniqueId(Context context) {
        String secureValue = Settings.Secure.getString(context.getContentResolver(),
                decodeString(ENCODED_STRINGS[28], 94, ENCODED_STRINGS[19]));
        StringBuilder builder = new StringBuilder();
        // A fresh random UUID comes first, followed by a separator, the secure setting value, the
        // same separator and a decoded tail; a null from Settings.Secure.getString is appended as
        // the text null.
        builder.append(UUID.randomUUID().toString())
                .append(decodeString(ENCODED_STRINGS[129], ENCODED_STRINGS[25], ENCODED_STRINGS[61]))
                .append(secureValue)
                .append(decodeString(ENCODED_STRINGS[129], ENCODED_STRINGS[25], ENCODED_STRINGS[61]))
                .append(decodeString(decodeSeed - 5, -ENCODED_STRINGS[90], ENCODED_STRINGS[51]));
        return builder.toString();
    }

    /**
     *
     * @param list
     * @return true if the list is not null and has elements in it; false otherwise
     */
    public static boolean isNotEmpty(List list) {
        return (list != null && !list.isEmpty() && list.size() > 0) ? true : false;
    }

    public static void init() {

    }

    public static void release() {

    }

    public static boolean regionMatches(byte[] fromLong, int fromOffset, byte[] newLong,
            int toOffset, int length) {

        // A null source counts as a match before any length is checked; a null target with a
        // non-null source counts as a mismatch.
        if (fromLong == null) {
            return true;
        }

        if (newLong == null) {
            return false;
        }

        // Compares length bytes pairwise: {1, 2, 3} from index 1 against {2, 3} from index 0 with
        // length 2 gives true; a range past either array's end throws
        // ArrayIndexOutOfBoundsException.
        for (int i = fromOffset; i < (fromOffset + length); i++) {
            if (newLong[toOffset++] != fromLong[i]) {
                return false;
            }
        }
        return true;
    }

    public static int bytesToInt(byte[] bytes) {
        // Reads the bytes as a big-endian two's-complement number and keeps its low 32 bits; an
        // empty array makes BigInteger throw NumberFormatException.
        return new BigInteger(bytes).intValue();
    }

    public static byte[] intToBytes(int longNum) {
        // Produces the shortest two's-complement form, so 1 gives {1} and 255 gives {0, (byte)
        // 0xFF}, which bytesToInt reads back as the same int.
        return BigInteger.valueOf(longNum).toByteArray();
    }

    private static final byte[] ENCODED_STRINGS = {41, -121, -124, 83, 66, -3, 10, -1, 7, 8, -3, -5, -12, 12, -10, -7,
            13, 1, -12, 0, -7, 15, -2, -13, 1, 79, -14, -5, 17, -5, -2, -44, 43, -12, 0, -68, -3, 25, -27, 92, 12, -11,
            13, -4, -7, -6, -6, 9, -6, -3, -2, 11, -13, -16, 6, -13, 1, 66, 12, -1, -4, 2, -38, 23, 13, -1, -19, 5, -3,
            -68, -3, 25, -27, -34, 34, 30, 13, -44, 44, -1, -4, 2, -83, 86, -23, 17, -84, 77, 0, 4, -85, 79, 1, -4, 6,
            -14, -6, 0, -2, 90, -92, 1, 66, 12, -1, -4, 2, -48, 43, -12, 0, -68, -3, 25, -27, -13, 1, 64, 11, 2, -1,
            -14, 6, -12, 18, -12, 5, -2, -38, 26, -67, -3, 25, -27, 29, 6, 0, 2, -10, 4, -8, -72};

    private static int decodeSeed = 0x19;

    /**
     * Emits 0x1b minus offset bytes from a start value of 0x61 minus key1; the table index starts
     * at 0x85 minus padding and is advanced before each read, so the first entry used is one past
     * it.
     */
    private static String decodeString(int offset, int padding, int key1) {

        int j = 0x85 - padding;
        int k = 0x61 - key1;
        int l = 0x1b - offset;

        byte[] chars = ENCODED_STRINGS;
        byte[] decoded = new byte[l];

        l -= 1;

        if (chars == null) {
            k = k + j + 1;
        }

        // Each next byte is the previous one plus the table entry plus one
        for (int i = 0;; i++) {
            decoded[i] = (byte) k;
            j++;

            if (i == l) {
                return new String(decoded, 0).intern();
            }

            k = k + chars[j] + 1;
        }
    }

}
