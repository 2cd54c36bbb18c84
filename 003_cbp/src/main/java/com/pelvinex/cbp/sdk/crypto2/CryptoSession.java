/*
 * Builds hashed and encoded byte blocks from the helper's blocks A, B and C, optionally combined
 * with caller-supplied extra data. Each instance holds a 256-bit random number that serves as an
 * encryption key and yields the key for decrypting a server response into a TimeSeed. saveSession
 * encrypts that seed under a session hash and writes it to storage named by the identifier. The
 * constructor gets the shared helper and generates the number, and every other method depends on
 * both. clear resets the number to zero and drops the extra data and identifier.
 */
package com.pelvinex.cbp.sdk.crypto2;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvinex.cbp.sdk.SdkLogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoSession {

    public static final String TAG = CryptoSession.class.getSimpleName();

    private Context context;
    private String identifier;
    private byte[] extraData;
    private CryptoHelper cryptoHelper;
    private BigInteger randomNumber;

    /**
     * extraData must be non-null because getBytes is called on it; an empty string gives an empty
     * array, which later methods treat as having no extra data.
     */
    public CryptoSession(Context context, String extraData, String identifier) throws CryptoException {
        this.extraData = extraData.getBytes(StandardCharsets.UTF_8);
        this.identifier = identifier;
        this.context = context;
        cryptoHelper = CryptoHelper.getInstance(context);
        generateRandomNumber();
    }

    public byte[] buildEncryptedPayload() throws CryptoException {
        // With empty extra data the payload is just the hash of B followed by A. For example, B of
        // 16 bytes, A of 32 and encrypted data of 48 give a size of 96, with the encrypted data
        // starting at offset 48.
        boolean shouldEncodeData = extraData != null && extraData.length > 0;
        byte[] encryptedData = null;

        if (shouldEncodeData) {
            encryptedData = cryptoHelper.encrypt(extraData);
        }

        // The local named a holds block B and b holds block A, so the message order is B, then A.
        byte[] a = cryptoHelper.getBlockB();
        byte[] b = cryptoHelper.getBlockA();

        int size = shouldEncodeData ? (a.length + b.length + encryptedData.length) : a.length + b.length;

        byte[] message = new byte[size];
        System.arraycopy(a, 0, message, 0, a.length);
        System.arraycopy(b, 0, message, a.length, b.length);

        if (shouldEncodeData) {
            System.arraycopy(encryptedData, 0, message, a.length + b.length, encryptedData.length);
        }

        byte[] hash = cryptoHelper.hash(message);

        return cryptoHelper.encode(hash);
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        return encryptWithKey(data, randomNumber);
    }

    public byte[] encryptWithKey(byte[] message, BigInteger bigInteger) throws CryptoException {
        // The key is the number's base-2 digit string as bytes, so 5 becomes the three bytes of
        // "101".
        return cryptoHelper.encryptWithKey(message, bigInteger.toString(2).getBytes());
    }

    private void generateRandomNumber() throws CryptoException {
        // A value parsed from a decoded string is set first and then replaced once a generator is
        // obtained; if none is, the constructor fails with CryptoException.
        randomNumber = new BigInteger(decode(ENCODED_TABLE[80], ENCODED_TABLE[80] | 45, ((ENCODED_TABLE[80] | 45) & 0xf0)));
        try {
            SecureRandom random = SecureRandom.getInstance(decode(ENCODED_TABLE[71], ENCODED_TABLE[71] + 3, 71));
            //Generate the big number
            randomNumber = new BigInteger(256, random);
        } catch (NoSuchAlgorithmException ex) {
            SdkLogger.log(TAG, ex.getLocalizedMessage());
            // The message is a decoded prefix followed by the underlying exception's text.
            throw new CryptoException(decode(ENCODED_TABLE[28] - 1, decodeSeed & 0x1f, 110) + ex.getLocalizedMessage());
        }
    }

    public byte[] getRandomNumberBytes() throws CryptoException {
        return buildRandomNumberBlock(randomNumber);
    }

    /**
     * Returns encode(hash(digits ‖ C)), where digits are the same base-2 bytes that encryptWithKey
     * uses, so a given number and C always give the same block.
     */
    public byte[] buildRandomNumberBlock(BigInteger bigInteger) throws CryptoException {
        byte[] bidByteArray = bigInteger.toString(2).getBytes();

        byte[] c = cryptoHelper.getBlockC();
        byte[] message = new byte[bidByteArray.length + c.length];
        System.arraycopy(bidByteArray, 0, message, 0, bidByteArray.length);
        System.arraycopy(c, 0, message, bidByteArray.length, c.length);
        byte[] hash = cryptoHelper.hash(message);

        return cryptoHelper.encode(hash);
    }

    public TimeSeed decryptResponse(byte[] responseData) throws CryptoException {
        // The response is decrypted with the derived block, not with the raw digit string that
        // encrypt uses.
        byte[] randomNumberBytes = getRandomNumberBytes();
        byte[] decodedData = cryptoHelper.decrypt(responseData, randomNumberBytes);
        return cryptoHelper.toTimeSeed(decodedData);
    }

    /**
     * Computes hash(B ‖ C ‖ A), then, if extra data is non-empty, hashes that result followed by
     * the extra data, and encodes it. This matches TimeBasedSession.encryptPayload, which that
     * class uses as the key when it decrypts files from storage with the same identifier.
     */
    public byte[] buildSessionHash() throws CryptoException {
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

    public void saveSession(TimeSeed seed) throws CryptoException {
        Gson gson = new Gson();
        // Storage is keyed by identifier. Existing files are cleared before the new encrypted
        // bytes are written.
        FileStorage storage = new FileStorage(context, identifier);

        String seedString = gson.toJson(seed);
        // The seed is serialised to JSON and encoded as UTF-8 before encryption under the session
        // hash.
        byte[] encryptedData = cryptoHelper.encryptWithKey(seedString.getBytes(StandardCharsets.UTF_8), buildSessionHash());

        if (storage.filesExist()) {
            storage.clearDirectory();
        }

        storage.writeBytes(encryptedData);
    }

    public byte[] getExtraData() throws CryptoException {
        // Encrypts the raw extra data on its own, independent of the hashed session blocks.
        return cryptoHelper.encrypt(extraData);
    }

    /**
     * Checks to see if the local session file has been saved.
     *
     * @return true if the session file exists
     */
    public boolean hasSavedSession() {
        FileStorage storage = new FileStorage(context, identifier);
        return storage.filesExist();
    }

    /**
     * Clears the current reference data.
     */
    public void clear() {
        // After clear, encrypt uses the key "0", because BigInteger.ZERO in base 2 is that single
        // digit.
        randomNumber = BigInteger.ZERO;
        extraData = null;
        identifier = null;
    }

    private static final byte[] ENCODED_TABLE = {19, -68, 38, 47, -5, 25, -17, -16, 64, 9, -1, 15, -46, 43, 9, -6, -22, 27, 25, -17, -43, 28, 8, -1, -37, 47, -19, -16, 40, 33, 23, -15, -61, 30, -22, 63, 34, 17, 4, 5, 9, -80, 75, 2, 13, -5, 17, -13, 23, -11, -65, 69, -61, 84, 6, 1, 5, -7, 17, -78, 54, 19, 17, -6, 15, 2, -73, 50, 43, -4, -7, 7, 17, -78, 5, -7, -3, -12, 35, 6, 0, -3, -5, 25, -17, -16, 64, 9, -1, 15, -46, 43, 9, -6, -22, 27, 25, -17, -43, 28, 8, -1, -37, 47, -22, -13, 47, 30, 24, -85, 4, 30, -22, 63, -5, 25, -17, -16, 64, 9, -1, 15, -46, 43, 9, -6, -22, 27, 25, -17, -43, 28, 8, -1, -37, 47, -22, -13, 40, 33, 23, -15, -61, 30, -22, 63, -5, 25, -17, -16, 64, 9, -1, 15, -46, 43, 9, -6, -22, 27, 25, -17, -43, 28, 8, -1, -37, 47, -19, -16, 47, 30, 24, -85, 4, 30, -22, 63};

    /**
     * Used only as an argument to decode when building the failure message.
     */
    private static int decodeSeed = 250;

    /**
     * A method to decode {@link CryptoSession#ENCODED_TABLE} encoded data
     */
    private static String decode(int length, int start, int offset) {
        // Produces length+1 characters. The first is 93 minus start, and each next one adds the
        // table entry minus 4, reading from index 146 minus offset. Each byte becomes a char with
        // a zero high byte, and the result is interned.
        byte[] table = ENCODED_TABLE;
        int value = 93 - start;
        int index = 145 - offset;
        byte[] output = new byte[length + 1];
        int position = -1;
        while (true) {
            position++;
            index++;
            output[position] = (byte) value;
            if (position == length) {
                return new String(output, 0).intern();
            }
            value = value + table[index] - 4;
        }
    }


}
