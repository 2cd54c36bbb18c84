/*
 * Acts as a single shared bridge between the crypto API interfaces and a native crypto object,
 * running most operations as one-shot background tasks that the caller waits on. A public method
 * picks a numeric task type, hands the task up to three byte arrays, blocks on execute().get() and
 * then reads getResult, which turns a failure recorded in the background into a CryptoException.
 * Several paths first pass a key or plaintext through NoOpCipher with the value of getSessionKey,
 * and the local encrypt, decrypt, digest and IWK paths feed the data held by CryptoStorage as the
 * first argument. getInstance must run first, because it sets the key name, the context,
 * CryptoStorage and the native object that every other method relies on.
 */
package com.pelvinex.cbp.crypto;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvinex.cbp.cryptoapi.error.CryptoException;
import com.pelvinex.cbp.cryptoapi.log.CryptoLogger;
import com.pelvinex.cbp.cryptoapi.spi.SecureCryptoApi;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.crypto.CryptoParams;
import com.pelvinex.cbp.sdk.crypto.JniCrypto;
import com.pelvinex.cbp.sdk.crypto2.KeyManager;
import com.pelvinex.cbp.sdk.crypto2.NoOpCipher;

import java.util.concurrent.ExecutionException;

public class JniCryptoBridge implements SecureCryptoApi, CryptoEngine {

	/**
	 * Shared static array that transform hands to its task as the third argument; the task only
	 * drops its reference to it after the native call.
	 */
	static final byte[] ZERO_BLOCK = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final String TAG = JniCryptoBridge.class.getSimpleName();
	/**
	 * Written only inside the synchronized getInstance, and only after the new object is fully set
	 * up.
	 */
	private static volatile CryptoEngine instance;
	private CryptoApi jniCrypto;
	private Context context;
	/**
	 * Instance field initializers run at construction, which comes after class initialization has
	 * filled the static STRING_TABLE, so declaring the table further down still works; ensureReady
	 * is the only reader of this value.
	 */
	private String keyAlias = decodeString(STRING_TABLE[54], STRING_TABLE[176], STRING_TABLE[54]);
	private String keyName;
	/**
	 * Delta table read by the outer decodeString; each decoded string consumes a run of
	 * consecutive entries starting at an index derived from the offset argument.
	 */
	private static final byte[] STRING_TABLE = { 19, -68, 38, 47, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 70, -3, 8, -10, 12, -18, 18, -16, -25, -13, 1, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 67, 0, -3, 14, 6, -10, 3, -49, 28, 18, -20, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 70, -3, 8, -10, 12, -18, 18, -16, -35, 46, 6, -10, 3, -6, -9, 10, -18, 11, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 70, -3, 8, -10, 12, -18, 18, -16, -34, 28, 18, -20, -23, 25, 19, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 67, 0, -3, 14, 6, -10, 3, -48, 40, -12, 14, 6, -10, 3, -47, 40, 2, -32, 32, -6, 2, -18, 5, -3, 0, 0, 0, 12, 0, 0, 0, 5, -44, 33, 54, -6, -16, 13, -58, -27, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 78, -2, -13, 12, -15, 16, -15, -28, 41, -1, 1, -17, 12, -40, 25, 19, -7, -5, -61, 18, 40, -12, -1, 11, -21, -7, 19, -58, 66, -3, 10, -1, -4, 4, -8, -72, 69, 11, -4, -3, -78, 68, 8, -12, 14, 6, -10, 3, -49, 28, 18, -20 };
	/**
	 * Mutable static that is masked with constants to form decodeString arguments.
	 */
	private static int key = 239;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private JniCryptoBridge() {
	}

	@Override
	public boolean isInitialized(String passphrase) {

		if (!CryptoStorage.dataExists()) {

			byte[] dek = generateDek(passphrase);

			// The generated key itself is not written to the log.
			SdkLogger.verbose(TAG, decodeString(STRING_TABLE[176], 51, STRING_TABLE[92]));

			CryptoStorage.saveData(dek);
		}

		// The storage is checked again after saving, so a save that did not take effect is
		// reported as false.
		return CryptoStorage.dataExists() ? true : false;
	}

	/**
	 * Supplies a decoded default key name; once an instance exists, the key name and context of
	 * later calls are ignored.
	 */
	public static synchronized CryptoEngine getInstance(Context ctx) {
		byte a = STRING_TABLE[33];
		return getInstance(ctx, decodeString(a, a | 0x38, key & 0x151));
	}

