/*
 * Reloads a TimeSeed saved by CryptoSession from storage named by the identifier, decrypting it
 * with a key built from the helper's blocks and the extra data. It then derives tokens,
 * cryptograms and encrypted values from the seed and from the minute slot fixed at construction.
 * Each builder reloads and decrypts the stored seed on every call, and loadStoredData throws when
 * no file exists. generateTimeToken, reached through buildTokenWithTime or encryptRandomNumber,
 * sets timeToken and timeDigits. encryptMessage appends timeToken, so one of those calls must come
 * first on the same instance.
 */
package com.pelvinex.cbp.sdk.crypto2;

import android.content.Context;

import com.pelvinex.cbp.sdk.SdkLogger;

import java.nio.charset.StandardCharsets;

public class TimeBasedSession {

    private static final String TAG = TimeBasedSession.class.getSimpleName();

    private byte[] extraData;
    private FileStorage storage;
    private CryptoHelper cryptoHelper;
    private long timeSlot;
    private byte[] timeToken;
    private byte[] timeDigits;

    /**
     * timeSlot counts whole minutes since the epoch, so 125000 ms gives 2. extraData must be
     * non-null.
     */
    public TimeBasedSession(Context context, String extraData, String identifier) throws CryptoException {
        this.extraData = extraData.getBytes(StandardCharsets.UTF_8);
        storage = new FileStorage(context, identifier);
        cryptoHelper = CryptoHelper.getInstance(context);
        timeSlot = System.currentTimeMillis() / (1000 * 60);
    }

    /**
     * Same bytes as CryptoSession.buildSessionHash: hash(B ‖ C ‖ A), hashed again with the extra
     * data when it is non-empty, then encoded. It serves as the storage decryption key.
     */
    public byte[] encryptPayload() throws CryptoException {
        byte[] b = cryptoHelper.getBlockB();
        byte[] c = cryptoHelper.getBlockC();
        byte[] a = cryptoHelper.getBlockA();

        byte[] sessionHash = new byte[b.length + a.length + c.length];
        System.arraycopy(b, 0, sessionHash, 0, b.length);
        System.arraycopy(c, 0, sessionHash, b.length, c.length);
        System.arraycopy(a, 0, sessionHash, b.length + c.length, a.length);

        byte[] hash = cryptoHelper.hash(sessionHash);

        boolean shouldEncodeData = extraData != null && extraData.length > 0;

        byte[] concat = null;
        if (shouldEncodeData) {
            concat = new byte[hash.length + extraData.length];
            System.arraycopy(hash, 0, concat, 0, hash.length);
            System.arraycopy(extraData, 0, concat, hash.length, extraData.length);
        }
        byte[] finalHash = cryptoHelper.hash(shouldEncodeData ? concat : hash);
        return cryptoHelper.encode(finalHash);
    }

    /**
     * Hashes and encodes B ‖ A ‖ timeToken. As a side effect it refreshes timeToken and timeDigits
     * for later calls.
     */
    public byte[] buildTokenWithTime() throws CryptoException {
        byte[] b = cryptoHelper.getBlockB();
        byte[] a = cryptoHelper.getBlockA();

        timeToken = generateTimeToken();
        byte[] message = new byte[b.length + a.length + timeToken.length];

        System.arraycopy(b, 0, message, 0, b.length);
        System.arraycopy(a, 0, message, b.length, a.length);
        System.arraycopy(timeToken, 0, message, b.length + a.length, timeToken.length);

        byte[] hash = cryptoHelper.hash(message);

        return cryptoHelper.encode(hash);
    }

    /**
     * Returns encode(hash(r2 ‖ C ‖ B)), where r2 is the seed's second random number encoded by the
     * helper, or null when no seed is returned.
     */
    public byte[] buildCryptogram() throws CryptoException {
        byte[] cryptogram = null;
        TimeSeed seed = loadStoredData();

        if (seed != null) {
            byte[] r2 = cryptoHelper.encodeBigInteger(seed.getRandomNumber2());

            byte[] b = cryptoHelper.getBlockB();
            byte[] c = cryptoHelper.getBlockC();

            byte[] message = new byte[r2.length + c.length + b.length];
            System.arraycopy(r2, 0, message, 0, r2.length);
            System.arraycopy(c, 0, message, r2.length, c.length);
            System.arraycopy(b, 0, message, r2.length + c.length, b.length);

            byte[] hash = cryptoHelper.hash(message);
            cryptogram = cryptoHelper.encode(hash);
        }

        return cryptogram;
    }

