/*
 * Provides static helpers for the SDK's storage layer: null checks, cursor handling, timestamps,
 * iterated hashing, list joining and splitting, random values and hex parsing. Literal strings
 * such as the hash algorithm name, date pattern, time zone, separators and messages are not
 * written in the source; decodeString rebuilds each one at run time from a run of ENCODED_STRINGS.
 * The static initializer creates one date formatter and one SecureRandom, which the date and
 * random helpers share.
 */
package com.pelvinex.cbp.sdk.storage.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.storage.Database;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    private static final long MILLIS_PER_SECOND = 1000L;

    private static final String ENCRYPT_ERROR_MESSAGE = "An error has occured " +
            "while encrypting the given password. Due to the following reason: ";

    private static SimpleDateFormat dateFormat;

    private static SecureRandom random;

    /**
     * Holds step values rather than text. decodeString reads a run of entries from a start
     * position and turns each entry into the next character of a string.
     */
    private static final byte[] ENCODED_STRINGS = {7, 112, 29, -123, -49, 4, 0, 5, -2, 83, -72, -9, 84, -77, -6, 10,
            1, 77, -78, -2, 83, -68, -7, -2, -3, -4, 12, 8, 17, -30, -1, 5, 8, -22, 74, -1, -47, -22, 74, -44, 79, -68,
            -12, 1, 4, -2, 83, -71, 8, -17, 84, -78, 13, 1, -17, 4, 14, 2, 69, -86, 16, 0, -2, 8, 70, -68, -8, 12, -14,
            -6, 10, -3, 12, -4, 8, 72, -83, 13, 4, 70, -70, -1, -12, 18, -8, 79, -79, 16, -17, 1, -3, 9, -2, 15, 55,
            15, -35, -48, 17, 70, -83, 6, 80, -83, 13, 4, 70, -69, -8, 4, 1, -2, -7, 15, -4, 8, 72, -81, 14, 5, -17, 5,
            2, 53, 27, 2, 18, 1, 1, 1, 77, -31, 1, 33, -54, 1, 69, -39, 1, 15, -50, 1, 52, -56, 1, -10, -10, -8, 17,
            70, -66, 3, -12, 79, -77, 0, -4, 85, -65, -2, 70, -77, -6, 10, 1, 12, 8, 21, -7, 5, 0};

    private static int decodeSeed = 0xc1;

    public static void checkNotNull(Object object) {
        if (object == null) {
            // The exception message is rebuilt by decodeString and is not a literal.
            throw new NullPointerException(decodeString(42, 141, ENCODED_STRINGS[167] - 1));
        }
    }

    public static void closeCursor(Cursor cursor) {
        // Null cursors and cursors that are already closed are skipped, so calling this twice on
        // the same cursor is harmless.
        if (null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static boolean moveToFirstRow(Cursor cursor) {

        // A null cursor and an empty cursor both return false and log a debug message. The result
        // of moveToFirst is not checked.
        if (cursor != null && cursor.getCount() > 0) {
            // Return to the first row
            cursor.moveToFirst();

            return true;
        }
        SdkLogger.debug(TAG, decodeString(23, ENCODED_STRINGS[6], -ENCODED_STRINGS[33]));
        return false;
    }

    public static String currentDateString() {
        // Formats with the shared formatter, which the static initializer has already given its
        // pattern and time zone.
        return dateFormat.format(new Date());
    }

    public static String hashBase64(String str) {

        // Hash loop iterations
        final int COUNT = 100;
        MessageDigest crypt = null;
        byte[] hashData = null;

        try {

            // The algorithm name is rebuilt by decodeString. A null str makes getBytes below
            // throw.
            crypt = MessageDigest.getInstance(decodeString(-ENCODED_STRINGS[137], 161, ENCODED_STRINGS[101]));

            //Make sure that crypt is reset at start
            crypt.reset();

            // One digest plus the COUNT loop gives 101 digests in total. Each one is hashed from
            // the bytes of the previous digest.
            hashData = crypt.digest(str.getBytes(StandardCharsets.UTF_8));

            //Re-hash the digest COUNT more times
            for (int loop = 0; loop < COUNT; loop++) {
                crypt.reset();
                hashData = crypt.digest(hashData);
            }
        } catch (NoSuchAlgorithmException e) {
            SdkLogger.error(TAG, e.getMessage());
        }

        // Flag 0 is Base64.DEFAULT, which wraps the output into lines.
        return Base64.encodeToString(hashData, 0);
    }

    private static String generateRandomToken() throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstance(
                decodeString(-ENCODED_STRINGS[137], -ENCODED_STRINGS[33], ENCODED_STRINGS[0]));
        byte[] nonceBytes = new byte[16];
        random.nextBytes(nonceBytes);
        return nonceBytes.toString();
    }

    public static String join(List<String> list) {
        if (null == list) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        // The separator starts empty so that nothing comes before the first element. An empty list
        // gives "". A null element is appended as the text "null".
        String separator = "";
        for (String string : list) {
            joined.append(separator);
            joined.append(string);
            separator = decodeString(ENCODED_STRINGS[6], ENCODED_STRINGS[6] | 0xa1, ENCODED_STRINGS[6]);
        }
        return joined.toString();
    }

    public static List<String> split(String string) {
        if (null == string) {
            return null;
        }
        String delimiter = decodeString(-ENCODED_STRINGS[97], ENCODED_STRINGS[2], ENCODED_STRINGS[101]);
        // String.split treats the delimiter as a regular expression and drops trailing empty
        // strings. Arrays.asList returns a fixed-size list, so callers cannot add or remove
        // elements.
        return Arrays.asList(string.split(delimiter));
    }

    /**
     * @param context
     */
    public static void initialize(Context context) {
        // The Database instance is opened and then not kept.
        new Database(context).open();
    }

    /**
     * Return seconds since January 1, 1970.
     *
     * @return the time in seconds using System.currentTimeMillis()
     */
    public static long currentTimeSeconds() {
        // Integer division truncates: 1999 ms gives 1 second.
        return System.currentTimeMillis() / MILLIS_PER_SECOND;
    }

    public static long randomLong() {
        return random.nextLong();
    }

    public static int randomInt() {
        return random.nextInt();
    }

    public static String randomString() {
        // The result is uniform in [0, 2^130). At 5 bits per base-32 digit it has at most 26
        // digits, and fewer when the high bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    /**
     *
     * @param array
     * @return random bytes of the same length, or null for a null or empty array
     */
    public static byte[] randomBytes(byte[] array) {
        byte[] newArray = null;
        if (array != null && array.length > 0) {
            newArray = new byte[array.length];
            random.nextBytes(newArray);
        }
        return newArray;
    }

    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex digits makes one byte, so "0aFf" gives 0x0A and then 15<<4|15 =
            // 0xFF. A string of odd length makes charAt(i + 1) throw on the last pair.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    | Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    static {
        // Runs after ENCODED_STRINGS is set, because static initializers run in textual order, so
        // decodeString sees the filled table.
        dateFormat = new SimpleDateFormat(
                decodeString(ENCODED_STRINGS[17], -ENCODED_STRINGS[3], ENCODED_STRINGS[83]));
        random = new SecureRandom();
        dateFormat.setTimeZone(TimeZone.getTimeZone(decodeString(41, 121, ENCODED_STRINGS[57])));
    }

    private static String decodeString(int offset, int padding, int key1) {

        int index = 0;
        // key1 sets the output length, so key1 = 2 gives 3 characters. offset sets the first
        // character's value, and padding sets where reading starts in the table.
        int length = 0x01 + key1;
        int value = 0x2c + offset;
        int position = 0x04 + padding;

        byte[] chars = ENCODED_STRINGS;
        byte[] decoded = new byte[length];

        if (chars == null) {
            value = value - position + 1;
            position++;
        }

        // Each next byte is the previous one minus the table entry plus one
        for (;;) {
            decoded[index] = (byte) value;

            if (++index == length) {
                // The constructor with high byte 0 maps each byte to a char in the range 0 to 255.
                // intern returns the canonical shared instance of the string.
                return new String(decoded, 0).intern();
            }

            value = value - chars[position] + 1;
            position++;
        }
    }
}
