package com.pelvinex.cbp.stubs;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.pelvinex.cbp.sdk.crypto.JniCrypto;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (tests only) for the native crypto library that {@link JniCrypto} loads, used under
 * Robolectric (registered in robolectric.properties). Robolectric makes the library load a no-op
 * and sends each native method here. The key scheme is {@link NativeScheme}.
 * <p>
 * Short family (crypto.CryptoProvider): c/d seal/open under a storage key; b unwraps what a server
 * wrapped for the device; e is 3DES-CBC, f the retail MAC, u the cryptogram; s/t 3DES-CBC with
 * PKCS#5 padding; q an HMAC signature under SDAR; r/v/w the storage keys; h the certificate ids; __
 * the device's identifier.
 * Long family (crypto.JniCryptoBridge, bridge.CryptoBridge): seal/open under the DEK, the IWK and the
 * library's server key; DEKs and library keys are AES-256.
 */
@Implements(value = JniCrypto.class, isInAndroidSdk = false)
public class ShadowJniCrypto {

    /** Stands for the secret the library keeps on the device; its IWK and server key derive from it. */
    private static final byte[] LIBRARY_KEY = NativeScheme.random(32);

    private static KeyPair[] certificateKeys;

    /** Keys set by onboardIssuerKeys; until then the library's own keys are used. */
    private byte[] iwk = NativeScheme.hmac(LIBRARY_KEY, "IWK".getBytes(StandardCharsets.US_ASCII));
    private byte[] serverKey = NativeScheme.hmac(LIBRARY_KEY, "VTS".getBytes(StandardCharsets.US_ASCII));

    /** Version check: success. */
    @Implementation
    protected static int x(byte[] secseData, byte[] caSALT, byte[] currTime) {
        return 0;
    }

    /** Unwraps data a server wrapped for this device (NativeScheme.wrapForDevice). */
    @Implementation
    protected byte[] b(byte[] dar, byte[] wrapped, byte[] sdar) {
        return NativeScheme.unwrapOnDevice(wrapped, dar, sdar);
    }

    @Implementation
    protected byte[] c(byte[] key, byte[] data) {
        return NativeScheme.seal(key, data);
    }

    @Implementation
    protected byte[] d(byte[] key, byte[] data) {
        return NativeScheme.open(key, data);
    }

    /** 3DES-CBC of the data (zero-padded to whole blocks) under the token key. */
    @Implementation
    protected byte[] e(byte[] key, byte[] data, byte[] iv, byte[] sdar) {
        return tripleDES(data, key, iv);
    }

    /** Retail MAC of the data under the token key. */
    @Implementation
    protected byte[] f(byte[] key, byte[] data, byte[] sdar) {
        return NativeScheme.retailMac(key, data);
    }

    /** TLV of the certificate ids: tag (0 integrity, 1 confidentiality), 2-byte little-endian length, id. */
    @Implementation
    protected byte[] h() {
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        KeyPair[] keys = certificateKeys();
        for (int tag = 0; tag < keys.length; tag++) {
            byte[] id = HexFormat.of().withUpperCase().formatHex(
                    Arrays.copyOf(sha256(keys[tag].getPublic().getEncoded()), 8)).getBytes(StandardCharsets.US_ASCII);
            tlv.write(tag);
            tlv.write(id.length & 0xff);
            tlv.write(id.length >> 8);
            tlv.write(id, 0, id.length);
        }
        return tlv.toByteArray();
    }

    /** Signature of the given data with the device's SDAR. */
    @Implementation
    protected byte[] q(byte[] data, byte[] sdar) {
        return NativeScheme.hmac(NativeScheme.aesKey(sdar), data);
    }

    @Implementation
    protected StorageKeys r(String encryptedDpm, String deviceId, String walletAccountId, String signExpo,
                            String encExpo) {
        String[] keys = NativeScheme.storageKeys(encryptedDpm, deviceId, walletAccountId);
        StorageKeys storageKeys = new StorageKeys();
        storageKeys.setDar(keys[0]);
        storageKeys.setSdar(keys[1]);
        return storageKeys;
    }

    @Implementation
    protected byte[] s(byte[] data, byte[] iv, byte[] key) {
        return tripleDes(Cipher.ENCRYPT_MODE, "PKCS5Padding", key, data, iv);
    }

    @Implementation
    protected byte[] t(byte[] data, byte[] iv, byte[] key) {
        return tripleDes(Cipher.DECRYPT_MODE, "PKCS5Padding", key, data, iv);
    }

