/*
 * Exposes key generation, data encryption and decryption, MAC, Triple DES, certificate and binding
 * operations through one lazily created CryptoCipher instance. Most public methods build a
 * CryptoTask with an operation number and up to three byte-array inputs. They block on
 * execute().get() until the native CryptoApi call ends, then read getResult, which rethrows any
 * recorded failure as BridgeException. Several paths wrap data with NoOpCipher using the value of
 * fetchKey. The PRIMARY, storage and re-encrypt paths pass the bytes saved in CryptoStorage as the
 * first native input. initialize must run first, since it sets the context and the native backend.
 */
package com.pelvinex.cbp.bridge;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvinex.cbp.bridge.api.CryptoCipher;
import com.pelvinex.cbp.bridge.error.BridgeException;
import com.pelvinex.cbp.bridge.log.Logger;
import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.crypto.CryptoApi;
import com.pelvinex.cbp.crypto.CryptoStorage;
import com.pelvinex.cbp.sdk.crypto.CryptoKeys;
import com.pelvinex.cbp.sdk.crypto.JniCrypto;
import com.pelvinex.cbp.sdk.crypto2.CryptoException;
import com.pelvinex.cbp.sdk.crypto2.CryptoSession;
import com.pelvinex.cbp.sdk.crypto2.NoOpCipher;

import java.util.concurrent.ExecutionException;

/**
 * CryptoBridge class provide the methods for default cryptographic operations
 * such as Encrypt and Decrypt Data, Triple DES, etc.
 */
public class CryptoBridge implements CryptoCipher {
    private final static String TAG = CryptoBridge.class.getSimpleName();

    /**
     * Eight zero bytes, one DES block, passed as the third input of every Triple DES task; the
     * array is shared by all calls, so writing into it would change every later result.
     */
    static final byte[] ZERO_IV = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Native backend set once in initialize; every CryptoTask calls through it, so it must be set
     * before the first task runs.
     */
    private CryptoApi jni;
    private String sessionKey = decodeString(encodedStrings[10] - 1, encodedStrings[176], encodedStrings[54]);
    private String endpoint;
    /**
     * Context given on first creation, kept for the bridge's lifetime and handed to every
     * NoOpCipher call.
     */
    private Context context;

    /**
     * Single shared bridge; volatile together with the synchronized factory methods makes the
     * first fully initialized instance visible to all threads.
     */
    private static volatile CryptoCipher instance = null;

    /**
     * CryptoBridge class Constructor
     */
    private CryptoBridge() {
    }

    /**
     * Check the Cryptographic key is valid; generates one if none is ready
     *
     * @param originator
     */
    @Override
    public boolean isValid(String originator) {
        // A key is generated only when CryptoStorage reports no saved data, so repeated calls keep
        // the first key; a failed generation throws BridgeException before anything is saved.
        if (!CryptoStorage.dataExists()) {
            byte[] generateDEK = generateDek(originator);
            byte prefixStart = encodedStrings[8];
            // the generated key itself is not written to the log
            Log.debug(TAG, decodeString(prefixStart, prefixStart | 0x20, encodedStrings[176]));
            // The saved bytes are what the PRIMARY, storage and re-encrypt paths later read back
            // as their first native input.
            CryptoStorage.saveData(generateDEK);
        }
        // Checks the store again instead of assuming saveData worked, so the result reflects what
        // is actually persisted.
        return CryptoStorage.dataExists() ? true : false;
    }

    /**
     * Creates returns the CryptoBridge instance
     *
     * @param context
     */
    public static synchronized CryptoCipher getInstance(Context context) {
        // Builds the default endpoint from the shared table; it takes effect only if no instance
        // exists yet.
        byte endpointStart = encodedStrings[54];
        return createInstance(context, decodeString(endpointStart, endpointStart | 0x39, encodedStrings[33]));
    }

