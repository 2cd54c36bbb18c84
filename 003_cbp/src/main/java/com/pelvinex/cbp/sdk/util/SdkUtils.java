/*
 * Static helpers for the SDK: log wrappers that frame a message or the fields of an error with
 * fixed texts, a read of a system setting, device id generation, list and byte-range checks, and
 * conversions between int and bytes through BigInteger. The fixed texts and setting names are not
 * literals; decodeString rebuilds them from ENCODED_BYTES at run time.
 */
package com.pelvinex.cbp.sdk.util;

import android.content.Context;
import android.provider.Settings;

import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.facade.error.CbpError;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

/**
 * Utility class for SDK use only.
 */
public class SdkUtils {

    /**
     * getName gives the fully qualified class name as the log tag.
     */
    private static final String TAG = SdkUtils.class.getName();

    public static final String SEPARATOR = "_";
    public static final String APP_NAME = "VTS_SDK";

    /**
     * Logs INFO level log.
     *
     * @param msg Info message.
     */
    public static void logInfo(String msg) {
        byte seed = ENCODED_BYTES[19];
        // The message sits between two decoded texts, and a null msg is logged as the word null
        // instead of failing.
        Log.info(TAG, decodeString(seed, seed | 24, ENCODED_BYTES[9]) + msg + decodeString(130, 65, ENCODED_BYTES[89]));
    }

    /**
     * Logs ERROR level log.
     *
     * @param error CBPError object.
     */
    public static void logError(CbpError error) {
        if (error != null) {
            // Joins the error code, message, reason code and correlation id with decoded labels
            // between them, and any null field prints as null.
            Log.error(TAG, decodeString(ENCODED_BYTES[74] + 1, ENCODED_BYTES[4] - 1, -ENCODED_BYTES[53]) + error.getErrorCode() + decodeString(ENCODED_BYTES[25], decodeSeed, ENCODED_BYTES[124]) + error.getErrorMessage() + decodeString(111, decodeSeed, -ENCODED_BYTES[53]) + error.getReasonCode() + decodeString(-ENCODED_BYTES[66], decodeSeed, -ENCODED_BYTES[66]) + error.getCorrelationId() + decodeString(95, 65, ENCODED_BYTES[17]));
        } else {
            // A null error is not treated as a failure; it only produces a warning line.
            int seed = -ENCODED_BYTES[2];
            Log.warn(TAG, decodeString(seed, seed & 224, ENCODED_BYTES[129]));
        }
    }

