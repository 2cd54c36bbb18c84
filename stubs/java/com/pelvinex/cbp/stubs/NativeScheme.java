package com.pelvinex.cbp.stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (tests only): the key scheme of the native crypto library, shared by the library's
 * stand-in ({@link ShadowJniCrypto}) and the server side that makes data for a device.
 * <ul>
 * <li>Device perso data: {@code encryptedDPM} is Base64 of a 32-byte perso secret. DAR and SDAR
 * are hex of HMAC-SHA256(secret, "DAR|deviceId|walletAccountId") and of the same with "SDAR".</li>
 * <li>Key material given as 64 hex characters is the AES-256 key itself; any other material is
 * hashed with SHA-256 into one.</li>
 * <li>Data wrapped for a device is Base64 of AES-256-GCM (12-byte nonce first, 16-byte tag last)
 * under HMAC-SHA256(key of DAR, key of SDAR).</li>
 * <li>MACs are ISO 9797-1 algorithm 3 (retail MAC: single-DES CBC under K1, last block through
 * DES-decrypt K2 and DES-encrypt K1) with padding method 2, under a 16-byte key K1||K2.</li>
 * </ul>
 * A failed operation throws IllegalStateException, as the library reports a failure to Java.
 */
public final class NativeScheme {

    private static final SecureRandom RANDOM = new SecureRandom();

    private NativeScheme() {
    }

    /**
     * A new encryptedDPM, as the server puts it in the device perso data.
     */
    public static String newEncryptedDpm() {
        return Base64.getEncoder().encodeToString(random(32));
    }

    /**
     * The two storage keys the device derives from its perso data: {DAR, SDAR}.
     */
    public static String[] storageKeys(String encryptedDpm, String deviceId, String walletAccountId) {
        byte[] secret = base64(encryptedDpm.getBytes(StandardCharsets.US_ASCII));
        String info = "|" + deviceId + "|" + walletAccountId;
        return new String[] {
                HexFormat.of().formatHex(hmac(secret, ("DAR" + info).getBytes(StandardCharsets.UTF_8))),
                HexFormat.of().formatHex(hmac(secret, ("SDAR" + info).getBytes(StandardCharsets.UTF_8)))};
    }

    /**
     * Wraps data (a key, token info) for the device that holds the given storage keys.
     */
    public static String wrapForDevice(byte[] data, String dar, String sdar) {
        byte[] kek = transportKey(dar.getBytes(StandardCharsets.UTF_8), sdar.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(seal(kek, data));
    }

    /**
     * Reverse of {@link #wrapForDevice}, given the wrapped text's bytes and the key files' bytes.
     */
    public static byte[] unwrapOnDevice(byte[] wrapped, byte[] dar, byte[] sdar) {
        return open(transportKey(dar, sdar), base64(wrapped));
    }

    /**
     * ISO 9797-1 MAC algorithm 3 with padding method 2.
     */
    public static byte[] retailMac(byte[] key, byte[] data) {
        try {
            byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            padded[data.length] = (byte) 0x80;
            SecretKeySpec k1 = new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES");
            SecretKeySpec k2 = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(new byte[8]));
            byte[] chained = cbc.doFinal(padded);
            byte[] last = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
            Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
            ecb.init(Cipher.DECRYPT_MODE, k2);
            last = ecb.doFinal(last);
            ecb.init(Cipher.ENCRYPT_MODE, k1);
            return ecb.doFinal(last);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    /**
     * The AES-256 key that key material stands for.
     */
    public static byte[] aesKey(byte[] material) {
        String text = new String(material, StandardCharsets.US_ASCII);
        if (text.matches("[0-9a-fA-F]{64}")) {
            return HexFormat.of().parseHex(text);
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(material);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    /**
     * AES-256-GCM under the key of the given material: nonce, then ciphertext and tag.
     */
    public static byte[] seal(byte[] keyMaterial, byte[] data) {
        try {
            byte[] nonce = random(12);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey(keyMaterial), "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = gcm.doFinal(data);
            byte[] out = Arrays.copyOf(nonce, nonce.length + sealed.length);
            System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    /**
     * Reverse of {@link #seal}; fails for data not sealed under that key.
     */
    public static byte[] open(byte[] keyMaterial, byte[] sealed) {
        try {
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey(keyMaterial), "AES"),
                    new GCMParameterSpec(128, sealed, 0, 12));
            return gcm.doFinal(sealed, 12, sealed.length - 12);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw failure(e);
        }
    }

    /**
     * HMAC-SHA256.
     */
    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * The exception the library reports a failed operation with.
     */
    static IllegalStateException failure(Exception cause) {
        return new IllegalStateException("native crypto operation failed", cause);
    }

    private static byte[] transportKey(byte[] dar, byte[] sdar) {
        return hmac(aesKey(dar), aesKey(sdar));
    }

    private static byte[] base64(byte[] text) {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw failure(e);
        }
    }
}
