package com.pelvinex.cbp.sdk.crypto2;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvinex.cbp.cryptoapi.log.CryptoLogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * This class manages the generation, saving and deletion of encryption/decryption keys on a device.
 */
public class KeyManager {
    // Log tag
    public static final String TAG = KeyManager.class.getSimpleName();

    private BigInteger secretValue;    // 256 bit random number

    /**
     * The identifier bytes.
     */
    private byte[] identifier;          // This is not always used

    /**
     * The filename to allow for multiple stored records.
     */
    private String fileName;

    /**
     * The application context for this activity
     */
    private Context appContext;

    /**
     * The utility functions
     */
    private CryptoHelper helper;

    /**
     * InitKeysAndIdentifier constructor
     * @param appContext  The application context
     * @param identifier A string to use to generate the identifier.
     * @param fingerprint A string to use to generate the file name.
     * @throws CryptoException e
     */
    public KeyManager(Context appContext, String identifier, String fingerprint) throws CryptoException {
        // Throws NullPointerException for a null identifier, so the later null checks only matter
        // after clear().
        this.identifier = identifier.getBytes(StandardCharsets.UTF_8);
        this.fileName = fingerprint;
        this.appContext = appContext;
        // The helper is a shared singleton, so its random numbers and secret key are shared with
        // every other user.
        helper = CryptoHelper.getInstance(appContext);  // get the initialized singleton
        // Each instance gets a new secret, so data encrypted by one instance needs the same
        // instance to decrypt it.
        generateSecret();  // sets the secret_value
    }

    /**
     * Constructs the encrypted payload from the key parts and the identifier.
     * @return  The encrypted and encoded payload.
     */
    public byte[] buildEncryptedPayload() throws CryptoException {
        byte[] encryptedResult;

        // Construct the encryption payload.
        // Prepare and encrypt all data.
        boolean hasIdentifier = identifier != null && identifier.length > 0;
        byte[] idBytes = null;
        if (hasIdentifier) {
            idBytes = helper.encodeIdentifier(identifier);
        }

        byte[] randomNumber1 = helper.getRandomNumber1();

        byte[] randomNumber2 = helper.getRandomNumber2();

        byte[] key;
        // Construct the plainText.
        if (hasIdentifier) {
            // The layout is randomNumber1, then randomNumber2, then the encoded identifier when
            // there is one; the reader must split it in the same order.
            key = new byte[randomNumber1.length + randomNumber2.length + idBytes.length];
        } else {
            key = new byte[randomNumber1.length + randomNumber2.length];
        }

        System.arraycopy(randomNumber1, 0, key, 0, randomNumber1.length);
        System.arraycopy(randomNumber2, 0, key, randomNumber1.length, randomNumber2.length);

        if (hasIdentifier) {
            System.arraycopy(idBytes, 0, key, randomNumber1.length + randomNumber2.length, idBytes.length);
        }

        // Encrypt the payload.
        byte[] encryptedKeyWithRSA = helper.encrypt(key);  // bytes

        // Only the sizes of the key material are logged.
        int labelLength = labelKey & 0x78;
        // Only lengths are logged here, never the key bytes.
        CryptoLogger.debug(TAG, decode(labelLength, labelLength, ENCODED_LABELS[61]) + key.length + decode(ENCODED_LABELS[80],ENCODED_LABELS[8], ENCODED_LABELS[80]));
        CryptoLogger.debug(TAG, decode(labelKey & 0x78,ENCODED_LABELS[8],ENCODED_LABELS[61]) + encryptedKeyWithRSA.length + decode(ENCODED_LABELS[80],ENCODED_LABELS[8],ENCODED_LABELS[80]));
        encryptedResult = helper.encode(encryptedKeyWithRSA); // return encoded data

        return encryptedResult;
    }

    /**
     * Using the secret value as the key encrypt the data.
     * @param data The data to encrypt
     * @return The encrypted data
     */
    public byte[] encryptData(byte[] data) throws CryptoException {
         return encryptWithKey(data, secretValue);
    }

    /**
     * Encrypts the data with the given key.
     */
    public byte[] encryptWithKey(byte[] data, BigInteger key) throws CryptoException {
        // The key is the secret written as binary digits in the platform default charset, not its
        // raw bytes.
        return helper.encryptData(data, key.toString(2).getBytes());
    }