    /**
     * Checks whether a system setting is set to a non-zero value.
     *
     * @param context Application context.
     * @return true if the setting is non-zero, false otherwise.
     */
    public static boolean isDeveloperModeEnabled(Context context) {
        // An absent setting reads as the default 0 and therefore counts as disabled.
        if (Settings.System.getInt(context.getContentResolver(), decodeString(126, ENCODED_BYTES[19], ENCODED_BYTES[21]), 0) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Generates a unique ID for the device.
     *
     * @param context Application context.
     * @return Unique ID.
     */
    public static String generateDeviceId(Context context) {
        // The random UUID makes each call return a different id, so a caller must store the first
        // result to keep it stable. If the secure setting is absent, null appears in its place.
        String androidId = Settings.Secure.getString(context.getContentResolver(), decodeString(94, ENCODED_BYTES[19], ENCODED_BYTES[47]));
        return UUID.randomUUID().toString() + decodeString(ENCODED_BYTES[25], ENCODED_BYTES[61], ENCODED_BYTES[19]) + androidId + decodeString(ENCODED_BYTES[25], ENCODED_BYTES[61], ENCODED_BYTES[19]) + decodeString(-ENCODED_BYTES[90], ENCODED_BYTES[51], ENCODED_BYTES[54]);
    }

    /**
     * Checks if any list is null or empty.
     *
     * @param list List object that needs to be checked.
     * @return false if either list is null or empty, true otherwise.
     */
	public static boolean isNotEmpty(List list) {
        // Returns true only for a non-null list with at least one element; the raw List type
        // accepts any element type.
        if (list != null 
		       && !list.isEmpty() 
			   && list.size() > 0) {
            return true;
        }

        return false;
    }

    public static void init() {
    }

    public static void release() {
    }

    /**
     * A null data array counts as a match and a null regionBytes as a mismatch, checked in that
     * order, so two nulls give true. A length of 0 or less gives true, and a range past either
     * array's end throws ArrayIndexOutOfBoundsException. Example: data {1,2,3}, start 1,
     * regionBytes {9,2,3}, offset 1, length 2 compares 2 with 2 and 3 with 3, and returns true.
     */
    public static boolean regionMatches(byte[] data, int start, byte[] regionBytes, int offset, int length) {
        if(data == null) {
            return true;
        }
        if(regionBytes == null) {
            return false;
        }
		
        for(int i = start;i < start + length;i++) {
            if(regionBytes[offset++] != data[i]) {
                return false;
            }
        }

        return true;
    }
	
    public static int bytesToInt(final byte[] b) {
        // Reads the bytes as a big-endian two's-complement number and keeps its low 32 bits: {1,
        // 0} gives 256 and {-1} gives -1. An empty array makes BigInteger throw
        // NumberFormatException.
        return new BigInteger(b).intValue();
	}

    public static byte[] intToBytes(final int value) {
        // Emits the shortest two's-complement form, so 255 gives {0, -1} and 0 gives {0};
        // bytesToInt turns these back into the same int.
        return BigInteger.valueOf(value).toByteArray();		
    }

    private static final byte[] ENCODED_BYTES = {
        12, 5, -61,
        -27, 66, -3,
        10, -1, 7, 8,
        -3, -5, -12,
        12, -10, -7,
        13, 1, -12, 0,
        -7, 15, -2,
        -13, 1, 79,
        -14, -5, 17,
        -5, -2, -44,
        43, -12, 0,
        -68, -3, 25,
        -27, 92, 12,
        -11, 13, -4, -7,
        -6, -6, 9,
        -6, -3, -2,
        11, -13, -16,
        6, -13,
        1, 66, 12,
        -1, -4, 2,
        -38, 23, 13,
        -1, -19,
        5, -3, -68,
        -3, 25,
        -27, -34,
        34, 30, 13,
        -44, 44,
        -1, -4, 2,
        -83, 86,
        -23, 17, -84,
        77, 0, 4,
        -85, 79, 1,
        -4, 6, -14,
        -6, 0,
        -2, 90, -92,
        1, 66, 12,
        -1, -4, 2,
        -48, 43, -12,
        0, -68, -3,
        25, -27, -13,
        1, 64, 11, 2,
        -1, -14, 6,
        -12, 18, -12,
        5, -2, -38,
        26, -67, -3,
        25, -27, 29,
        6, 0, 2, -10,
        4, -8, -72
    };

    private static int decodeSeed = 53;

    /**
     * Builds lastIndex + 1 bytes. The first is 97 - charSeed, and each next one is the previous
     * plus source[index] plus 1, where index starts at 134 - indexSeed and is incremented after
     * each read. The result is interned.
     */
    private static String decodeString (final int indexSeed, final int charSeed, final int lastIndex) {
        int index = 134 - indexSeed;
        int value = 97 - charSeed;
        int length = lastIndex + 1;
        int position = -1;
        byte[] source = ENCODED_BYTES;
        byte[] byteArray = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean write;
        if (source == null) {
            previous = value;
            delta = lastIndex;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                position++;
                byteArray[position] = (byte) value;
                if (position == lastIndex) {
                    return new String(byteArray, 0).intern();
                }
                previous = value;
                delta = source[index];
                write = false;
                continue;
            }
            index++;
            value = previous + delta + 1;
            write = true;
        }
    }
}
