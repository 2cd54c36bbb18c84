/*
 * Collects static SDK helpers for cursors, null checks, timestamps, hashing, random values, hex
 * parsing, string joining and splitting, and card-expiry end-of-month times. A static initialiser
 * builds one shared date formatter and one SecureRandom, and later calls reuse both. Patterns,
 * algorithm names, separators and messages are rebuilt at call time by a private decodeString from
 * this file's own byte table.
 */
package com.pelvinex.cbp.sdk.database.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.database.DatabaseHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local SDK Utils
 */
public class SdkUtils {

    /**
     * getSimpleName gives only the bare class name as the log tag.
     */
    private static final String TAG = SdkUtils.class.getSimpleName();

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final String ENCRYPTION_ERROR_PREFIX = "An error has occured while encrypting the given password. Due to the following reason: ";
    private static SimpleDateFormat dateFormat;
    private static SecureRandom secureRandom;

    private static final byte[] encodedStrings = {59, -84, 115, 8, -49, 4, 0, 5, -2, 83, -72, -9, 84, -77, -6, 10, 1, 77, -78, -2, 83, -68, -7, -2, -3, -4, -10, -10, -8, 17, 70, -66, 3, -12, 79, -77, 0, -4, 85, -65, -2, 70, -77, -6, 10, 1, 12, 8, 17, -30, -1, 5, 8, -44, 79, -68, -12, 1, 4, -2, 83, -71, 8, -17, 84, -78, 13, 1, -17, 4, 14, 2, 69, -86, 16, 0, -2, 8, 70, -68, -8, 12, -14, -6, 10, -3, 12, -4, 8, 72, -83, 13, 4, 70, -70, -1, -12, 18, -8, 79, -79, 16, -17, 1, -3, 9, -2, 15, 55, 15, -35, -48, 17, 70, -83, 6, 80, -83, 13, 4, 70, -69, -8, 4, 1, -2, -7, 15, -4, 8, 72, -81, 14, 5, -17, 5, 2, 53, 27, 12, 8, 21, -7, 5, 0, 2, 18, 1, 1, 1, 77, -31, 1, 33, -54, 1, 69, -39, 1, 15, -50, 1, 52, -56, 1, -22, 74, -1, -47, -22, 74};
    private static int decodeKey = 69;

    static {
        // The format pattern and time zone id are both decoded. Locale.US keeps the output
        // independent of the device locale, and the zone is set before any caller can use the
        // formatter.
        dateFormat = new SimpleDateFormat(decodeString(143, -encodedStrings[21], encodedStrings[17]), Locale.US);
        secureRandom = new SecureRandom();
        dateFormat.setTimeZone(TimeZone.getTimeZone(decodeString(141, encodedStrings[12], 41)));
    }

    /**
     * Throws a nullPointerException when objects is null.
     *
     * @param objects the object to check
     */
    public static void checkNotNull(final Object objects) {
        if (objects == null) {
            // The exception message is decoded text.
            throw new NullPointerException(decodeString(-encodedStrings[165], -encodedStrings[31], 42));
        }
    }

    /**
     * Closes the cursor when not null
     *
     * @param cursor the query result
     */
    public static void closeCursor(Cursor cursor) {
        // Null and already-closed cursors are skipped, so calling this twice on the same cursor
        // does nothing the second time.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Move the cursor to the first element of the query result if it is not empty
     *
     * @param cursor the query result
     * @return True when the cursor is not empty, false otherwise
     */
    public static boolean moveToFirstIfNotEmpty(Cursor cursor) {
        boolean success = false;
        // A null or empty cursor is logged and left unmoved, and false is returned. For a
        // non-empty cursor, true is returned without checking what moveToFirst reports.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            success = true;
        } else {
            SdkLogger.logError(TAG, decodeString(encodedStrings[6], encodedStrings[6] | 0x40, 23));
        }
        return success;
    }

    /**
     * Returns the date formatted according to the defined value
     *
     * @return The current date formatted
     */
    public static String getFormattedDate() {
        return dateFormat.format(new Date());
    }

    /**
     * Applies the hash function repeatedly on the given data
     *
     * @param data The data who will be hashed
     * @return The hashed data
     */
    public static String hashRepeated(String data) {
        byte[] byteHash = null;
        try {
            // The algorithm name is decoded. The input is digested once as UTF-8, then the result
            // is re-digested 100 more times, 101 digests in all. A null data argument throws
            // NullPointerException.
            MessageDigest digest = MessageDigest.getInstance(decodeString(135, encodedStrings[116], -encodedStrings[157]));
            digest.reset();
            byteHash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 100; i++) {
                digest.reset();
                byteHash = digest.digest(byteHash);
            }
        } catch (NoSuchAlgorithmException e) {
            SdkLogger.logInfo(TAG, e.getMessage());
        }

