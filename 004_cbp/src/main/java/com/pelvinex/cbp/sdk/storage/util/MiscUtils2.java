package com.pelvinex.cbp.sdk.storage.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.storage.DatabaseHelper;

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

public class MiscUtils2 {

    private static final String className = MiscUtils2.class.getSimpleName();

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final String ENCRYPT_ERROR_MESSAGE = "An error has occured while encrypting the given password. Due to the following reason: ";

    // Must be declared before the fields below whose initializers decode strings.
    private static final byte[] ENCODED_STRINGS = {7, 112, 29, -123, -49, 4, 0, 5, -2, 83, -72, -9, 84, -77, -6, 10, 1, 77, -78, -2,
            83, -68, -7, -2, -3, -4, -10, -10, -8, 17, 70, -66, 3, -12, 79, -77, 0, -4, 85, -65, -2, 70, -77, -6, 10, 1,
            12, 8, 17, -30, -1, 5, 8, -44, 79, -68, -12, 1, 4, -2, 83, -71, 8, -17, 84, -78, 13, 1, -17, 4, 14, 2, 69,
            -86, 16, 0, -2, 8, 70, -68, -8, 12, -14, -6, 10, -3, 12, -4, 8, 72, -83, 13, 4, 70, -70, -1, -12, 18, -8,
            79, -79, 16, -17, 1, -3, 9, -2, 15, 55, 15, -35, -48, 17, 70, -83, 6, 80, -83, 13, 4, 70, -69, -8, 4, 1, -2,
            -7, 15, -4, 8, 72, -81, 14, 5, -17, 5, 2, 53, 27, 12, 8, 21, -7, 5, 0, 2, 18, 1, 1, 1, 77, -31, 1, 33, -54,
            1, 69, -39, 1, 15, -50, 1, 52, -56, 1, -22, 74, -1, -47, -22, 74};
    private static int offsetSeed = 5;

    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat(decode(-ENCODED_STRINGS[21], offsetSeed | 0x8a, ENCODED_STRINGS[17]), Locale.US);
    private static SecureRandom random = new SecureRandom();

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone(decode(ENCODED_STRINGS[12], offsetSeed | 0x88, 41)));
    }

    public static void checkNotNull(Object objects) {
        if (objects == null) {
            throw new NullPointerException(decode(-ENCODED_STRINGS[31], -ENCODED_STRINGS[165], 42));
        }
    }

    /**
     * Tries to close cursor.
     *
     * @param cursor - cursor for closing
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Checks cursor for presence any rows in it.
     *
     * @param cursor data source
     * @return true if cursor contains data, otherwise false.
     */
    public static boolean hasRows(Cursor cursor) {

        // On success the cursor is also moved to its first row, so callers can read straight away
        // without calling moveToFirst.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            return true;
        } else {
            SdkLogger.debug(className, decode(64, ENCODED_STRINGS[6], ENCODED_STRINGS[6] | 0x17));
            return false;
        }
    }

    /**
     * Formats date using current {@link SimpleDateFormat} instance and current date.
     *
     * @return String representation of current date.
     */
    public static String formatCurrentDate() {
        Date now = new Date();
        return dateFormat.format(now);
    }

    /**
     * Creates a base64 hash of the given value, re-hashing the digest 100 times.
     *
     * @param val value to create the hash
     * @return {@code String} with the base64 hash
     */
    public static String hashToBase64(String val) {

        // One digest of the input plus 100 more re-hashes, which makes 101 rounds in all. Changing
        // the count changes every stored hash.
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance(decode(ENCODED_STRINGS[116], offsetSeed | 0x82, -ENCODED_STRINGS[157]));
            md.reset();
            digest = md.digest(val.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 100; i++) {
                md.reset();
                digest = md.digest(digest);
            }
        } catch (NoSuchAlgorithmException e) {
            // On a missing algorithm digest stays null, and that null is passed on to the Base64
            // encoder.
            SdkLogger.error(className, e.getMessage());
        }
        return Base64.encodeToString(digest, Base64.DEFAULT);
    }

    private static String randomToken() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance(decode(ENCODED_STRINGS[34], 42, -ENCODED_STRINGS[157]));
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return salt.toString();
    }

    /**
     * Building a separated string from given List of string.
     *
     * @param list - list of strings
     * @return separated string
     */
    public static String join(List<String> list) {
        if (list == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        String sep = "";
        for (String s: list) {
            // The separator goes before every element except the first, so one element gives no
            // separator and an empty list gives "".
            sb.append(sep).append(s);
            sep = decode(-ENCODED_STRINGS[73], -ENCODED_STRINGS[165], ENCODED_STRINGS[6]);
        }
        return sb.toString();
    }

    /**
     * Splitting String to String List using the separator.
     *
     * @param str string to split
     * @return list of strings contains string segments
     */
    public static List<String> splitToList(String str) {
        if (str == null) {
            return null;
        }
        // String.split treats its argument as a regular expression and drops trailing empty
        // strings. The returned list is fixed-size.
        return Arrays.asList(str.split(decode(ENCODED_STRINGS[116], 161, -ENCODED_STRINGS[111])));
    }

    public static void initDatabase(Context context) {
        DatabaseHelper.getInstance(context).initialize();
    }

    /**
     * Handy method to retrive current uts time in seconds.
     *
     * @return uts time in seconds
     */
    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms gives 1 second.
        return (System.currentTimeMillis() / MILLIS_PER_SECOND);
    }

    public static long nextRandomLong() {
        return random.nextLong();
    }

    public static int nextRandomInt() {
        return random.nextInt();
    }

    public static String nextRandomString() {
        // 130 random bits in base 32 is at most 26 digits. Leading zero bits make it shorter.
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Only the length of nonce is used, never its contents. A null or empty nonce gives null.
     */
    public static byte[] generateRandomBytes(byte[] nonce) {
        if(nonce != null && nonce.length > 0) {
            byte[] bytes = new byte[nonce.length];
            random.nextBytes(bytes);
            return bytes;
        }
        return null;
    }

    /**
     * Converts a hex string into a byte array,
     * 6f5d will be 0x6f, 0x5d
     * @param str hex string
     * @return decoded bytes
     */
    public static byte[] hexToBytes(String str){
        int len = str.length();
        byte[] bytes = new byte[len / 2];

        for(int i = 0; i < len; i += 2){
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) | Character.digit(str.charAt(i + 1), 16));
        }

        return bytes;
    }

    /**
     * Returns millisecond of end of month based on parameters passed.
     *
     * @param month month, starting from 1 (represents january)
     * @param year year
     *
     * @return millisecond of end of month
     */
    public static long endOfMonthMillis(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        // The month argument starts at 1 but Calendar months start at 0, so this selects the
        // following month. Day 0 of that month then rolls back to the last day of the requested
        // one. For example, month 2 of 2024 becomes March, then day 0 becomes 29 February.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        // Adds one day minus one millisecond to midnight, which gives 23:59:59.999 on the last day
        // in the default time zone.
        return calendar.getTimeInMillis() + 24*60*60*1000 - 1L;
    }

    /**
     * Rebuilds a string from the encoded table.
     */
    private static String decode(int size, int offset, int seed) {
        byte[] data = ENCODED_STRINGS;
        int index = offset + 4;
        int value = seed + 44;
        // Produces 87 - size characters, starting at table index offset + 4. Because field
        // initialisers call this, the table must be assigned before them.
        byte[] chars = new byte[87 - size];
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