    /**
     * Runs the message through the helper's decrypt keyed by the cryptogram, mixes the result with
     * r2, appends timeToken, then encrypts and encodes the whole.
     */
    public byte[] encryptMessage(byte[] message) throws CryptoException {
        byte[] tokenWithTime = null;
        TimeSeed seed = loadStoredData();
        if (seed != null) {
            byte[] r2 = cryptoHelper.encodeBigInteger(seed.getRandomNumber2());
            byte[] encrypted = encryptWithExtraData(message);
            byte[] mixed = cryptoHelper.mix(encrypted, r2);

            // timeToken comes from an earlier generateTimeToken call on this instance; clear sets
            // it to null.
            tokenWithTime = new byte[mixed.length + timeToken.length];
            System.arraycopy(mixed, 0, tokenWithTime, 0, mixed.length);
            System.arraycopy(timeToken, 0, tokenWithTime, mixed.length, timeToken.length);

            byte[] encrypt = cryptoHelper.encrypt(tokenWithTime);
            tokenWithTime = cryptoHelper.encode(encrypt);

            // Logs the final encoded token between two decoded strings.
            SdkLogger.log(TAG, decode(34, ENCODED_TABLE[52], -ENCODED_TABLE[70]) + new String(tokenWithTime) + decode(ENCODED_TABLE[52], ENCODED_TABLE[52] | 103, ENCODED_TABLE[60]));
        }

        return tokenWithTime;
    }

    /**
     * Encrypts the encoded r2 using the result of buildTokenWithTime as the key, which also
     * refreshes timeToken.
     */
    public byte[] encryptRandomNumber() throws CryptoException {
        byte[] keyHash = null;
        TimeSeed seed = loadStoredData();
        if (seed != null) {
            byte[] r2 = cryptoHelper.encodeBigInteger(seed.getRandomNumber2());
            keyHash = cryptoHelper.encryptWithKey(r2, buildTokenWithTime());
        }
        return keyHash;

    }

    private byte[] encryptWithExtraData(byte[] message) throws CryptoException {
        // Uses the helper's decrypt, not encrypt, with the cryptogram as the key, and so loads the
        // seed once more.
        return cryptoHelper.decrypt(message, buildCryptogram());
    }

    /**
     * The slot's last digit is kept in timeDigits; for example, a slot of 28512345 gives 5.
     * Subtracting 0x30 from each byte of the encoded slot maps ASCII digits '0' to '9' onto 0 to
     * 9, and the later loop adds 0x30 back.
     */
    public byte[] generateTimeToken() throws CryptoException {
        byte[] timeTokenBytes = null;

        long singleDigit = timeSlot % 10;
        timeDigits = cryptoHelper.encodeLong(singleDigit);
        byte[] b = cryptoHelper.encodeLong(timeSlot);

        int i = 0;
        for (byte b1 : b) {
            b1 = (byte) (b1 - 0x30);
            b[i++] = b1;
        }

        TimeSeed seed = loadStoredData();
        // Each UTF-8 byte becomes a binary string padded to 8 characters, one decoded prefix per
        // missing character. 'A' (65) gives "1000001", 7 characters, so one prefix is added. A
        // negative byte gives 32 characters and gets no padding.
        byte[] bytes = seed.getDimensionOfTime().getBytes(StandardCharsets.UTF_8);
        StringBuffer stringBuffer = new StringBuffer();
        for (byte b1 : bytes) {
            String binaryString = Integer.toBinaryString(b1);
            int len = binaryString.length();
            if (len < 8) {
                for (int line = len; line < 8; line++) {
                    binaryString = decode(ENCODED_TABLE[52], ENCODED_TABLE[64], ENCODED_TABLE[52]) + binaryString;
                }
            }

            stringBuffer.append(binaryString);
        }

        // Logs the slot, its last digit and its binary form, each wrapped in decoded text.
        SdkLogger.log(TAG, decode(ENCODED_TABLE[64], 103, -ENCODED_TABLE[94]) + timeSlot + decode(ENCODED_TABLE[52], ENCODED_TABLE[52] | 103, ENCODED_TABLE[60]));
        SdkLogger.log(TAG, decode(ENCODED_TABLE[64], ENCODED_TABLE[64], -ENCODED_TABLE[94]) + singleDigit + decode(ENCODED_TABLE[52], ENCODED_TABLE[52] | 103, ENCODED_TABLE[60]));
        SdkLogger.log(TAG, decode(ENCODED_TABLE[64], 103, -ENCODED_TABLE[94]) + Long.toBinaryString(timeSlot) + decode(ENCODED_TABLE[52], ENCODED_TABLE[52] | 103, ENCODED_TABLE[60]));

        if (seed != null) {
            // The bit string's characters are the key. Each output byte is shifted up by 0x30
            // before a final encryption.
            byte[] encrypt = cryptoHelper.encryptWithChars(b, stringBuffer.toString().toCharArray());

            i = 0;
            for (byte b1 : encrypt) {
                b1 = (byte) (b1 + 0x30);
                encrypt[i++] = b1;
            }
            timeTokenBytes = cryptoHelper.encrypt(encrypt);
        }
        return timeTokenBytes;
    }

