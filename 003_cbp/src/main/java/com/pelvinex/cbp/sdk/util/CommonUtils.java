/*
 * Static helpers shared across the SDK: cursor handling, a formatted current timestamp, an
 * iterated string hash, list joining and splitting, random values from one shared SecureRandom, a
 * seconds clock and hex parsing. Fixed strings such as the date pattern, the time zone, the digest
 * algorithm, the separators and the log texts are not literals. decodeString rebuilds them from
 * ENCODED_BYTES at run time. The static block runs once at class load and prepares the formatter
 * and random source that later calls use.
 */
package com.pelvinex.cbp.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.storage.DatabaseHelper;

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
	private static final String ENCRYPTION_ERROR_MESSAGE = "An error has occured while encrypting the given password. Due to the following reason: ";
	private static SimpleDateFormat dateFormat;
	private static SecureRandom secureRandom;

	private static final byte[] ENCODED_BYTES = {
			92, -58, 17,
			-105, -49,
			4, 0, 5, -2,
			83, -72, -9,
			84, -77, -6,
			10, 1, 77,
			-78, -2, 83,
			-68, -7, -2,
			-3, -4, 12, 8,
			17, -30, -1,
			5, 8, -22, 74,
			-1, -47, -22, 74,
			-44, 79, -68, -12,
			1, 4, -2, 83,
			-71, 8, -17, 84,
			-78, 13, 1, -17,
			4, 14, 2, 69,
			-86, 16, 0, -2,
			8, 70, -68, -8, 12,
			-14, -6, 10, -3, 12,
			-4, 8, 72, -83, 13,
			4, 70, -70, -1,
			-12, 18, -8,
			79, -79, 16,
			-17, 1, -3, 9,
			-2, 15, 55, 15,
			-35, -48, 17,
			70, -83, 6, 80,
			-83, 13, 4, 70,
			-69, -8, 4, 1, -2,
			-7, 15, -4, 8, 72,
			-81, 14, 5, -17,
			5, 2, 53, 27,
			2, 18, 1, 1, 1,
			77, -31, 1, 33,
			-54, 1, 69,
			-39, 1, 15,
			-50, 1, 52,
			-56, 1, -10,
			-10, -8, 17,
			70, -66, 3, -12,
			79, -77, 0,
			-4, 85, -65, -2,
			70, -77, -6, 10,
			1, 12, 8, 21,
			-7, 5, 0
	};

	/**
	 * The table and the seed are declared above the static block so they are set before it calls
	 * decodeString. Moving the block above them would run decodeString before they are assigned.
	 */
	private static int decodeSeed = 119;

	static {
		dateFormat = new SimpleDateFormat(decodeString(ENCODED_BYTES[83], decodeSeed & 174, ENCODED_BYTES[6]));
		secureRandom = new SecureRandom();
		dateFormat.setTimeZone(TimeZone.getTimeZone(decodeString(ENCODED_BYTES[57], 40, 36)));
	}

	public static void checkNotNull(Object reference) {
		if (reference == null) {
			throw new NullPointerException(decodeString((decodeSeed & 28), decodeSeed & 28, -ENCODED_BYTES[96]));
		}
	}

	/**
	 * Skips null and already-closed cursors, so calling it twice on one cursor does nothing the
	 * second time.
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public static void close(Cursor cursor) {
		closeCursor(cursor);
	}
	
	/**
	 *  
	 * @param cursor Cursor to move to its first row.
	 * @return TRUE, if first element available in cursor. 
	 * Else returns FALSE.
	 */
    public static boolean moveToFirstIfAny(final Cursor cursor) {

        // A null cursor and an empty one are treated alike: both log and return false, and the
        // cursor position is left as it was.
        if(cursor == null || cursor.getCount() <= 0) {
        	Log.info(TAG, decodeString(-ENCODED_BYTES[33], 161, -ENCODED_BYTES[134]));
            return false;
        }

        // The result of moveToFirst is not checked; a count above 0 is taken to mean a first row
        // exists.
        cursor.moveToFirst();
        
        return true;
    }
    
    public static String currentTimestamp() {
        return dateFormat.format(new Date());

    }
    
    /**
	 * Returns hash string of given string.
	 * 
	 * @param string String Needs to be hashed form this given string.
	 * @return Hash string of given string.
	 */
	public static String hashString(String string) 
	{
		MessageDigest messageDigest = null;
		byte[] hashBytes = null;
		try 
		{
		    messageDigest = MessageDigest.getInstance(decodeString(ENCODED_BYTES[101], ENCODED_BYTES[6], ENCODED_BYTES[6] | 38));
		    messageDigest.reset();
		    // The text is encoded as UTF-8, so the hash does not depend on the platform charset. A
		    // null string throws NullPointerException here.
		    hashBytes = messageDigest.digest(string.getBytes(StandardCharsets.UTF_8));

		    // Rehashes the previous digest 100 more times, so the result is 101 chained digests of
		    // the input; changing the count changes every hash produced.
		    for (int iteration = 0; iteration < 100; iteration++) 
			{
		    	messageDigest.reset();
		    	hashBytes = messageDigest.digest(hashBytes);
		    }
		} 
		catch (NoSuchAlgorithmException ex) 
		{
			Log.error(TAG, ex.getMessage());
		}
		
		// Base64.DEFAULT wraps long output and adds a trailing newline, so the returned text ends
		// with a line break.
		return Base64.encodeToString(hashBytes, Base64.DEFAULT);
	}
	
	private static String newRandomString() throws NoSuchAlgorithmException {
		SecureRandom secureRandom = SecureRandom.getInstance(decodeString(-ENCODED_BYTES[22], 139, decodeSeed & 174));
		byte[] bytes = new byte[16];
		secureRandom.nextBytes(bytes);
		return bytes.toString();
	}

	public static String joinStrings(List<String> stringList)
    {
        // A null list gives null, and an empty list gives an empty string.
        if(stringList == null)
        {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String separator = "";
        for(String listItem:stringList)
        {
            stringBuilder.append(separator).append(listItem);
            // The separator starts empty and is set after the first item, so it only appears
            // between items: for [a, b, c] the result is a, separator, b, separator, c.
            separator = decodeString(ENCODED_BYTES[6], ENCODED_BYTES[6], ENCODED_BYTES[17]);
        }

        return stringBuilder.toString();
    }

	public static List<String> splitString(String stringList)
    {
        if(stringList == null)
            return null;

        // String.split treats the decoded text as a regular expression and drops trailing empty
        // parts. Arrays.asList returns a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException.
        List<String> listItems = Arrays.asList(stringList.split(decodeString(ENCODED_BYTES[101], 132, decodeSeed >>> 2)));

        return listItems;
    }
	
	/**
	 * Initializes the database helper.
	 */
	public static void initialize(Context context) {
		// A new DatabaseHelper is created and initialised on each call, and no reference to it is
		// kept here.
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		dbHelper.init();
	}
	
	/**
	 * Generates random alphanumeric string.
	 * 
	 * @return String Random alphanumeric string.
	 */
	public static String randomAlphanumeric() 
	{
		// 130 random bits printed in base 32 give at most 26 characters from 0–9 and a–v. Leading
		// zero digits are not printed, so the string can be shorter.
		return new BigInteger(130, secureRandom).toString(32);
	}

	public static long currentTimeSeconds() 
	{
		return System.currentTimeMillis() / MILLIS_PER_SECOND;
	}

	public static long nextRandomLong()
	{
		return secureRandom.nextLong();
	}

	public static int nextRandomInt()
	{
		return secureRandom.nextInt();
	}

	public static byte[] randomBytes(byte[] sourceLength) {

		byte[] bytes = null;
		// Only the length of the argument is used. An 8-byte array yields 8 fresh random bytes,
		// while null or an empty array yields null.
		if(sourceLength != null && sourceLength.length > 0) {
			bytes = new byte[sourceLength.length];
			secureRandom.nextBytes(bytes);
		}
		return bytes;
	}

	public static byte[] hexToBytes(String s) {
		int len = s.length();
		// Each pair of hex digits becomes one byte, so "0aFF" gives {10, -1}. An odd length makes
		// charAt(i+1) throw StringIndexOutOfBoundsException. A non-hex character makes
		// Character.digit return -1, which sets every bit of that byte.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					| Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Builds lastIndex + 1 bytes. The first is 121 - charSeed, and each next one is the previous
	 * minus source[index] plus 1, where index starts at 164 - indexSeed and is incremented before
	 * every read. The result is interned, so equal results are the same String instance.
	 */
	private static String decodeString(final int lastIndex, final int indexSeed, final int charSeed) {
		int value = 121 - charSeed;
		int index = 164 - indexSeed;
		byte[] source = ENCODED_BYTES;
		int position = 0;
		byte[] byteArray = new byte[lastIndex + 1];
		int previous = 0;
		int delta = 0;
		boolean write;
		if (source == null) {
			previous = lastIndex;
			delta = index;
			write = false;
		} else {
			write = true;
		}
		while (true) {
			if (write) {
				byteArray[position] = (byte) value;
				if (position == lastIndex) {
					return new String(byteArray, 0).intern();
				}
				index++;
				previous = value;
				position++;
				delta = source[index];
				write = false;
				continue;
			}
			value = previous - delta + 1;
			write = true;
		}
	}

}