    /**
     * Generates the 256 bit random secret value.
     */
    private void generateSecret() throws CryptoException {

        SecureRandom hardwareKeyGenerator;
        byte start = ENCODED_LABELS[80];
        int position = start | 0x20;
        // A starting value that is replaced below; it is kept only when the secure generator
        // cannot be created.
        secretValue = new BigInteger(decode(start, position, position | 0xd));

        try {
            hardwareKeyGenerator = SecureRandom.getInstance(decode(ENCODED_LABELS[71],
                    ENCODED_LABELS[71]|64, ENCODED_LABELS[9]+1));
            // The result has up to 256 bits; leading zero bits make the binary string shorter than
            // 256 characters.
            secretValue = new BigInteger(256, hardwareKeyGenerator);

        } catch (NoSuchAlgorithmException e) {
             CryptoLogger.info(TAG, e.getLocalizedMessage());
            throw new CryptoException(decode(ENCODED_LABELS[28]-1,
                ENCODED_LABELS[2]+1, ENCODED_LABELS[1])+e.getLocalizedMessage());
        }
    }

    public byte[] getEncryptedSecret() throws CryptoException {
        return encryptSecret(secretValue);
    }

    /**
     * Encrypts the given value together with the secret key of the helper.
     * @param data The data to encrypt
     * @return the encrypted and encoded data
     */
    public byte[] encryptSecret(BigInteger data) throws CryptoException {
        byte[] encryptedResult;

        // Construct the encryption payload.
        // Prepare and encrypt all data.
        byte[] secretInBytes        = data.toString(2).getBytes();
        byte[] keySkyhookFootWrap  = helper.getSecretKey();  // secret magic key

        // Construct the plainText from key elements.
        byte[] key;
        // The layout is the binary-digit secret followed by the helper's secret key.
        key = new byte[secretInBytes.length + keySkyhookFootWrap.length];

        System.arraycopy(secretInBytes,        0, key, 0,                      secretInBytes.length);
        System.arraycopy(keySkyhookFootWrap,  0, key, secretInBytes.length, keySkyhookFootWrap.length);

       // Only the sizes of the key material are logged.
       CryptoLogger.info(TAG, decode(labelKey & 0x78,142,ENCODED_LABELS[61]) + key.length + decode(ENCODED_LABELS[80],ENCODED_LABELS[8], ENCODED_LABELS[80]));

        // Encrypt the payload.
        byte[] encryptedKeyWithRSA = helper.encrypt(key);  // bytes

        CryptoLogger.info(TAG, decode(labelKey & 0x78,ENCODED_LABELS[80],ENCODED_LABELS[61]) + encryptedKeyWithRSA.length + decode(ENCODED_LABELS[80],ENCODED_LABELS[8],ENCODED_LABELS[80]));

        encryptedResult = helper.encode(encryptedKeyWithRSA); // return encoded data

        return encryptedResult;
    }

    /**
     * Decrypts with the encrypted form of this instance's secret, so it must be the same
     * KeyManager that supplied the key when encrypting.
     */
    public TimeRecord decryptRecord(byte[] encodedAndEncryptedData) throws CryptoException {
        byte[] keyData = getEncryptedSecret();

        byte[] encryptedData = helper.decryptData(encodedAndEncryptedData, keyData);
        return helper.parseTimeRecord(encryptedData);
    }

    public byte[] deriveKey() throws CryptoException {

        // Construct the encryption payload.
        byte[] skyhookFootwrapEncoded                = helper.getRandomNumber1();
        byte[] skyhookLatLonEncoded                  = helper.getSecretKey();  // secret magic key
        byte[] skyhookBarrometricEncoded             = helper.getRandomNumber2();

        // Get our plainText from all the key elements.
        byte[] plainText;
        // The order differs from buildEncryptedPayload: randomNumber1, then secret key, then
        // randomNumber2.
        plainText = new byte[skyhookFootwrapEncoded.length + skyhookBarrometricEncoded.length + skyhookLatLonEncoded.length];

        System.arraycopy(skyhookFootwrapEncoded, 0, plainText, 0,                                                 skyhookFootwrapEncoded.length);
        System.arraycopy(skyhookLatLonEncoded,   0, plainText, skyhookFootwrapEncoded.length, skyhookLatLonEncoded.length);
        System.arraycopy(skyhookBarrometricEncoded, 0, plainText, skyhookFootwrapEncoded.length + skyhookLatLonEncoded.length, skyhookBarrometricEncoded.length);

        // Encrypt the payload.
        byte[] plainTextEncrypted = helper.encrypt(plainText);

        // append the identifier
        byte[] idBytes = null;
        // The raw identifier bytes are appended after the first encryption, and the result is
        // encrypted again.
        if (identifier != null && identifier.length > 0) {
            idBytes = new byte[plainTextEncrypted.length + identifier.length];
            System.arraycopy(plainTextEncrypted, 0, idBytes, 0, plainTextEncrypted.length);
            System.arraycopy(identifier,     0, idBytes, plainTextEncrypted.length, identifier.length);
        }

        // Encrypt and encode the payload.
        return helper.encode(helper.encrypt(idBytes != null ? idBytes : plainTextEncrypted));
    }