	public static synchronized CryptoEngine getInstance(Context ctx,
			String keyname) {

		// The check and the creation run under the class lock, so two threads cannot build two
		// instances; the first caller's context is kept for the lifetime of the process.
		if (null == instance) {
			final JniCryptoBridge temp = new JniCryptoBridge();
			temp.setKeyName(keyname);
			temp.initialize(ctx);
			instance = temp;
		}
		return instance;
	}

	/**
	 * Must finish before any other method runs: the task paths read CryptoStorage and jniCrypto,
	 * and the NoOpCipher calls take the stored context.
	 */
	private void initialize(Context ctx) {

		this.context = ctx;

		CryptoStorage.init(ctx);

		jniCrypto = new JniCrypto();
	}

	@Override
	public byte[] encryptWithKeys(final byte[] plainTxt, CryptoParams params) {
		byte[] resultVal = null;

		byte[] result;

		try {
			CryptoLogger.debug(TAG, decodeString(STRING_TABLE[133], STRING_TABLE[54], STRING_TABLE[54] | 0x1f));

			final byte[] sessionKey = getSessionKey();

			NoOpCipher codec = new NoOpCipher();
			final byte[] result2 = codec.encrypt(this.context, plainTxt, sessionKey);

			switch (params) {

			case LOCAL:

				// A fresh task is built for every call because an AsyncTask instance can be
				// executed only once.
				CryptoTask task = new CryptoTask(2);

				task.setInput(CryptoStorage.readData());

				result = result2;

				task.setSecondInput(result);

				try {
					// get() blocks this thread until doInBackground returns; runTask catches its
					// own exceptions, so a native failure arrives through getResult and not as
					// ExecutionException.
					task.execute().get();
				} catch (InterruptedException e) {
					CryptoLogger.info(TAG, e.getLocalizedMessage());
				} catch (ExecutionException e) {
					CryptoLogger.info(TAG, e.getLocalizedMessage());
				}

				// getResult throws the API CryptoException, which is unchecked because no throws
				// clause declares it; the catch below is for the other CryptoException type, so
				// this one passes through it unchanged.
				result = task.getResult();

				resultVal = result;

				break;

			case REMOTE:

				CryptoTask task1 = new CryptoTask(8);

				task1.setInput(result2);

				try {
					task1.execute().get();
				} catch (InterruptedException e) {
					CryptoLogger.info(TAG, e.getLocalizedMessage());
				} catch (ExecutionException e) {
					CryptoLogger.info(TAG, e.getLocalizedMessage());
				}

				result = task1.getResult();

				resultVal = result;

				break;

			default:

				break;

			}

		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}

		return resultVal;
	}

	@Override
	public byte[] decryptWithKeys(byte[] encryptedText, CryptoParams params) {
		byte[] resultVal = null;

		byte[] result;

		switch (params) {

		case LOCAL:

			try {
				CryptoLogger.debug(TAG, decodeString(STRING_TABLE[133], key & 0x3d9, STRING_TABLE[172] - 1));

				final byte[] sessionKey = getSessionKey();

				NoOpCipher codec = new NoOpCipher();

				CryptoTask task = new CryptoTask(3);

				task.setInput(CryptoStorage.readData());

				result = encryptedText;

				task.setSecondInput(result);

				try {
					task.execute().get();
				} catch (InterruptedException e) {
					CryptoLogger.info(TAG, e.getLocalizedMessage());
				} catch (ExecutionException e) {
					CryptoLogger.info(TAG, e.getLocalizedMessage());
				}

				result = task.getResult();

				resultVal = codec.decrypt(context, result, sessionKey);

			} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
				throw new CryptoException(e.getLocalizedMessage());
			}

			break;

		case REMOTE:

			resultVal = computeDigest(encryptedText);

			break;

		default:

			break;

		}

