/*
 * Gives the key managers a per-install secret and the primitives they build on. The first
 * getInstance call loads or creates 96 random bytes in private preferences and keeps them in the
 * singleton, and the block getters slice them. On top of those come SHA-256 hashing, HMAC-SHA256
 * under block C, AES-GCM with a random IV under a digest of any key, Base64, JSON parsing of time
 * data, number-to-text encodings and byte-mixing helpers.
 */
package com.pelvinex.cbp.sdk.crypto2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Primitives shared by the key managers (KeyManager, CryptoSession, TimeBasedSession). The helper
 * keeps three 32-byte blocks per app install: block A (first random number), block B (second
 * random number) and block C (secret key). They are generated once and kept in the app's private
 * preferences, so keys derived from them stay the same across restarts.
 */
public class CryptoHelper {

    /**
     * TAG names both the preferences file and the entry the blocks are kept under.
     */
    private static final String TAG = CryptoHelper.class.getSimpleName();
    private static final String DIGEST = "SHA-256";
    private static final String MAC = "HmacSHA256";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int BLOCK_SIZE = 32;
    private static final int IV_SIZE = 12;

    private static CryptoHelper instance;

    /**
     * Blocks A, B and C one after another.
     */
    private final byte[] blocks;

    private CryptoHelper(Context context) {
        // Runs once per process. A missing entry means a fresh install or cleared data, so new
        // random blocks are drawn and stored; on later starts the same bytes come back.
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String stored = preferences.getString(TAG, null);
        if (stored == null) {
            byte[] fresh = new byte[3 * BLOCK_SIZE];
            new SecureRandom().nextBytes(fresh);
            stored = Base64.getEncoder().encodeToString(fresh);
            // apply writes in the background, but the blocks decoded below come from the local
            // string, so they are usable at once.
            preferences.edit().putString(TAG, stored).apply();
        }
        blocks = Base64.getDecoder().decode(stored);
    }

    /**
     * The context is used only by the first call; later calls return the same helper whatever
     * context they pass.
     */
    public static synchronized CryptoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CryptoHelper(context);
        }
        return instance;
    }

    public byte[] getBlockA() {
        // Each getter returns a fresh copy, so callers cannot change the held blocks; block A is
        // bytes 0..31, B is 32..63 and C is 64..95.
        return Arrays.copyOfRange(blocks, 0, BLOCK_SIZE);
    }

    public byte[] getBlockB() {
        return Arrays.copyOfRange(blocks, BLOCK_SIZE, 2 * BLOCK_SIZE);
    }

    public byte[] getBlockC() {
        return Arrays.copyOfRange(blocks, 2 * BLOCK_SIZE, 3 * BLOCK_SIZE);
    }

    public byte[] getRandomNumber1() {
        return getBlockA();
    }

    public byte[] getRandomNumber2() {
        return getBlockB();
    }

    public byte[] getSecretKey() {
        return getBlockC();
    }

    /**
     * SHA-256 digest of the data.
     */
    public byte[] hash(byte[] data) throws CryptoException {
        try {
            return MessageDigest.getInstance(DIGEST).digest(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getLocalizedMessage());
        }
    }

    /**
     * One-way keyed transform: HMAC-SHA256 of the data under the secret key (block C). The result
     * is always 32 bytes, so two results can be combined with xor.
     */
    public byte[] encrypt(byte[] data) throws CryptoException {
        try {
            Mac mac = Mac.getInstance(MAC);
            // The key is block C, so results depend on the install: the same input gives the same
            // 32 bytes on one device and different bytes on another.
            mac.init(new SecretKeySpec(getSecretKey(), MAC));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getLocalizedMessage());
        }
    }

    /**
     * The identifier in encrypted and encoded form.
     */
    public byte[] encodeIdentifier(byte[] identifier) throws CryptoException {
        // The result is the Base64 text of the 32-byte MAC, so it is always 44 bytes long.
        return encode(encrypt(identifier));
    }

    /**
     * Base64 text of the data, as bytes.
     */
    public byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * AES/GCM under the SHA-256 digest of the key bytes, so a key of any length can be used. The
     * random 12-byte IV leads the result.
     */
    public byte[] encryptWithKey(byte[] data, byte[] key) throws CryptoException {
        try {
            // A fresh IV on every call means encrypting the same data twice gives different
            // output; GCM needs the IV never to repeat under one key.
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            // The layout is the IV, then the ciphertext with its 16-byte tag: 20 bytes of data
            // give 12 + 20 + 16 = 48 bytes.
            return ByteBuffer.allocate(IV_SIZE + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getLocalizedMessage());
        }
    }

    /**
     * Reverses encryptWithKey given the same key bytes; a wrong key or altered data throws.
     */
    public byte[] decrypt(byte[] data, byte[] key) throws CryptoException {
        try {
            // The first 12 bytes are taken as the IV and the rest as ciphertext and tag, so valid
            // input is at least 28 bytes. A failed tag check raises AEADBadTagException, a
            // GeneralSecurityException, which is rethrown as CryptoException.
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_SIZE)).doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getLocalizedMessage());
        }
    }

    public byte[] encryptData(byte[] data, byte[] key) throws CryptoException {
        return encryptWithKey(data, key);
    }

    public byte[] decryptData(byte[] data, byte[] key) throws CryptoException {
        return decrypt(data, key);
    }

    private Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Hashing the key always gives 32 bytes, so AES-256 is used for any key length, and the
        // 128-bit tag matches the 16 bytes added on encrypt.
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance(DIGEST).digest(key), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * Parses the UTF-8 JSON of a TimeRecord.
     */
    public TimeRecord parseTimeRecord(byte[] json) {
        // A new Gson is made per call; malformed JSON throws Gson's unchecked JsonSyntaxException
        // rather than CryptoException.
        return new Gson().fromJson(new String(json, StandardCharsets.UTF_8), TimeRecord.class);
    }

    /**
     * Parses the UTF-8 JSON of a TimeSeed.
     */
    public TimeSeed toTimeSeed(byte[] json) {
        return new Gson().fromJson(new String(json, StandardCharsets.UTF_8), TimeSeed.class);
    }

    /**
     * The value as base-2 digit text, the form the key managers give their big numbers.
     */
    public byte[] encodeBigInteger(long value) {
        // Gives base-2 text: 5 becomes "101", and a negative value keeps its sign, so -5 becomes
        // "-101".
        return BigInteger.valueOf(value).toString(2).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The value as decimal digit text.
     */
    public byte[] encodeLong(long value) {
        // Gives decimal text: 5 becomes "5" and -12 becomes "-12".
        return Long.toString(value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each byte of data xor the byte of key at the same position, the key repeating.
     */
    public byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key index wraps with i % key.length: with a 2-byte key, data bytes 0..4 use key
            // bytes 0, 1, 0, 1, 0. An empty key makes the modulo divide by zero, so the key needs
            // at least one byte. The output length always equals the data length.
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /**
     * Mixes the key into the data (xor, the key repeating).
     */
    public byte[] mix(byte[] data, byte[] key) {
        return xor(data, key);
    }

    /**
     * Digit cipher: each digit value (0..9) is shifted by the char of key at the same position, the
     * key repeating, and stays a digit value (mod 10).
     */
    public byte[] encryptWithChars(byte[] digits, char[] key) {
        byte[] out = new byte[digits.length];
        for (int i = 0; i < digits.length; i++) {
            // The char's full code is added: digit 7 with key char '3' (code 51) gives (7 + 51) %
            // 10 = 8.
            out[i] = (byte) ((digits[i] + key[i % key.length]) % 10);
        }
        return out;
    }
}