    /** Cryptogram: retail MAC under the token key over the three data parts. */
    @Implementation
    protected byte[] u(byte[] key, byte[] sdar, byte[] first, byte[] second, byte[] third, byte[] iv,
                       byte[] helper) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] part : new byte[][] {first, second, third}) {
            if (part != null) {
                data.write(part, 0, part.length);
            }
        }
        return NativeScheme.retailMac(key, data.toByteArray());
    }

    /** Storage keys in the current form (64 hex characters) that stand for the same AES keys. */
    @Implementation
    protected StorageKeys v(byte[] dar, byte[] sdar) {
        StorageKeys storageKeys = new StorageKeys();
        storageKeys.setDar(HexFormat.of().formatHex(NativeScheme.aesKey(dar)));
        storageKeys.setSdar(HexFormat.of().formatHex(NativeScheme.aesKey(sdar)));
        return storageKeys;
    }

    /** 0 when the key is not in the current form and needs the upgrade v. */
    @Implementation
    protected int w(byte[] sdar) {
        return sdar != null && new String(sdar, StandardCharsets.US_ASCII).matches("[0-9a-fA-F]{64}") ? 1 : 0;
    }

    /** The device's identifier: SHA-256 over the app's package, the device's ANDROID_ID and build, in hex. */
    @Implementation
    protected byte[] __() {
        Context app = RuntimeEnvironment.getApplication();
        String device = app.getPackageName() + "|" + Build.FINGERPRINT + "|"
                + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return HexFormat.of().withUpperCase().formatHex(sha256(device.getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** A new DEK: 32 bytes from the seed and fresh randomness. */
    @Implementation
    protected byte[] generateDek(byte[] seed) {
        return NativeScheme.hmac(NativeScheme.random(32), seed);
    }

    @Implementation
    protected byte[] encryptData(byte[] dek, byte[] data) {
        return NativeScheme.seal(dek, data);
    }

    @Implementation
    protected byte[] decryptData(byte[] dek, byte[] data) {
        return NativeScheme.open(dek, data);
    }

    /** Retail MAC of the data under the key (data first, as the bridges' computeMac passes it). */
    @Implementation
    protected byte[] ISO9797MAC(byte[] data, byte[] key) {
        return NativeScheme.retailMac(key, data);
    }

    /** Opens data sealed for the library's server key and seals it under the DEK for storage. */
    @Implementation
    protected byte[] decryptEncryptForStorage(byte[] dek, byte[] data) {
        return NativeScheme.seal(dek, NativeScheme.open(serverKey, data));
    }

    /** Seals data under a key (read back by initBindJava2JNI). */
    @Implementation
    protected byte[] getCerts(byte[] data, byte[] key) {
        return NativeScheme.seal(key, data);
    }

    @Implementation
    protected byte[] initBindJava2JNI(byte[] data, byte[] key) {
        return NativeScheme.open(key, data);
    }

    /** 3DES-CBC of the data (zero-padded to whole blocks) under the key (read back by initJava2JNI). */
    @Implementation
    protected byte[] tripleDES(byte[] data, byte[] key, byte[] iv) {
        return tripleDes(Cipher.ENCRYPT_MODE, "NoPadding", key, Arrays.copyOf(data, (data.length + 7) / 8 * 8), iv);
    }

    @Implementation
    protected byte[] initJava2JNI(byte[] data, byte[] key, byte[] iv) {
        return tripleDes(Cipher.DECRYPT_MODE, "NoPadding", key, data, iv);
    }

    @Implementation
    protected byte[] encryptForVTS(byte[] data) {
        return NativeScheme.seal(serverKey, data);
    }

    @Implementation
    protected byte[] decryptVTSData(byte[] data) {
        return NativeScheme.open(serverKey, data);
    }

    @Implementation
    protected byte[] encryptWithIWK(byte[] data) {
        return NativeScheme.seal(iwk, data);
    }

    @Implementation
    protected byte[] decryptWithIWK(byte[] data) {
        return NativeScheme.open(iwk, data);
    }

    @Implementation
    protected byte[] decryptWithIwkToEncryptWithDek(byte[] dek, byte[] data) {
        return NativeScheme.seal(dek, NativeScheme.open(iwk, data));
    }

    /** Takes the issuer's keys: the server key (cmk) and the IWK; the DEK is always passed per call. */
    @Implementation
    protected void onboardIssuerKeys(byte[] cmk, byte[] dek, byte[] iwk) {
        this.serverKey = cmk.clone();
        this.iwk = iwk.clone();
    }

    /** Scrubs the given buffer (CryptoEngine.wipe). */
    @Implementation
    protected void initiateCrypto(byte[] buffer) {
        Arrays.fill(buffer, (byte) 0);
    }

    /** Re-seals a blob from the old key to the new one. */
    @Implementation
    protected byte[] upgradeLuk(byte[] blob, String oldKey, String newKey) {
        return reseal(blob, oldKey, newKey);
    }

    @Implementation
    protected byte[] upgradeDek(byte[] blob, String oldKey, String newKey) {
        return reseal(blob, oldKey, newKey);
    }

    private static byte[] reseal(byte[] blob, String oldKey, String newKey) {
        return NativeScheme.seal(newKey.getBytes(StandardCharsets.UTF_8),
                NativeScheme.open(oldKey.getBytes(StandardCharsets.UTF_8), blob));
    }

    /** 3DES-CBC; a 16-byte key is K1||K2 (K3 = K1). */
    private static byte[] tripleDes(int mode, String padding, byte[] key, byte[] data, byte[] iv) {
        byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
        if (key.length == 16) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/" + padding);
            cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw NativeScheme.failure(e);
        }
    }

    private static synchronized KeyPair[] certificateKeys() {
        if (certificateKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                certificateKeys = new KeyPair[] {generator.generateKeyPair(), generator.generateKeyPair()};
            } catch (GeneralSecurityException e) {
                throw NativeScheme.failure(e);
            }
        }
        return certificateKeys;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw NativeScheme.failure(e);
        }
    }
}