    /**
     * @param timeRecord A record instance
     */
    public void saveRecord(TimeRecord timeRecord) throws CryptoException {
        // The record is turned into UTF-8 JSON and encrypted with the derived key before it is
        // stored.
        Gson gson = new Gson();
        FileStorage fileStorage = new FileStorage(appContext, fileName);
        byte[] skyhookSave = helper.encryptData(gson.toJson(timeRecord).getBytes(StandardCharsets.UTF_8), deriveKey());

        if (fileStorage.filesExist()) {
            // Clearing first empties the whole storage directory, including other fingerprints'
            // files.
            fileStorage.clearDirectory();
        }

        // Save the file.
        fileStorage.writeBytes(skyhookSave);
    }

    /**
     * Retrieves an encrypted/encoded version of the identifier.
     * @return The encrypted/encoded identifier
     */
    public byte[] getIdentifier() throws CryptoException {
        return helper.encodeIdentifier(identifier);
    }

    /***
     * Identifies whether a record file has been saved on the device.
     */
    public boolean isStored() {
        FileStorage fileStorage = new FileStorage(appContext, fileName );
        return fileStorage.filesExist();
    }

    /**
     * Provides a way to clear out the secrets held by the library. This is used to prevent the
     * secret_value, identifier, etc from persisting in memory outside the scope of this class.
     */
    public void clear() {
        // Only drops references; the old BigInteger and byte array are not overwritten and stay in
        // memory until collected. Later calls that use identifier or fileName are affected.
        secretValue = BigInteger.ZERO;
        identifier = null;
        fileName = null;
    }

    private static final byte[] ENCODED_LABELS = {
            101,26,109,-79,-5,25,-17,-16,64,9,
            -1,15,-46,43,9,-6,-22,27,25,-17,
            -43,28,8,-1,-37,47,-19,-16,40,33,
            23,-15,-61,30,-22,63,34,17,4,5,
            9,-80,75,2,13,-5,17,-13,23,-11,
            -65,69,-61,84,6,1,5,-7,17,-78,
            54,19,17,-6,15,2,-73,50,43,-4,
            -7,7,17,-78,5,-7,-3,-12,35,6,
            0,-3,-5,25,-17,-16,64,9,-1,15,
            -46,43,9,-6,-22,27,25,-17,-43,28,
            8,-1,-37,47,-22,-13,47,30,24,-85,
            4,30,-22,63,-5,25,-17,-16,64,9,
            -1,15,-46,43,9,-6,-22,27,25,-17,
            -43,28,8,-1,-37,47,-22,-13,40,33,
            23,-15,-61,30,-22,63,-5,25,-17,-16,
            64,9,-1,15,-46,43,9,-6,-22,27,
            25,-17,-43,28,8,-1,-37,47,-19,-16,
            47,30,24,-85,4,30,-22,63
    };

    private static int labelKey = 162;

    /**
     * de-obfuscate the strings
     * Iterate through the ENCODED_LABELS translating with a small algorithm
     * @param count The number of characters to decode, minus one
     * @param position Determines the start place in ENCODED_LABELS
     * @param seed Determines the first character
     * @return The de-obfuscated string
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static String decode(int count, int position, int seed) {
        byte[] out = new byte[1+count];
        // Produces count + 1 bytes: the first is 93 - seed, then each adds ENCODED_LABELS[index] -
        // 4, starting at index 146 - position.
        for (int pos=0, value=93-seed, index=146-position; ;) {
            out[pos] = (byte)(value); if ( ++pos == 1+count) { return new String(out,0).intern(); } value = value+(ENCODED_LABELS[index] - 4); index++;
        }
    }
}