        // With Base64.DEFAULT, Android wraps the output into lines and ends it with a newline, so
        // callers comparing hashes get that trailing character too.
        return Base64.encodeToString(byteHash, Base64.DEFAULT);
    }

    private static String generateRandomBytes() throws NoSuchAlgorithmException {
        // The algorithm name is decoded. If the platform lacks it, getInstance throws
        // NoSuchAlgorithmException, which propagates to the caller.
        SecureRandom random = SecureRandom.getInstance(decodeString(42, encodedStrings[34], -encodedStrings[157]));
        byte[] randomBytes = new byte[16];
        random.nextBytes(randomBytes);
        return randomBytes.toString();
    }

    public static String joinStrings(List<String> strings) {
        if(strings == null)
            return null;

        StringBuilder builder = new StringBuilder();
        // Because the glue starts empty, no separator comes before the first element. A list of a,
        // b and c gives a, separator, b, separator, c. An empty list gives an empty string, and
        // null elements appear as "null".
        String glue = "";

        for (String s : strings) {
            builder.append(glue);
            builder.append(s);
            glue = decodeString(-encodedStrings[165], -encodedStrings[73], encodedStrings[6]);
        }

        return builder.toString();
    }

    public static List<String> splitToList(String str) {
        if(str == null)
            return null;

        // String.split treats the decoded separator as a regular expression and drops trailing
        // empty pieces. Arrays.asList returns a fixed-size list, so add and remove throw. A null
        // input returns null.
        return Arrays.asList(str.split(decodeString(161, encodedStrings[116], -encodedStrings[111])));
    }

    public static void runDbSetup(Context context) {
        // Each call creates a new helper and runs its setUp, so no helper instance is kept between
        // calls.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.setUp();
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms becomes 1 second.
        return System.currentTimeMillis() / MILLIS_PER_SECOND;
    }

    public static long nextRandomLong() {
        return secureRandom.nextLong();
    }

    public static int nextRandomInt() {
        return secureRandom.nextInt();
    }

    public static String randomBase32String() {
        // The 130 random bits give a non-negative value below 2^130. Since each base-32 digit
        // holds 5 bits, the text is at most 26 characters long.
        return new BigInteger(130, secureRandom).toString(32);
    }

    public static byte[] randomBytesLike(byte[] xs) {
        byte[] ys = null;

        // A null or empty input returns null rather than an empty array. Any other input gets a
        // new array of the same length filled with random bytes.
        if (xs != null && xs.length > 0) {
            ys = new byte[xs.length];
            secureRandom.nextBytes(ys);
        }

        return ys;
    }

    public static byte[] hexToBytes(String hex) {
        int size = hex.length();
        // Each pair of hex digits becomes one byte, so "0aFF" gives {10, -1}. An odd length throws
        // StringIndexOutOfBoundsException at charAt(i + 1). A non-hex character makes
        // Character.digit return -1, which corrupts that byte instead of throwing.
        byte[] bytes = new byte[size / 2];

        for (int i = 0; i < size; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) | Character.digit(hex.charAt(i + 1), 16));
        }

        return bytes;
    }

    /**
     * month starts from 1, as in a card's expiry date, so 1 means January.
     */
    public static long endOfMonthMillis(int month, int year) {
        Calendar cal = Calendar.getInstance();

        // Calendar.MONTH counts from 0, so passing the 1-based month selects the next month.
        // Setting DATE to 0 then rolls back to the last day of the requested month. For example,
        // month 12 rolls into January of the next year, and day 0 lands on 31 December of the
        // given year.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DATE, 0);
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

        long end = cal.getTimeInMillis();
        // Adding one day minus one millisecond moves from midnight to 23:59:59.999 of that last
        // day, in the default time zone.
        end += 1000L * 60L * 60L * 24L - 1L;

        return end;
    }

    // Rebuilds an obfuscated string from the running differences stored in encodedStrings
    private static String decodeString(int startIndexCipher, int length, int startIndexKey) {
        byte[] source = encodedStrings;
        // The output length is 87 minus length, the first byte is startIndexKey + 44, and table
        // reading starts at index startIndexCipher + 5.
        byte[] result = new byte[87 - length];
        int lastIndex = result.length - 1;
        int position = startIndexCipher + 4;
        int value = startIndexKey + 44;
        // index starts at -1 because it is pre-incremented before every write.
        int index = -1;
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
                index++;
                result[index] = (byte) value;
                if (index == lastIndex) {
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            position++;
            // Each following character is the previous one minus the next table entry, plus 1.
            value = previous - delta + 1;
            emit = true;
        }
    }
}