		return resultVal;
	}

	@Override
	public byte[] computeDigest(byte[] message) {

		try {
			CryptoLogger.debug(TAG, decodeString(STRING_TABLE[2], key & 0x174, STRING_TABLE[172] - 1));

			getSessionKey();

			CryptoTask task = new CryptoTask(1);

			task.setInput(CryptoStorage.readData());

			task.setSecondInput(message);

			try {
				task.execute().get();
			} catch (InterruptedException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			} catch (ExecutionException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			}

			return task.getResult();

		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] computeMac(byte[] input, byte[] keyB) {

		try {
			CryptoLogger.debug(TAG, decodeString(STRING_TABLE[133], key & 0x3f7, STRING_TABLE[172] - 1));
			final byte[] sessionKey = getSessionKey();

			final byte[] result2 = new NoOpCipher().encrypt(context, keyB, sessionKey);

			CryptoTask task = new CryptoTask(5);

			task.setInput(input);

			task.setSecondInput(result2);

			try {
				task.execute().get();
			} catch (InterruptedException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			} catch (ExecutionException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			}

			return task.getResult();

		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] transform(byte[] input, byte[] keyB) {

		try {
			CryptoLogger.debug(TAG, decodeString(STRING_TABLE[172], STRING_TABLE[172] | 0x8b, STRING_TABLE[172] - 1));
			final byte[] sessionKey = getSessionKey();

			final byte[] result2 = new NoOpCipher().encrypt(context, keyB, sessionKey);

			CryptoTask task = new CryptoTask(4);

			task.setInput(input);

			task.setSecondInput(result2);

			task.setKey(ZERO_BLOCK);

			try {
				task.execute().get();
			} catch (InterruptedException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			} catch (ExecutionException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			}

			return task.getResult();

		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public String getAlgorithm() {
		return null;
	}

	@Override
	public byte[] decryptData(byte[] plutus, byte[] data) {

		CryptoTask task = new CryptoTask(11);

		task.setInput(plutus);

		task.setSecondInput(data);

		try {
			task.execute().get();
		} catch (InterruptedException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
		} catch (ExecutionException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
		}

		return task.getResult();
	}

	@Override
	public byte[] tripleDES(byte[] plutus, byte[] plutusKey, byte[] dataKey) {

		CryptoTask task = new CryptoTask(12);

		task.setInput(plutus);

		task.setSecondInput(plutusKey);

		task.setKey(dataKey);

		try {
			task.execute().get();
		} catch (InterruptedException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
		} catch (ExecutionException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
		}

		return task.getResult();
	}

	/**
	 * The passphrase is turned into bytes with the platform default charset, and those bytes are
	 * the input to task 0, the native generateDek.
	 */
	public byte[] generateDek(String passphrase) {

		try {
			CryptoLogger.debug(TAG, decodeString(STRING_TABLE[61] + 1, key & 0x396, STRING_TABLE[172] - 1));

			getSessionKey();

			CryptoTask task = new CryptoTask(0);

			task.setInput(passphrase.getBytes());

			try {
				task.execute().get();
			} catch (InterruptedException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			} catch (ExecutionException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			}

			return task.getResult();
		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public void onboardIssuerKeys(byte[] key, byte[] key1, byte[] key2) {

		try {
			CryptoLogger.debug(TAG, decodeString(STRING_TABLE[172] - 1, STRING_TABLE[221], STRING_TABLE[172] - 1));

			getSessionKey();

			CryptoTask task = new CryptoTask(6);

			task.setInput(key);

			task.setSecondInput(key1);

			task.setKey(key2);

			try {
				task.execute().get();
			} catch (InterruptedException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			} catch (ExecutionException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			}
			task.getResult();
		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] encryptData(byte[] plainTxt, byte[] key) {

		try {
			getSessionKey();

			CryptoTask task = new CryptoTask(7);

			task.setInput(plainTxt);

			task.setSecondInput(key);

			try {
				task.execute().get();
			} catch (InterruptedException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			} catch (ExecutionException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			}

			return task.getResult();
		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	// No session key is derived at present; callers receive null.
	private synchronized byte[] getSessionKey() throws com.pelvinex.cbp.sdk.crypto2.CryptoException {
		return null;
	}

	/**
	 * When KeyManager reports no stored record, it builds a payload that decryptData (task 11)
	 * opens with the manager's identifier. KeyManager then decrypts and saves the record, and
	 * clear runs last, after the save.
	 */
	private void ensureReady() throws com.pelvinex.cbp.sdk.crypto2.CryptoException {

		KeyManager keyMan = new KeyManager(context, keyName, keyAlias);

		if (!keyMan.isStored()) {

			byte[] encryptedPayload = keyMan.buildEncryptedPayload();

			byte[] decryptedPayload = decryptData(encryptedPayload, keyMan.getIdentifier());

			keyMan.saveRecord(keyMan.decryptRecord(decryptedPayload));

			keyMan.clear();
		}
	}

	/**
	 * Called by getInstance before initialize and before the instance is published; keyName is
	 * read only by ensureReady.
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	@Override
	public void wipe(byte[] key) {

		CryptoTask task = new CryptoTask(10);

		task.setInput(key);

		try {
			task.execute().get();
		} catch (InterruptedException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
		} catch (ExecutionException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
		}
		task.getResult();
	}

	@Override
	public byte[] generateDek(byte[] trustedDigest) {
		try {
			byte[] sessionKey = getSessionKey();

			NoOpCipher codec = new NoOpCipher();
			final byte[] wrappedPkcs12 = codec.encrypt(this.context, trustedDigest, sessionKey);

			CryptoTask task = new CryptoTask(13);
			task.setInput(wrappedPkcs12);
			task.execute().get();
			return task.getResult();

		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		} catch (InterruptedException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		} catch (ExecutionException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] decryptWithIWK(byte[] keyD) {
		try {
			byte[] sessionKey = getSessionKey();

			NoOpCipher codec = new NoOpCipher();
			CryptoTask task = new CryptoTask(14);
			task.setInput(keyD);
			task.execute().get();
			final byte[] result = task.getResult();
			return codec.decrypt(context, result, sessionKey);
		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		} catch (InterruptedException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		} catch (ExecutionException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] encryptWithIWK(byte[] plainKeyD) {

		try {
			getSessionKey();

			CryptoTask task = new CryptoTask(15);
			task.setInput(CryptoStorage.readData());
			task.setSecondInput(plainKeyD);

			try {
				task.execute().get();
			} catch (InterruptedException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			} catch (ExecutionException e) {
				CryptoLogger.info(TAG, e.getLocalizedMessage());
			}
			return task.getResult();
		} catch (com.pelvinex.cbp.sdk.crypto2.CryptoException e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] upgradeDek(byte[] newPassword, String oldPassword,
			String newPasscode) {
		try {
			return jniCrypto.upgradeDek(newPassword, oldPassword, newPasscode);
		} catch (Exception e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] upgradeLuk(byte[] dek, String oldPassword,
			String newPasscode) {
		try {
			return jniCrypto.upgradeLuk(dek, oldPassword, newPasscode);
		} catch (Exception e) {
			CryptoLogger.info(TAG, e.getLocalizedMessage());
			throw new CryptoException(e.getLocalizedMessage());
		}
	}

	// Rebuilds an obfuscated string from STRING_TABLE.
	private static String decodeString(int length, int offset, int seed) {
		int value = 114 - seed;
		length += 6;
		int pos = 234 - offset;
		byte[] table = STRING_TABLE;
		int index = 0;
		byte[] res = new byte[length];
		length--;
		while (true) {
			pos++;
			res[index] = (byte) value;
			if (index == length) {
				// The hibyte String constructor with 0 maps each byte b to the char b & 0xff;
				// intern returns one shared instance per distinct text.
				return new String(res, 0).intern();
			}
			int last = value;
			index++;
			value = last + table[pos] + 1;
		}
	}

	/**
	 * A non-static inner class, so runTask can reach the outer jniCrypto. Setters fill its fields
	 * on the calling thread before execute, and each instance runs once.
	 */
	class CryptoTask extends AsyncTask<Void, Void, String> {

		/**
		 * Chooses the native call in runTask; a value with no case does nothing, leaving result
		 * null with no error.
		 */
		private int taskType;

		private byte[] result;

		private byte[] input;

		private byte[] secondInput;

		private byte[] key;

		/**
		 * Set only in runTask's catch block; a non-null value makes getResult throw.
		 */
		private Exception error;

		/**
		 * Delta table read by the inner decodeString.
		 */
		private static final byte[] TASK_STRING_TABLE = { 24, -62, -31, 23, 25, 6, 1, 7, -5, -15, 32, -20, -2, 0, 12, -2, 43, -2, -5, 1,
				-84, 77, -14, -2, 16, -5, -15, -3, -70, 85, -17, -1, 1, -9, -71, 78, -13, 11, -14, 7, 1, -7, -6, 3, -9,
				-73, 82, -14, -5, -71, 65, 13, 5, -11, 2, -7, -81, 63, 0, 15, -13, 4, -3 };

		private static int decodeKey = 1;

		public CryptoTask(int taskType) {

			this.taskType = taskType;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// Logs a failure that the background call reported.
		protected void checkResult(String chars) {

			// This runs in onPostExecute on the main thread, after get() has already returned to
			// the waiting caller, so the failure reaches that caller through getResult instead.
			super.onPostExecute(chars);

			byte b = TASK_STRING_TABLE[13];
			if (chars.equals(decodeString(b, b, decodeKey).intern())) {
				CryptoLogger.error(TAG, decodeString(decodeKey, TASK_STRING_TABLE[54], TASK_STRING_TABLE[13]).intern());
			}
		}

		protected String runTask(Void... params) {

			try {

				// Task numbers used by the outer methods: 0 generateDek(String), 1 computeDigest,
				// 2 and 3 LOCAL encrypt and decrypt, 4 transform, 5 computeMac, 6
				// onboardIssuerKeys, 7 encryptData, 8 REMOTE encrypt, 10 wipe, 11 decryptData, 12
				// tripleDES, 13 to 15 the IWK methods.
				switch (taskType) {

				case 0:

					result = jniCrypto.generateDek(input);

					break;

				case 1:

					result = jniCrypto.decryptEncryptForStorage(
							input, secondInput);

					break;

				case 2:

					result = jniCrypto.encryptData(input, secondInput);

					break;

				case 3:

					result = jniCrypto.decryptData(input, secondInput);

					break;

				case 4:

					result = jniCrypto.tripleDES(input, secondInput,
							key);

					break;

				case 5:

					result = jniCrypto.ISO9797MAC(input, secondInput);

					break;

				case 6:

					// This call returns nothing, so result stays null for type 6 and likewise for
					// type 10.
					jniCrypto.onboardIssuerKeys(input, secondInput, key);

					break;

				case 7:

					result = jniCrypto.getCerts(input, secondInput);

					break;

				case 8:

					result = jniCrypto.encryptForVTS(input);

					break;

				case 9:

					result = jniCrypto.decryptVTSData(input);

					break;

				case 10:

					jniCrypto.initiateCrypto(input);

					break;

				case 11:

					result = jniCrypto.initBindJava2JNI(
							input, secondInput);

					break;

				case 12:

					result = jniCrypto.initJava2JNI(
							input, secondInput, key);

					break;

				case 13:

					result = jniCrypto.encryptWithIWK(input);

					break;

				case 14:

					result = jniCrypto.decryptWithIWK(input);

					break;

				case 15:

					result = jniCrypto.decryptWithIwkToEncryptWithDek(input, secondInput);

					break;

				default:

					break;
				}

				// Inputs are cleared once the native call has run.
				input = null;

				secondInput = null;

				key = null;

			} catch (Exception e) {

				CryptoLogger.info(TAG, e.getLocalizedMessage());
				error = e;

				byte b = TASK_STRING_TABLE[13];
				// Failure is kept for getResult and reported by returning a status string. checkResult
				// compares the returned string against this same decoded value.
				return decodeString(b, b, decodeKey).intern();
			}

			// The success status; checkResult logs an error only when the returned text matches
			// the failure value.
			return decodeString(TASK_STRING_TABLE[13], decodeKey, -TASK_STRING_TABLE[22]).intern();
		}

		/**
		 * Throws if the background call failed, keeping only the message; otherwise returns the
		 * native output, which is null for tasks that produce none.
		 */
		public byte[] getResult() {
			if (error != null) {
				throw new CryptoException(error.getLocalizedMessage());
			}
			return result;
		}

		public void setInput(byte[] input) {
			this.input = input;
		}

		public void setSecondInput(byte[] input) {
			this.secondInput = input;
		}

		public void setKey(byte[] key) {
			this.key = key;
		}

		@Override
		protected void onPostExecute(String chars) {
			checkResult(chars);
		}

		@Override
		protected String doInBackground(Void... params) {
			return runTask(params);
		}

		// Rebuilds an obfuscated string from TASK_STRING_TABLE.
		private static String decodeString(int a, int x, int i) {
			int k = 41;
			a *= k;
			a += 7;

			i += 69;

			k = -1;

			int j = x;

			j *= 6;

			j += 4;

			byte[] b = TASK_STRING_TABLE;

			byte[] res = new byte[a];

			int length1 = a - 1;

			int last;

			while (true) {
				k++;
				res[k] = (byte) i;

				if (k == length1) {
					return new String(res, 0);
				}

				last = i;

				i = last + b[j] + 2;

				j++;
			}
		}
	}
}
