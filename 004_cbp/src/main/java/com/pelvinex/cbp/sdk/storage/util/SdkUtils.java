/*
 * Helpers for logging with decoded message text, reading two device settings, building a device
 * identifier, checking lists and byte ranges, and converting between int and bytes through
 * BigInteger. Apart from SEPARATOR and LOG_TAG, every piece of literal text comes from decode.
 * decode rebuilds each string from a starting character plus a run of differences in the byte
 * table.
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

    public static final String SEPARATOR      = "_";
    public static final String LOG_TAG        = "VTS_SDK";

    private static final String className = SdkUtils.class.getName();

    private static final byte[] ENCODED_STRINGS = {32, 87, -113, 120, 13, -1, -64, -11, -2, 1, 14, -6, 12, -18, 12, -5, 2, 38, -26,
            67, 3, -25, 27, -29, -6, 0, -2, 10, -4, 8, 72, 13, -1, -79, 14, 5, -17, 5, 2, 44, -43, 12, 0, 68, 3, -25,
            27, 13, -1, -66, -12, 1, 4, -2, 38, -23, -13, 1, 19, -5, 3, 68, 3, -25, 27, -7, -8, 3, 5, 12, -12, 10, 7,
            -13, -1, 12, 0, 7, -15, 2, -92, 3, 2, -11, 13, 16, -6, -66, 3, -10, 1, -90, 92, -1, -66, -12, 1, 4, -2, 48,
            -43, 12, 0, 68, 3, -25, 27, 34, -34, -30, -13, 44, -44, 1, 4, -2, 83, -86, 23, -17, 84, -77, 0, -4, 85, -79,
            -1, 4, -6, 14, 6, 0, 2, -12, 11, -13, 4, 7, 6, 6, -9, 6};

    public static void logDebug(String message) {
        // The message is wrapped between two decoded strings before it reaches SdkLogger.debug.
        SdkLogger.debug(className, decode(ENCODED_STRINGS[118] + 1, -ENCODED_STRINGS[13], ENCODED_STRINGS[58]) + message
                + decode(65, ENCODED_STRINGS[118] - 1, ENCODED_STRINGS[116]));
    }

    public static void logError(CbpError error) {
        if (error != null) {
            // Appends the code, message, reason code and correlation id, each after its own
            // decoded label. A null field appears as the text null through string concatenation.
            SdkLogger.error(className,
                    decode(65, ENCODED_STRINGS[27], ENCODED_STRINGS[1]) + error.getErrorCode()
                    + decode(53, ENCODED_STRINGS[29], -ENCODED_STRINGS[40]) + error.getErrorMessage()
                    + decode(53, ENCODED_STRINGS[27], ENCODED_STRINGS[22]) + error.getReasonCode()
                    + decode(53, ENCODED_STRINGS[72], ENCODED_STRINGS[25]) + error.getCorrelationId()
                    + decode(65, -ENCODED_STRINGS[21], 76));
        } else {
            // A null error is logged as a warning instead of causing an exception.
            SdkLogger.warn(className, decode(ENCODED_STRINGS[0], ENCODED_STRINGS[25], ENCODED_STRINGS[25] | 0x67));
        }
    }

    public static boolean isSystemSettingEnabled(Context context) {
        // Reads a System setting whose name is decoded. A missing setting falls back to 0, so the
        // method then returns false.
        int result = Settings.System.getInt(context.getContentResolver(),
                decode(ENCODED_STRINGS[25], ENCODED_STRINGS[134], 61), 0);
        return result != 0;
    }

    public static String generateDeviceId(Context context) {
        final String secureSetting = Settings.Secure.getString(context.getContentResolver(),
                decode(ENCODED_STRINGS[25], -ENCODED_STRINGS[36], 129));
        // Joins a fresh random UUID, the secure setting value and a decoded trailer, with the same
        // decoded separator between them. The UUID makes every call return a different value, and
        // a missing setting appears as null.
        return UUID.randomUUID().toString() + decode(ENCODED_STRINGS[16], -ENCODED_STRINGS[18], ENCODED_STRINGS[116])
                + secureSetting + decode(ENCODED_STRINGS[16], -ENCODED_STRINGS[18], ENCODED_STRINGS[116])
                + decode(ENCODED_STRINGS[134], ENCODED_STRINGS[58] + 1, -ENCODED_STRINGS[121]);
    }

    public static boolean isNotEmpty(List list) {
        if (list != null && !list.isEmpty() && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares length bytes of sourceBytes from start against targetBytes from toffset. A null
     * source counts as a match, and a null target with a non-null source as a mismatch. A length
     * of 0 or less returns true, and indices past either array's end throw
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean regionMatches(byte[] sourceBytes, int start, byte[] targetBytes, int toffset, int length) {
        if (sourceBytes == null) {
            return true;
        } else if (targetBytes == null) {
            return false;
        }

        for (int i = start; i < (start + length); i++){
            if(targetBytes[toffset++] != sourceBytes[i]){
                return false;
            }
        }
        return true;
    }

    public static int bytesToInt(byte[] bytes){
        // Reads the bytes as a big-endian two's-complement number and keeps its low 32 bits, so
        // {0x01, 0x00} gives 256. An empty array throws NumberFormatException.
        return new BigInteger(bytes).intValue();
    }

    public static byte[] intToBytes(int id){
        // Produces the shortest big-endian two's-complement form, so the length varies: 127 gives
        // {0x7f}, while 128 gives {0x00, 0x80}.
        return BigInteger.valueOf(id).toByteArray();
    }

    /**
     * Rebuilds a string from the encoded table.
     */
    private static String decode(int seed, int size, int offset) {
        byte[] data = ENCODED_STRINGS;
        int index = offset + 4;
        // First character is 97 minus seed. Each later one is the previous one minus the table
        // entry plus 1, reading forward from offset + 4.
        int value = 97 - seed;
        // Output length is 27 - size, so size 14 gives 13 characters. size must stay below 27,
        // since one byte is written before the end check.
        byte[] chars = new byte[27 - size];
        int last = chars.length - 1;
        for (int pos = 0; ; pos++) {
            chars[pos] = (byte) value;
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            value = value - data[index] + 1;
            index++;
        }
    }

}