    /**
     * Creates returns the CryptoBridge instance
     *
     * @param context
     * @param endpoint
     */
    public static synchronized CryptoCipher createInstance(Context context, String endpoint) {
        // Context and endpoint are applied only on the first call; later calls return the existing
        // bridge unchanged, whatever arguments they pass.
        if (instance == null) {
            final CryptoBridge b = new CryptoBridge();
            b.setEndpoint(endpoint);
            b.initialize(context);
            // Assigned only after initialize finishes, so other threads never see a bridge without
            // its context and backend.
            instance = b;
        }
        return instance;
    }

    private void initialize(Context context) {
        this.context = context;
        CryptoStorage.init(context);
        jni = new JniCrypto();
    }

    /**
     * CryptoBridge method to encrypt data with the selected key
     *
     * @param data
     * @param memory
     * @return the Encrypted data in byte
     */
    @Override
    public byte[] encrypt(byte[] data, CryptoKeys memory) {
        byte[] beforeEncrypted = null;
        try {
            Logger.debug(TAG, decodeString(-encodedStrings[128], encodedStrings[54], encodedStrings[133]));
            // fetchKey always returns null here, and that null is what NoOpCipher receives as its
            // key.
            byte[] fetchKey = fetchKey();
            NoOpCipher opCipher = new NoOpCipher();
            // Data is wrapped by NoOpCipher first and the native step then works on the wrapped
            // bytes; decrypt undoes the two steps in reverse order.
            beforeEncrypted = opCipher.encrypt(context, data, fetchKey);
            byte[] encrypted = null;
            // A CryptoKeys value other than SECONDARY or PRIMARY falls to default and the method
            // returns null.
            switch (memory) {
                case SECONDARY:
                    // Operation 8 takes the wrapped data as its only input and uses no stored
                    // bytes.
                    CryptoTask encryptTask = new CryptoTask(8);
                    encryptTask.setInput(beforeEncrypted);
                    try {
                        // get() blocks the caller until doInBackground ends; an interruption or
                        // execution failure is only logged, and getResult then either returns
                        // whatever result holds, possibly null, or throws if the task recorded an
                        // error.
                        encryptTask.execute().get();
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e.getLocalizedMessage());
                    } catch (ExecutionException e) {
                        Logger.error(TAG, e.getLocalizedMessage());
                    }
                    encrypted = encryptTask.getResult();
                    break;
                case PRIMARY:
                    CryptoTask dataEncryptTask = new CryptoTask(2);
                    // Stored bytes go first and the wrapped data second, the argument order of
                    // encryptData in operation 2.
                    dataEncryptTask.setInput(CryptoStorage.readData());
                    dataEncryptTask.setSecondInput(beforeEncrypted);
                    try {
                        dataEncryptTask.execute().get();
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e.getLocalizedMessage());
                    } catch (ExecutionException e) {
                        Logger.error(TAG, e.getLocalizedMessage());
                    }
                    encrypted = dataEncryptTask.getResult();
                    break;
                default:
                    break;
            }
            return encrypted;
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            // The checked CryptoException becomes the unchecked BridgeException, the failure type
            // used by every public method here.
            throw new BridgeException(e.getLocalizedMessage());
        }
    }


    /**
     * CryptoBridge method to decrypt data with the selected key
     *
     * @param data
     * @param memory
     * @return the Decrypted data in byte
     */
    @Override
    public byte[] decrypt(byte[] data, CryptoKeys memory) {
        byte[] decrypted = null;
        switch (memory) {
            case SECONDARY:
                // SECONDARY decryption goes through the storage operation 1, not through a
                // counterpart of operation 8 used by encrypt.
                decrypted = decryptStorage(data);
                break;
            case PRIMARY:
                try {
                    Logger.debug(TAG, decodeString(-encodedStrings[128], 201, encodedStrings[133]));
                    byte[] fetchKey = fetchKey();
                    NoOpCipher opCipher = new NoOpCipher();
                    // Native decryption (operation 3) runs before NoOpCipher.decrypt, the reverse
                    // of encrypt's order, with the stored bytes as first input.
                    CryptoTask dataDecryptTask = new CryptoTask(3);
                    dataDecryptTask.setInput(CryptoStorage.readData());
                    dataDecryptTask.setSecondInput(data);
                    try {
                        dataDecryptTask.execute().get();
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e.getLocalizedMessage());
                    } catch (ExecutionException e) {
                        Logger.error(TAG, e.getLocalizedMessage());
                    }
                    byte[] beforeDecrypt = dataDecryptTask.getResult();
                    // After an interruption beforeDecrypt may be null, and it is still passed on
                    // to NoOpCipher.
                    decrypted = opCipher.decrypt(context, beforeDecrypt, fetchKey);
                } catch (CryptoException e) {
                    Logger.error(TAG, e.getLocalizedMessage());
                    throw new BridgeException(e.getLocalizedMessage());
                }
                break;
            default:
                break;
        }
        return decrypted;
    }

    /**
     * Method to initiate Decryption operation in AsyncTask thread
     *
     * @param encryptedData
     * @return decrypted data in byte
     */
    @Override
    public byte[] decryptStorage(byte[] encryptedData) {
        try {
            Logger.debug(TAG, decodeString(-encodedStrings[128], 100, 38));
            // Its return value is not used; only the CryptoException that fetchKey declares is
            // handled below.
            fetchKey();
            CryptoTask cryptoTask = new CryptoTask(1);
            // Stored bytes first and the caller's data second, the order decryptEncryptForStorage
            // receives them in.
            cryptoTask.setInput(CryptoStorage.readData());
            cryptoTask.setSecondInput(encryptedData);
            try {
                cryptoTask.execute().get();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
            return cryptoTask.getResult();
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    /**
     * To computeMac cryptographic operation
     *
     * @param data
     * @param secondData
     * @return result of operation in byte array
     */
    @Override
    public byte[] computeMac(byte[] data, byte[] secondData) {
        try {
            int logStart = -encodedStrings[128];
            Logger.debug(TAG, decodeString(logStart, logStart | 0xc5, encodedStrings[133]));
            byte[] encryptKey = fetchKey();
            NoOpCipher opCipher = new NoOpCipher();
            // Only secondData is wrapped by NoOpCipher; data reaches the MAC operation exactly as
            // given.
            byte[] encrypted = opCipher.encrypt(context, secondData, encryptKey);
            // Operation 5 calls ISO9797MAC with data as first and the wrapped bytes as second
            // argument.
            CryptoTask computeMacTask = new CryptoTask(5);
            computeMacTask.setInput(data);
            computeMacTask.setSecondInput(encrypted);
            try {
                computeMacTask.execute().get();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
            return computeMacTask.getResult();
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    /**
     * Method to perform Triple DES cryptographic operation
     *
     * @param data
     * @param key
     * @return cryptographic operation outcome in byte array data
     */
    @Override
    public byte[] tripleDesEncrypt(byte[] data, byte[] key) {
        byte[] encryptedData = null;
        try {
            int logStart = -encodedStrings[128];
            Logger.debug(TAG, decodeString(logStart, logStart | 0x89, encodedStrings[172]));
            byte[] encryptKey = fetchKey();
            NoOpCipher opCipher = new NoOpCipher();
            // The key, not the data, is wrapped before the native call.
            byte[] encrypted = opCipher.encrypt(context, key, encryptKey);
            CryptoTask tripleDesEncTask = new CryptoTask(4);
            tripleDesEncTask.setInput(data);
            tripleDesEncTask.setSecondInput(encrypted);
            // Operation 4 passes data, wrapped key and ZERO_IV to tripleDES in that order.
            tripleDesEncTask.setThirdInput(ZERO_IV);
            try {
                tripleDesEncTask.execute().get();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
            encryptedData = tripleDesEncTask.getResult();
            return encryptedData;
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    /**
     * Key id is not provided by this implementation
     *
     * @return always null
     */
    @Override
    public String getKeyId() {
        return null;
    }

    /**
     * To initialize BindJava
     *
     * @param byteArray
     * @param extraDataByte
     */
    @Override
    public byte[] initBind(byte[] byteArray, byte[] extraDataByte) {
        // No fetchKey or NoOpCipher step, so both inputs reach initBindJava2JNI unchanged and no
        // CryptoException is handled; a native failure still surfaces from getResult as
        // BridgeException.
        CryptoTask initBindJavaTask = new CryptoTask(11);
        initBindJavaTask.setInput(byteArray);
        initBindJavaTask.setSecondInput(extraDataByte);
        try {
            initBindJavaTask.execute().get();
        } catch (InterruptedException e) {
            Logger.error(TAG, e.getLocalizedMessage());
        } catch (ExecutionException e) {
            Logger.error(TAG, e.getLocalizedMessage());
        }
        return initBindJavaTask.getResult();
    }

    /**
     * To initialize cryptographic operation
     *
     * @param encryptedData
     * @param key
     * @param extraDataByte
     * @return result of crypto operation
     */
    @Override
    public byte[] initJava(byte[] encryptedData, byte[] key, byte[] extraDataByte) {
        // Same pattern as initBind with three inputs passed straight to initJava2JNI in the order
        // received.
        CryptoTask initJavaTask = new CryptoTask(12);
        initJavaTask.setInput(encryptedData);
        initJavaTask.setSecondInput(key);
        initJavaTask.setThirdInput(extraDataByte);
        try {
            initJavaTask.execute().get();
        } catch (InterruptedException e) {
            Logger.error(TAG, e.getLocalizedMessage());
        } catch (ExecutionException e) {
            Logger.error(TAG, e.getLocalizedMessage());
        }
        return initJavaTask.getResult();
    }

    /**
     * Public but not part of the overridden methods; isValid uses it to create the key it then
     * saves. The originator text becomes bytes in the platform default charset (UTF-8 on Android),
     * and a null originator throws NullPointerException before any task starts.
     */
    public byte[] generateDek(String originator) {
        try {
            Logger.debug(TAG, decodeString(-encodedStrings[128], 134, encodedStrings[61] + 1));
            fetchKey();
            // Operation 0 uses only the first input.
            CryptoTask firstCryptoTask = new CryptoTask(0);
            firstCryptoTask.setInput(originator.getBytes());
            try {
                firstCryptoTask.execute().get();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
            return firstCryptoTask.getResult();
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    /**
     * To onboardIssuerKeys for cryptographic operation
     *
     * @param certs
     * @param rsaCert
     * @param caBytes
     */
    @Override
    public void onboardIssuerKeys(byte[] certs, byte[] rsaCert, byte[] caBytes) {
        try {
            Logger.debug(TAG, decodeString(-encodedStrings[128], encodedStrings[221], encodedStrings[172] - 1));
            fetchKey();
            CryptoTask onboardIssuerKeysTask = new CryptoTask(6);
            onboardIssuerKeysTask.setInput(certs);
            onboardIssuerKeysTask.setSecondInput(rsaCert);
            onboardIssuerKeysTask.setThirdInput(caBytes);
            try {
                onboardIssuerKeysTask.execute().get();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
            // The returned value is discarded; the call still rethrows a recorded native failure
            // as BridgeException.
            onboardIssuerKeysTask.getResult();
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    /**
     * To get the certificate for cryptographic operation
     *
     * @param caBytes
     * @param certificate
     */
    @Override
    public byte[] getCerts(byte[] caBytes, byte[] certificate) {
        try {
            fetchKey();
            // Operation 7 passes caBytes then certificate to getCerts; nothing is wrapped.
            CryptoTask getCertsTask = new CryptoTask(7);
            getCertsTask.setInput(caBytes);
            getCertsTask.setSecondInput(certificate);
            try {
                getCertsTask.execute().get();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
            return getCertsTask.getResult();
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    /**
     * AsyncTask class to execute cryptographic operations in a different thread
     */
    class CryptoTask extends AsyncTask<Void, Void, String> {
        /**
         * Runs one CryptoApi call chosen by opType on a background thread and returns a status
         * string; callers set inputs, call execute().get(), then read getResult. Each instance
         * serves one call only, since AsyncTask allows execute only once per task.
         */
        private byte[] result;
        private byte[] input;
        private byte[] secondInput;
        private byte[] thirdInput;
        private int opType;
        /**
         * Set when the native call throws; getResult turns it into BridgeException, so the failure
         * reaches the caller although doInBackground itself returns normally.
         */
        private Exception error;

        /**
         * Delta table for decodeTaskString; its entries also serve as that method's arguments, so
         * editing one entry changes several strings.
         */
        private static final byte[] taskStrings = {61, 11, -119, -124, 25, 6, 1, 7, -5, -15, 32, -20, -2, 0, 12, -2, 43, -2, -5,
                1, -84, 77, -14, -2, 16, -5, -15, -3, -70, 85, -17, -1, 1, -9, -71, 78, -13, 11, -14, 7, 1, -7, -6, 3,
                -9, -73, 82, -14, -5, -71, 65, 13, 5, -11, 2, -7, -81, 63, 0, 15, -13, 4, -3};
        private static int taskStringKey = 95;

        /**
         * CryptoTask class constructor
         *
         * @param opType
         */
        public CryptoTask(int opType) {
            this.opType = opType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... params) {
            try {
                // Operations 6 and 10 return nothing and leave result null, as does any opType
                // without a case; the numbers must match those the bridge methods pass to the
                // constructor.
                switch (opType) {
                    case 0:
                        result = jni.generateDek(input);
                        break;
                    case 2:
                        result = jni.encryptData(input, secondInput);
                        break;
                    case 3:
                        result = jni.decryptData(input, secondInput);
                        break;
                    case 1:
                        result = jni.decryptEncryptForStorage(input, secondInput);
                        break;
                    case 4:
                        result = jni.tripleDES(input, secondInput, thirdInput);
                        break;
                    case 5:
                        result = jni.ISO9797MAC(input, secondInput);
                        break;
                    case 6:
                        jni.onboardIssuerKeys(input, secondInput, thirdInput);
                        break;
                    case 7:
                        result = jni.getCerts(input, secondInput);
                        break;
                    case 8:
                        result = jni.encryptForVTS(input);
                        break;
                    case 9:
                        result = jni.decryptVTSData(input);
                        break;
                    case 10:
                        jni.initiateCrypto(input);
                        break;
                    case 11:
                        result = jni.initBindJava2JNI(input, secondInput);
                        break;
                    case 12:
                        result = jni.initJava2JNI(input, secondInput, thirdInput);
                        break;
                    case 13:
                        result = jni.encryptWithIWK(input);
                        break;
                    case 14:
                        result = jni.decryptWithIWK(input);
                        break;
                    case 15:
                        result = jni.decryptWithIwkToEncryptWithDek(input, secondInput);
                        break;
                }
                // Inputs are dropped only after a successful call; on failure they stay referenced
                // until the task itself is discarded.
                input = secondInput = thirdInput = null;
            } catch (Exception e) {
                Logger.error(TAG, e.getLocalizedMessage());
                error = e;
                // Failure status string; onPostExecute decodes the same arguments to compare
                // against it, so both places must use identical arguments.
                return decodeTaskString(taskStrings[51], taskStrings[54], taskStrings[6]).intern();
            }
            byte successStart = taskStrings[13];
            byte successSize = taskStrings[6];
            // Any string other than the failure one counts as success in onPostExecute.
            return decodeTaskString(successStart, successSize, successSize).intern();
        }

        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            // Runs on the main thread after doInBackground and only logs; the error itself still
            // reaches the caller through getResult.
            if (param.equals(decodeTaskString(taskStrings[51], taskStrings[54], taskStrings[6]).intern())) {
                int messageStart = -taskStrings[22];
                byte messageSize = taskStrings[13];
                Logger.error(TAG, decodeTaskString(messageStart, messageSize, messageSize).intern());
            }
        }

        /**
         * To get the result of cryptographic operation
         */
        public byte[] getResult() {
            // Error takes priority over result, so a failed task never hands back partial output.
            if (error != null) {
                throw new BridgeException(error.getLocalizedMessage());
            }
            return this.result;
        }

        /**
         * To set the Input of cryptographic operation
         *
         * @param data
         */
        public void setInput(byte[] data) {
            input = data;
        }

        /**
         * To set a Second Input of cryptographic operation
         *
         * @param data
         */
        public void setSecondInput(byte[] data) {
            secondInput = data;
        }

        /**
         * To set a third Input of cryptographic operation
         *
         * @param data
         */
        public void setThirdInput(byte[] data) {
            thirdInput = data;
        }

        private static String decodeTaskString(int value, int offset, int length) {
            // Rebuilds a string from taskStrings: the first byte is 83 - value, and each later
            // byte is the previous one plus the next table entry plus 2, read from index 16 -
            // 6*offset onward. Output size is 48 - 41*length, so length 1 gives 7 bytes and 0
            // gives 48; offset must keep every index inside the table.
            int index = 15 - offset * 6;
            int current = 83 - value;
            int pos = -1;
            byte[] source = taskStrings;
            int last;
            byte[] out = new byte[last = 48 - length * 41];
            last--;
            int previous = 0;
            int delta = 0;
            boolean emit;
            if (source == null) {
                previous = current;
                delta = last;
                emit = false;
            } else {
                emit = true;
            }
            while (true) {
                if (emit) {
                    pos++;
                    index++;
                    out[pos] = (byte) current;
                    if (pos == last) {
                        // String(byte[], int hibyte) with hibyte 0 maps each byte to the char with
                        // those low 8 bits, so output chars range from 0 to 255 without any
                        // charset.
                        return new String(out, 0);
                    }
                    previous = current;
                    delta = source[index];
                    emit = false;
                    continue;
                }
                // Step of 2 here versus 1 in decodeString; the int sum may exceed a byte and wraps
                // when cast on the next write.
                current = previous + delta + 2;
                emit = true;
            }
        }
    }

    /**
     * Returns the key used to wrap data; always null here
     */
    private synchronized byte[] fetchKey() throws CryptoException {
        return null;
    }

    /**
     * Binds a new session when none is saved
     */
    private void ensureSession() throws CryptoException {
        CryptoSession session = new CryptoSession(context, endpoint, sessionKey);
        if (!session.hasSavedSession()) {
            byte[] unencrypt = session.buildEncryptedPayload();
            byte[] encrypted = session.encrypt(unencrypt);
            byte[] extraData = session.getExtraData();
            byte[] result = initBind(encrypted, extraData);
            session.saveSession(session.decryptResponse(result));
            session.clear();
        }
    }

    /**
     * Initial point for endpoint which provide server source
     *
     * @param endpoint
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public void initiateCrypto(byte[] data) {
        // Operation 10 returns no bytes; getResult is called only so a recorded failure is
        // rethrown.
        CryptoTask initiateCryptoTask = new CryptoTask(10);
        initiateCryptoTask.setInput(data);
        try {
            initiateCryptoTask.execute().get();
        } catch (InterruptedException e) {
            Logger.error(TAG, e.getLocalizedMessage());
        } catch (ExecutionException e) {
            Logger.error(TAG, e.getLocalizedMessage());
        }
        initiateCryptoTask.getResult();
    }

    @Override
    public byte[] encryptWithIwk(byte[] data) {
        try {
            byte[] fetchKey = fetchKey();
            NoOpCipher opCipher = new NoOpCipher();
            // The wrapped bytes replace data before native IWK encryption in operation 13.
            data = opCipher.encrypt(context, data, fetchKey);
            CryptoTask encryptIwkTask;
            (encryptIwkTask = new CryptoTask(13)).setInput(data);
            // Unlike most methods here, an interruption or execution failure is rethrown as
            // BridgeException instead of only being logged.
            encryptIwkTask.execute().get();
            return encryptIwkTask.getResult();
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        } catch (InterruptedException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        } catch (ExecutionException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    @Override
    public byte[] decryptWithIwk(byte[] data) {
        try {
            byte[] fetchKey = fetchKey();
            NoOpCipher opCipher = new NoOpCipher();
            CryptoTask decryptIwkTask = new CryptoTask(14);
            decryptIwkTask.setInput(data);
            decryptIwkTask.execute().get();
            // Native IWK decryption in operation 14 runs first, then NoOpCipher unwraps, the
            // reverse of encryptWithIwk.
            data = decryptIwkTask.getResult();
            return opCipher.decrypt(context, data, fetchKey);
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        } catch (InterruptedException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        } catch (ExecutionException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    @Override
    public byte[] reencryptWithDek(byte[] data) {
        try {
            fetchKey();
            CryptoTask encryptDekTask;
            (encryptDekTask = new CryptoTask(15)).setInput(CryptoStorage.readData());
            encryptDekTask.setSecondInput(data);
            try {
                encryptDekTask.execute().get();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
            return encryptDekTask.getResult();
        } catch (CryptoException e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    @Override
    public byte[] upgradeDek(byte[] dek, String oldKey, String newKey) {
        try {
            // Runs on the caller's thread with no CryptoTask; any exception, checked or not,
            // becomes BridgeException.
            return jni.upgradeDek(dek, oldKey, newKey);
        } catch (Exception e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }

    @Override
    public byte[] upgradeLuk(byte[] luk, String oldKey, String newKey) {
        try {
            // Same direct call and error conversion as upgradeDek, applied to the luk bytes.
            return jni.upgradeLuk(luk, oldKey, newKey);
        } catch (Exception e) {
            Logger.error(TAG, e.getLocalizedMessage());
            throw new BridgeException(e.getLocalizedMessage());
        }
    }


    private static String decodeString(int value, int offset, int length) {
        // Rebuilds a string from encodedStrings: the first byte is value + 49, the output holds
        // length + 6 bytes, and each later byte is the previous one plus the next table entry plus
        // 1, read from index 235 - offset onward. A length argument of 0 gives 6 bytes from 5
        // table entries; offset must keep the last index inside the table.
        value += 49;
        length += 6;
        int index = 234 - offset;
        byte[] source = encodedStrings;
        int pos = 0;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = index;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                index++;
                out[pos] = (byte) value;
                if (pos == length) {
                    // Interned, so repeated decodes with the same arguments share one String
                    // instance.
                    return new String(out, 0).intern();
                }
                previous = value;
                pos++;
                delta = source[index];
                emit = false;
                continue;
            }
            // The int sum is cast to a byte on the next write, so values outside the byte range
            // wrap.
            value = previous + delta + 1;
            emit = true;
        }
    }

    /**
     * Shared delta table for decodeString, also indexed directly for the arguments callers pass to
     * it; changing any entry changes every string decoded from that region.
     */
    private static final byte[] encodedStrings = {18, 89, -42, 95, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 70, -3, 8, -10, 12, -18, 18, -16, -25, -13, 1, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 67, 0, -3, 14, 6, -10, 3, -49, 28, 18, -20, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 70, -3, 8, -10, 12, -18, 18, -16, -35, 46, 6, -10, 3, -6, -9, 10, -18, 11, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 70, -3, 8, -10, 12, -18, 18, -16, -34, 28, 18, -20, -23, 25, 19, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 67, 0, -3, 14, 6, -10, 3, -48, 40, -12, 14, 6, -10, 3, -47, 40, 2, -32, 32, -6, 2, -18, 5, -3, 0, 0, '\0', '\f', 0, 0, 0, 5, -44, 33, 54, -6, -16, 13, -58, -27, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 78, -2, -13, 12, -15, 16, -15, -28, 41, -1, 1, -17, 12, -40, 25, 19, -7, -5, -61, 18, 40, -12, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 68, 8, -12, 14, 6, -10, 3, -49, 28, 18, -20};
    private static int stringKey = 45;
}