    /**
     * Encrypts dimensionOfTime, XORs it with the encrypted extra data, and encrypts the result
     * again. When extra data is null, as after clear, an all-zero array of the encrypted length is
     * used instead.
     */
    public byte[] encryptDimensionOfTime() throws CryptoException {
        byte[] encryptedDimension = null;
        TimeSeed seed = loadStoredData();
        if (seed != null) {
            byte[] bytes = seed.getDimensionOfTime().getBytes(StandardCharsets.UTF_8);
            byte[] encrypt = cryptoHelper.encrypt(bytes);

            byte[] insertData;
            if (extraData == null) {
                insertData = new byte[encrypt.length];
            } else {
                insertData = cryptoHelper.encrypt(extraData);
            }

            byte[] xor = cryptoHelper.xor(encrypt, insertData);
            encryptedDimension = cryptoHelper.encrypt(xor);
        }
        return encryptedDimension;
    }

    /**
     * Reads the stored bytes, decrypts them with the encryptPayload key and parses a TimeSeed.
     * Without a file it throws CryptoException with a decoded message.
     */
    public TimeSeed loadStoredData() throws CryptoException {
        if (storage.filesExist()) {
            byte[] bytes = storage.readBytes();
            byte[] decrypted = cryptoHelper.decrypt(bytes, encryptPayload());
            return cryptoHelper.toTimeSeed(decrypted);
        }

        throw new CryptoException(decode(57, 211, ENCODED_TABLE[47]));
    }

    /**
     * Holds the encoded last digit of the slot from the most recent generateTimeToken call, or
     * null before one.
     */
    public byte[] getTimeDigits() {
        return timeDigits;
    }

    /**
     * Clears the internal data.
     */
    public void clear() {
        // storage and cryptoHelper become null, so methods that use them need a new instance.
        // timeDigits is left as it is.
        extraData = null;
        storage = null;
        cryptoHelper = null;
        timeSlot = 0;
        timeToken = null;
    }

    /**
     * Checks to see if there is any existing stored data and returns true if there is.
     *
     * @return boolean
     */
    public boolean hasStoredData() {
        return storage.filesExist();
    }

    private static final byte[] ENCODED_TABLE = {32, 109, 82, 49, -32, -15, -2, -3, -7, 82, -40, -37, -7, 8, 66, -39, -43, 9, -17, -9, 7, -6, 13, -1, 66, -54, -35, 3, 2, 5, 66, -1, -38, -39, 3, 66, -86, 10, 1, 67, -77, 4, -22, 4, 81, -71, -21, 19, -7, 5, -15, 5, 0, 67, -74, 5, -17, -2, 9, -11, 45, 7, -23, 19, 18, -31, -25, -23, 19, 45, -26, -6, 3, -1, -27, -15, 8, -10, 5, -15, 38, -6, 3, 39, -45, 23, 16, -38, -31, -21, 17, 63, -28, 24, -61, 5, -20, -5, -9, -7, 11, -19, -9, 24, -9, -11, -5, 3, 75, -28, 24, -61, -3, 13, -23, 5, 12, -5, -9, -7, 11, -19, -9, 87, -2, -2, -2, -28, 24, -61, 7, -23, 19, 18, -31, -25, -23, 19, 45, -26, -6, 3, -1, -27, -15, 8, -10, 5, -15, 38, -6, 3, 39, -45, 23, 16, -45, -28, -22, 87, -2, -28, 24, -61, 7, -23, 19, 18, -31, -25, -23, 19, 45, -26, -6, 3, -1, -27, -15, 8, -10, 5, -15, 38, -6, 3, 39, -38, -18, 5, 43, -38, -31, -21, 17, 63, -61, 2, -7, 31, -36, 9, 66, -2, -2, -2, -2, -2, -2, -2, -2, -2, -28, 24, -61, 7, -23, 19, 18, -31, -25, -23, 19, 45, -26, -6, 3, -1, -27, -15, 8, -10, 5, -15, 38, -6, 3, 39, -53, -2, -14, 18, 4, -22, 55, -2, -2, -2, -61};

    private static int decodeSeed = 74;

    /**
     * A method to decode {@link TimeBasedSession#ENCODED_TABLE} encoded data
     */
    private static String decode(int length, int start, int value) {
        // Produces length+1 characters. The first is value plus 48, and each next one subtracts
        // the table entry plus 2, reading from index 215 minus start. Each byte becomes a char
        // with a zero high byte, and the result is interned.
        byte[] table = ENCODED_TABLE;
        int index = 215 - start;
        int position = 0;
        value += 48;
        byte[] output = new byte[length + 1];
        while (true) {
            output[position] = (byte) value;
            if (position == length) {
                return new String(output, 0).intern();
            }
            position++;
            int delta = table[index];
            index++;
            value = value - delta - 2;
        }
    }
}
