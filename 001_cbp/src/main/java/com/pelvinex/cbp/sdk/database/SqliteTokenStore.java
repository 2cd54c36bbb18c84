/*
 * Persists payment tokens as rows of a single SQLite table reached through DatabaseHelper, turning
 * provisioning, re-personalisation, metadata and ODA replenish responses into ContentValues and
 * reading rows back as TokenDetails, TokenData, DynParams, ODAData or key material. Per-token
 * counters live in a TokenUsageTracker that is serialised, encrypted with the crypto engine and
 * kept in a blob column, so every counter change is a read, decrypt, modify, encrypt and write
 * cycle through getTokenState and setTokenState. Table, column and where-clause strings, plus log,
 * intent and error texts, are all built at run time by decodeString from the encodedData table.
 * Deletions also reset the selected token in SqliteSettingsStore and start a package-local service
 * with a notification action code.
 */
package com.pelvinex.cbp.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.external.common.AidInfo;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.ExpirationDate;
import com.pelvinex.cbp.external.common.Mst;
import com.pelvinex.cbp.external.common.ODAData;
import com.pelvinex.cbp.external.common.ReplenishODAData;
import com.pelvinex.cbp.external.common.StaticParams;
import com.pelvinex.cbp.external.common.StaticParamsReperso;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.crypto.CryptoConstants;
import com.pelvinex.cbp.sdk.token.model.TokenDetails;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.sdk.database.util.DeviceUtils;
import com.pelvinex.cbp.sdk.database.util.SdkUtils;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.keys.KeyBundleHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the {@link TokenRepository} interface.
 */
public class SqliteTokenStore implements TokenRepository {

	/**
	 * Helper that owns the SQLite database; every query, insert, update and delete in this class
	 * goes through it, and reset, refresh and sync are passed straight to it.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Encrypts the serialised usage tracker before it is stored and decrypts it when read back;
	 * package-private, so it can be replaced from the same package.
	 */
	CryptoApi cryptoEngine;
	/**
	 * Kept to build SqliteSettingsStore instances and to address the notification intents to this
	 * application's own package.
	 */
	private Context context;

	/**
	 * Log tag used by the verbose messages written when an update touches no row.
	 */
	private static final String TAG;
	private static final String ENHANCED_TOKEN_TABLE = "tbl_enhanced_token_info";

	static {
		// Uses the simple class name, so the tag follows the class if it is renamed.
		TAG = SqliteTokenStore.class.getSimpleName();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public SqliteTokenStore(Context context) {
		// All three dependencies are set here and never reassigned, so every method works against
		// the same helper and crypto engine for the lifetime of the store.
		this.context = context;
		this.dbHelper = new DatabaseHelper(context);
		// The crypto engine is obtained from CryptoProvider with the same context used for the
		// database.
		this.cryptoEngine = CryptoProvider.getInstance(context);
	}

	@Override
	public void resetTokens() {
		// Delegates to the helper; no token or settings state is touched here and no notification
		// is sent, unlike deleteAllTokens.
		this.dbHelper.reset();

	}

	@Override
	public void refreshTokens() {
		// Delegates to the helper with no further work in this class.
		this.dbHelper.refresh();
	}

	@Override
	public void syncTokens() {
		// Delegates to the helper with no further work in this class.
		this.dbHelper.sync();
	}

	/**
	 * Store the provisioned card data from Payment Network
	 *
	 * @param paymentNetworkResult
	 * @param tokenSecret
	 * @param tokenEncryptionKey
	 * @param enrollmentId
	 * @return TokenKey
	 */
	@Override
	public TokenKey provisionToken(final ProvisionResponse paymentNetworkResult,final byte[] tokenSecret, final KeyBundleHolder tokenEncryptionKey, final String enrollmentId) {

		// Only the response itself is checked; nested getters such as getTokenInfo,
		// getPaymentInstrument, getExpirationDate and getHceData are dereferenced below without
		// checks, so a missing part throws a NullPointerException.
		if (paymentNetworkResult == null)
			throw new NullPointerException(decodeString(57, 213, 49));

		// One ContentValues collects every column for the new row; a later put with the same key
		// replaces an earlier one, which the token type column relies on.
		final ContentValues values = new ContentValues();
		// The token secret goes into the same blob column that setTokenState later overwrites with
		// the encrypted usage tracker and that loadKeyBlob reads back.
		values.put(decodeString(encodedData[32], -encodedData[328], encodedData[10]), tokenSecret);
		// The three byte arrays of the key bundle go into three separate blob columns;
		// queryKeyData later reads all three back into a new KeyBundleHolder.
		values.put(decodeString(encodedData[41], 613, encodedData[53]), tokenEncryptionKey.getFirstBytes());
		values.put(decodeString(encodedData[2], encodedData[2] | 0x2c4, -encodedData[353]), tokenEncryptionKey.getSecondBytes());
		// The enrollment id is stored so findTokenKey can later look the row up by it.
		values.put(decodeString(encodedData[32], 474, encodedData[18]), enrollmentId);
		values.put(decodeString(encodedData[153], encodedData[153] | 0x1e3, encodedData[18]), paymentNetworkResult
				.getVProvisionedTokenID());
		values.put(decodeString(encodedData[24], 382, encodedData[115]), paymentNetworkResult.getTokenInfo()
				.getTokenRequestorID());
		values.put(decodeString(encodedData[153], 556, -encodedData[353]), paymentNetworkResult
				.getEncryptionMetaData());
		values.put(decodeString(encodedData[41], 102, encodedData[115]), paymentNetworkResult.getTokenInfo()
				.getTokenStatus());
		values.put(decodeString(encodedData[34], 120, encodedData[29]), paymentNetworkResult
				.getPaymentInstrument().getLast4());
		// Payment instrument expiry month and year are kept as separate string columns, as are the
		// token's own expiry month and year below.
		values.put(decodeString(encodedData[346], encodedData[346] | 0x101, encodedData[29]), paymentNetworkResult
				.getPaymentInstrument().getExpirationDate().getMonth());
		values.put(decodeString(encodedData[148], 523, encodedData[29]), paymentNetworkResult
				.getPaymentInstrument().getExpirationDate().getYear());
		values.put(decodeString(encodedData[46], encodedData[116], encodedData[115]), paymentNetworkResult.getTokenInfo()
				.getExpirationDate().getMonth());
		values.put(decodeString(encodedData[277], encodedData[359], encodedData[115]), paymentNetworkResult.getTokenInfo()
				.getExpirationDate().getYear());
		values.put(decodeString(encodedData[9], 773, encodedData[34]), paymentNetworkResult.getTokenInfo()
				.getAppPrgrmID());
		// This column receives the dki of the dynamic params; updateDynParams rewrites it and
		// getDynParams reads it back as the dki.
		values.put(decodeString(encodedData[41], 272, encodedData[53]), paymentNetworkResult.getTokenInfo()
				.getHceData().getDynParams().getDki());
		values.put(decodeString(encodedData[41], encodedData[41] | 0x1e1, encodedData[115]), paymentNetworkResult.getTokenInfo()
				.getLast4());
		values.put(decodeString(encodedData[29], 76, encodedData[115]), paymentNetworkResult
				.getTokenInfo().getPaymentAccountReference());

		// The two MST columns are written only when MST data is present; otherwise they stay unset
		// in the new row.
		if (null != paymentNetworkResult.getTokenInfo().getMst()) {
			values.put(decodeString(encodedData[137], encodedData[137] | 0x2d8, encodedData[608]), paymentNetworkResult.getTokenInfo().getMst().getCvv());
			values.put(decodeString(encodedData[608], 202, encodedData[608]), paymentNetworkResult.getTokenInfo().getMst().getSvcCode());
		}
		// The type defaults to HCE here; if ODA data follows, the same key is put again with the
		// ODA value and replaces it.
		values.put(decodeString(encodedData[9], encodedData[9] | 0x268, encodedData[115]), Integer.valueOf(TokenType.HCE.getValue()));
		Gson gson = new Gson();

		// ODA data triggers three extra columns: the JSON form of the ODA data, the ODA token type
		// and the bundle's third byte array, which getPublicKey returns later.
		if (null != paymentNetworkResult.getODAData()) {
			String odaData = gson.toJson(paymentNetworkResult.getODAData());
			values.put(decodeString(encodedData[214], 282, encodedData[9]), odaData);
			values.put(decodeString(encodedData[9], encodedData[9] | 0x268, encodedData[115]), Integer.valueOf(TokenType.ODA.getValue()));
			values.put(decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32]), tokenEncryptionKey.getThirdBytes());

			// Expiry time is taken from the ICC public key certificate of the ODA data.
			ExpirationDate expirationDate = paymentNetworkResult.getODAData().getIccPubKeyCert().getExpirationDate();
			// The expiry column is set only when the ICC certificate carries a date; without one
			// it is left unset and getExpiryTime yields 0 for this token.
			if (expirationDate != null) {
				String expMonth = expirationDate.getMonth();
				String expYear = expirationDate.getYear();
				// Month and year are parsed as integers, so a non-numeric value throws
				// NumberFormatException before anything is inserted; the resulting end-of-month
				// instant drives isReplenishable.
				long expiryDate = SdkUtils.endOfMonthMillis(Integer.parseInt(expMonth), Integer.parseInt(expYear));
				values.put(decodeString(encodedData[2], encodedData[126] - 1, encodedData[29]), Long.valueOf(expiryDate));
			}

		}
		// Static params are stored as Gson JSON and read back with Gson in queryTokenRecords;
		// applyReperso later rewrites this JSON with merged AID entries.
		String paramStr = gson.toJson(paymentNetworkResult.getTokenInfo().getHceData().getStaticParams());
		values.put(decodeString(encodedData[7], encodedData[7] | 0x304, encodedData[25]), paramStr);
		// The new row id returned by the helper becomes the TokenKey that every other method in
		// this class uses to find the row again.
		return new TokenKey(this.dbHelper.insert(decodeString(encodedData[10], 738, encodedData[115]), values));
	}

	/**
	 * Loads the stored token details for the given key.
	 * 
	 * @param tokenKey
	 * @return TokenDetails
	 */
	@Override
	public TokenDetails getTokenInfo(final TokenKey tokenKey) {
		// Matches on the row id; the same where clause, with the token id as its only argument, is
		// reused by every per-token method in this class.
		final List<TokenDetails> tokenDetailList = this.queryTokenRecords(decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]),
						new String[] { Long.toString(tokenKey.getTokenId()) });
		// queryTokenRecords returns null rather than an empty list when no row matches, so a
		// missing token yields null here; otherwise the first match is returned.
		if (tokenDetailList != null) {
			return tokenDetailList.get(0);
		}

		return null;
	}

	/**
	 * Finds the token key stored for the given enrollment id.
	 * 
	 * @param enrollmentId
	 * @return
	 */
	@Override
	public TokenKey findTokenKey(final String enrollmentId) {
		Cursor cursor = null;
		TokenKey tokenKey = null;

		// Where clause that takes the enrollment id as its single argument.
		final String whereClause = decodeString(encodedData[10], 452, encodedData[18]);
		final String[] whereArgs = new String[] { enrollmentId };
		try {

			// Only the id column is requested, and the body runs only when at least one row
			// matches; with several matches the first one wins.
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]),
					new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]) },
					whereClause, whereArgs, null)) != null
					&& cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The id is read with getInt and then widened, so it must fit in an int for the
				// key to match the stored row.
				long id = cursor.getInt(cursor
						.getColumnIndex(decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46])));
				tokenKey = new TokenKey(id);
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return tokenKey;
	}

	@Override
	public List<TokenDetails> getAllTokenInfo() {
		return this.queryTokenRecords(null, null);
	}

	/**
	 * Method to update the device key information
	 *
	 * @param tokenKey
	 * @param deviceKey
	 * @param encryptionKeyBundle
	 * @return
	 */
	@Override
	public boolean updateDynParams(final TokenKey tokenKey,
			            final DynParams deviceKey,
						final KeyBundleHolder encryptionKeyBundle) {

		// The id is turned into a string argument; a TokenKey whose row is gone makes the update
		// touch zero rows and return false.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };
		// Only the dki of the passed params is stored; its other fields are not written here.
		final String cardHolderName = deviceKey.getDki();

		final ContentValues values = new ContentValues();
		// Overwrites the first key bundle column and the dki column together in a single update.
		values.put(decodeString(encodedData[41], 613, encodedData[53]), encryptionKeyBundle.getFirstBytes());
		values.put(decodeString(encodedData[41], 272, encodedData[53]), cardHolderName);
		int count = dbHelper.update(decodeString(encodedData[10], 738, encodedData[115]), values,
				whereClause, whereArgs);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Modify the keys stored in the token card storage
	 * 
	 * @param tokenKey
	 * @param keyBundle
	 * @param tokenSecret
	 * @return
	 */
	@Override
	public boolean updateKeys(final TokenKey tokenKey, final KeyBundleHolder keyBundle,
			final byte[] tokenSecret) {

		// Row selection by token id, identical to the other per-token updates.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };

		final ContentValues values = new ContentValues();
		values.put(decodeString(encodedData[41], 613, encodedData[53]), keyBundle.getFirstBytes());
		values.put(decodeString(encodedData[2], encodedData[2] | 0x2c4, -encodedData[353]), keyBundle.getSecondBytes());
		// The token secret shares its column with the encrypted usage tracker, so calling this
		// replaces whatever setTokenState stored last.
		values.put(decodeString(encodedData[32], -encodedData[328], encodedData[10]), tokenSecret);
		// The third byte array is also refreshed, and it is the value getPublicKey returns
		// afterwards.
		values.put(decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32]), keyBundle.getThirdBytes());
		int count = dbHelper.update(decodeString(encodedData[10], 738, encodedData[115]), values,
				whereClause, whereArgs);
		// A miss is only logged; the false return is the caller's signal that the token row does
		// not exist.
		if (count <= 0) {
			SdkLogger.logVerbose(TAG,
					decodeString(encodedData[598], 632, encodedData[97]));
		}

		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Store the update Dynamic Key information into SDK database
	 * 
	 * @param tokenKey
	 * @param dynp
	 * @return
	 */
	@Override
	public boolean setDynParams(final TokenKey tokenKey, final DynParams dynp) {
		// Fetch the TokenUsageTracker
		TokenUsageTracker deviceTokenTracker = getTokenState(tokenKey);
		// Each field is copied into the tracker first and then overwritten on the passed DynParams
		// with a random value, so after this call the caller's object no longer holds the original
		// max payments, key expiry or api values.
		deviceTokenTracker.setMaxPmts(Integer.valueOf(dynp.getMaxPmts()));
		dynp.setMaxPmts(SdkUtils.nextRandomInt());
		deviceTokenTracker.setKeyExpTs(Long.valueOf(dynp.getKeyExpTS()));
		dynp.setKeyExpTS(SdkUtils.nextRandomLong());
		deviceTokenTracker.setApiVersion(dynp.getApi());
		// The api value is replaced with a random base32 string from SdkUtils, mirroring the
		// number fields above.
		dynp.setApi(SdkUtils.randomBase32String());
		// Nothing is written unless this final encrypted save succeeds; its result is returned as
		// the result of the whole call.
		return setTokenState(tokenKey, deviceTokenTracker);
	}

	/**
	 * Method to update the stored token status value.
	 * 
	 * @param tokenKey
	 * @param label
	 * @return
	 */
	@Override
	public boolean updateLabel(final TokenKey tokenKey, final String label) {

		// Selects the token's row by id.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };

		final ContentValues values = new ContentValues();
		// The label is written into the same column that provisionToken fills from getTokenStatus
		// and that getTokenLabel and queryTokenData read back.
		values.put(decodeString(encodedData[41], 102, encodedData[115]), label);
		int count = dbHelper.update(decodeString(encodedData[10], 738, encodedData[115]), values,
				whereClause, whereArgs);
		if (count > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean applyMetadataUpdate(final CardMetadataUpdateResponse metadataUpdate) {

		// The message text is built by decodeString with decodeKey as its key offset.
		if (metadataUpdate == null)
			throw new NullPointerException(decodeString(57, decodeKey, encodedData[359] - 1));

		// Unlike the per-token methods, rows are matched through the update's enrollment id, so
		// every row carrying that id is updated and a single match is enough to return true.
		final String whereClause = decodeString(-encodedData[353], 323, encodedData[18]);
		final String[] whereArgs = new String[] { metadataUpdate
				.getVPanEnrollmentID() };

		final ContentValues values = new ContentValues();
		// Only payment instrument last four digits and expiry month and year change; token fields,
		// keys and counters stay as they were.
		values.put(decodeString(encodedData[34], 120, encodedData[29]), metadataUpdate.getPaymentInstrument().getLast4());
		values.put(decodeString(encodedData[346], encodedData[346] | 0x101, encodedData[29]), metadataUpdate.getPaymentInstrument().getExpirationDate().getMonth());
		values.put(decodeString(encodedData[148], 523, encodedData[29]), metadataUpdate.getPaymentInstrument().getExpirationDate().getYear());

		int count = dbHelper.update(decodeString(encodedData[10], 738, encodedData[115]), values,
				whereClause, whereArgs);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Encrypts the token usage tracker and stores it into the SDK database
	 * 
	 * @param tokenKey
	 * @param usageTracker
	 * @return
	 */
	@Override
	public boolean setTokenState(final TokenKey tokenKey, final TokenUsageTracker usageTracker) {

		// The tracker is always rewritten as a whole; there is no partial field update.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };
		// Serialised tracker bytes are encrypted by the crypto engine before storage;
		// loadSecureData reverses this with decryptWithKeys and the secure data key constant.
		final byte[] trackerBytes = usageTracker.toBytes();
		byte[] encryptedBytes = cryptoEngine.encryptData(trackerBytes);
		// The plaintext byte array is handed to SdkUtils.randomBytesLike once encryption has
		// produced its copy.
		SdkUtils.randomBytesLike(trackerBytes);
		final ContentValues values = new ContentValues();
		// The encrypted blob lands in the same column that provisionToken fills with the token
		// secret and that getTokenSecret returns.
		values.put(decodeString(encodedData[32], -encodedData[328], encodedData[10]), encryptedBytes);
		int count = dbHelper.update(decodeString(encodedData[10], 738, encodedData[115]), values,
				whereClause, whereArgs);
		if (count <= 0) {
			SdkLogger.logVerbose(TAG,
					decodeString(encodedData[227], 576, encodedData[97]));
		}
		if (count > 0) {
			return true;
		}
		return false;

	}

	@Override
	public int getAtc(TokenKey tokenKey) {
		// Read, increment, write back: for a stored session count of 4 the tracker becomes 5, is
		// saved and 5 is returned.
		TokenUsageTracker usageTracker = getTokenState(tokenKey);
		// The result of setTokenState is not checked, so the value returned below is the in-memory
		// count even if the save touched no row.
		usageTracker.incrementSessionCount();
		setTokenState(tokenKey, usageTracker);
		return usageTracker.getSessionCount();
	}

	@Override
	public int getTransactionCount(TokenKey tokenKey) {
		// Same read-modify-write cycle as getAtc, applied to the attempt count instead of the
		// session count.
		TokenUsageTracker usageTracker = getTokenState(tokenKey);
		usageTracker.incrementAttemptCount();
		setTokenState(tokenKey, usageTracker);
		return usageTracker.getAttemptCount();
	}

	@Override
	public boolean resetAttemptCount(TokenKey tokenKey) {
		TokenUsageTracker usageTracker = getTokenState(tokenKey);
		// Zeroes only the attempt count; the session and used counts keep their stored values.
		usageTracker.setAttemptCount(Integer.valueOf(0));
		return setTokenState(tokenKey, usageTracker);
	}

	@Override
	public int getTokenIndex(TokenKey tokenKey) {
		TokenUsageTracker usageTracker = getTokenState(tokenKey);
		// Read-only: the tracker is decrypted and its used count returned without writing
		// anything.
		return usageTracker.getUsedCount();
	}

	@Override
	public int updateCounter(TokenKey tokenKey, int usedCount) {
		TokenUsageTracker usageTracker = getTokenState(tokenKey);

		// Replaces the used count with the given value rather than adding to it, then saves; the
		// return is read back from the tracker just updated.
		usageTracker.setUsedCount(Integer.valueOf(usedCount));
		setTokenState(tokenKey, usageTracker);
		return usageTracker.getUsedCount();
	}

	@Override
	public boolean deleteToken(final TokenKey tokenKey) {
		// A fresh settings store is created for each call to read and possibly clear the selected
		// token.
		SettingsStore settingsStore = new SqliteSettingsStore(context);

		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };
		// The selected token is read before the delete so it can be compared with the deleted id
		// afterwards.
		final TokenKey activeToken = settingsStore.getTokenKey();
		// Success means at least one row matched the id; nothing further happens on failure, so no
		// intent is sent and settings are untouched.
		final boolean success = dbHelper.delete(decodeString(encodedData[10], 738, encodedData[115]),
				whereClause, whereArgs) > 0;
		// The intent's action string is built by decodeString; it is the same action
		// deleteAllTokens uses.
		final Intent notifyIntent = new Intent(decodeString(encodedData[598], 342, encodedData[145]));

		// When the deleted token was the selected one, the selection is reset to id -1, the value
		// tokenExists treats as not existing, and the selected-card-deleted action code is sent.
		if (success && activeToken != null && tokenKey.getTokenId() == activeToken.getTokenId()) {
			settingsStore.insertTokenKey(new TokenKey(-1L));
			notifyIntent.putExtra(decodeString(encodedData[224] - 1, 672, encodedData[145]),NotificationAction.ACTION_SELECTED_CARD_DELETED.getCode());
		} else if (success) {
			notifyIntent.putExtra(decodeString(encodedData[224] - 1, 672, encodedData[145]),NotificationAction.ACTION_TOKEN_DELETED.getCode());
		}
		if (success) {
			// The deleted TokenKey travels as an extra so the receiving service knows which token
			// went away.
			notifyIntent.putExtra(decodeString(encodedData[29], 112, encodedData[112]), tokenKey);
			// Restricting the intent to this application's package keeps the service start inside
			// the app.
			notifyIntent.setPackage(context.getPackageName());
			context.startService(notifyIntent);
		}

		return success;
	}

	@Override
	public int deleteAllTokens() {
		// Settings store used to clear the selection once rows are gone.
		SettingsStore settingsStore = new SqliteSettingsStore(context);

		// A null where clause removes every row and yields the number removed.
		int deleteCount = dbHelper.delete(decodeString(encodedData[10], 738, encodedData[115]), null, null);
		// With nothing deleted there is no selection reset and no notification; otherwise the
		// selection becomes -1 and a single delete-all action is sent.
		if (deleteCount > 0) {
			settingsStore.insertTokenKey(new TokenKey(-1L));

			Intent notifyIntent = new Intent(decodeString(encodedData[598], 342, encodedData[145]));
			notifyIntent.putExtra(decodeString(encodedData[224] - 1, 672, encodedData[145]), NotificationAction.ACTION_DELETED_ALL_TOKENS.getCode());
			notifyIntent.setPackage(context.getPackageName());
			context.startService(notifyIntent);
		}
		return deleteCount;
	}

	@Override
	public TokenDetails loadTokenInfo(final TokenKey tokenKey) {
		// Alias for getTokenInfo, so both return null for an unknown key; applyReperso calls it to
		// load the old static params.
		return getTokenInfo(tokenKey);
	}

	// Load the token usage data and decrypt.
	private TokenUsageTracker loadSecureData(final TokenKey tokenKey) {
		// The blob read here is the encrypted tracker written by setTokenState, or the token
		// secret from provisioning if no tracker has been saved since.
		byte[] trackerBytes = loadKeyBlob(tokenKey);
		// Decryption uses the secure data key constant, and the TokenKey is passed along to
		// rebuild the tracker for that token.
		return TokenUsageTracker.fromBytes(cryptoEngine.decryptWithKeys(trackerBytes, CryptoConstants.SECURE_DATA_KEY), tokenKey);
	}

	// Load the token key blob.
	private byte[] loadKeyBlob(final TokenKey tokenKey) {
		// Selects by row id; with no matching row the method returns null.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };
		byte[] tokenSecret = null;
		// Both the id and the blob column are requested, but only the blob is read.
		final String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]),
				decodeString(encodedData[32], -encodedData[328], encodedData[10]) };
		Cursor cursor = null;
		try {
			// moveToFirst is false on an empty cursor, which leaves the result null; the cursor is
			// closed in finally on every path.
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause,
					whereArgs, null)) != null && cursor.moveToFirst()) {
				tokenSecret = cursor.getBlob(cursor.getColumnIndex(decodeString(encodedData[32], -encodedData[328], encodedData[10])));
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}

		return tokenSecret;
	}

	/**
	 * Method to retrieve the token encryption key.
	 * 
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	private KeyBundleHolder queryKeyData(final String whereClause, final String[] whereArgs) {
		// Stays null when no row matches, so callers of getEncryptionKey must handle null.
		KeyBundleHolder keyBundle = null;
		// Requests the id column and the three key bundle blob columns written by provisionToken
		// and updateKeys.
		String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]),
				decodeString(encodedData[41], 613, encodedData[53]), decodeString(encodedData[2], encodedData[2] | 0x2c4, -encodedData[353]), decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32]) };
		Cursor cursor = null;

		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause,
					whereArgs, null)) != null && cursor.moveToFirst()) {
				byte[] storedKey = cursor.getBlob(cursor
						.getColumnIndex(decodeString(encodedData[41], 613, encodedData[53])));
				byte[] secondKeyData = cursor.getBlob(cursor
						.getColumnIndex(decodeString(encodedData[2], encodedData[2] | 0x2c4, -encodedData[353])));
				byte[] thirdKeyData = cursor.getBlob(cursor
						.getColumnIndex(decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32])));
				// A new holder is filled from the first row with the three arrays in the same
				// order they were stored.
				keyBundle = new KeyBundleHolder();
				keyBundle.setFirstBytes(storedKey);
				keyBundle.setSecondBytes(secondKeyData);
				keyBundle.setThirdBytes(thirdKeyData);
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return keyBundle;
	}

	/**
	 * Method to retrieve the token status value.
	 * 
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	private String queryTokenStatus(final String whereClause, final String[] whereArgs) {
		// Stays null when no row matches.
		String status = null;
		String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]),
				decodeString(encodedData[41], 102, encodedData[115]) };
		Cursor cursor = null;

		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns,
					whereClause, whereArgs, null)) != null && cursor.moveToFirst()) {
				status = cursor.getString(cursor
						.getColumnIndex(decodeString(encodedData[41], 102, encodedData[115])));
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return status;
	}

	/**
	 * Returns the token records matching the given where clause, or null if there are none.
	 * 
	 * @param whereClause
	 * @param whereArgs
	 * @return List<TokenDetails>
	 */
	private List<TokenDetails> queryTokenRecords(final String whereClause,
			final String[] whereArgs) {

		// Stays null unless at least one row matches, which is why getAllTokenInfo can return null
		// instead of an empty list.
		List<TokenDetails> tokenDetailList = null;
		Cursor cursor = null;
		try {

			// An empty projection array is passed, so which columns come back is left to the
			// helper's query.
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]),
					new String[] {}, whereClause, whereArgs, null)) != null
					&& cursor.getCount() > 0) {
				// The list is created only after getCount confirms at least one row.
				tokenDetailList = new ArrayList<TokenDetails>();
				cursor.moveToFirst();
				// Walks every matching row from first to last; each iteration builds one
				// TokenDetails and advances the cursor at the end.
				while (!cursor.isAfterLast()) {
					long id = cursor.getLong(cursor
							.getColumnIndex(decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46])));
					// This column, the enrollment id written by provisionToken, is read but its
					// value is discarded.
					cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[32], 474, encodedData[18])));
					String provisionedTokenId = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[153], encodedData[153] | 0x1e3, encodedData[18])));
					String tokenReqId = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[24], 382, encodedData[115])));
					String walletProvider = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[153], 556, -encodedData[353])));
					String cardStatus = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[41], 102, encodedData[115])));
					String tokenLastFour = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[34], 120, encodedData[29])));
					String paymentInstrumentMonth = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[346], encodedData[346] | 0x101, encodedData[29])));
					String paymentInstrumentYear = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[148], 523, encodedData[29])));
					String expirationMonth = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[46], encodedData[116], encodedData[115])));
					String expirationYear = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[277], encodedData[359], encodedData[115])));
					String appPrgrmID = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[9], 773, encodedData[34])));
					String cardHolderName = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[41], 272, encodedData[53])));
					String last4 = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[41], encodedData[41] | 0x1e1, encodedData[115])));
					String paymentAccountRef = cursor.getString(cursor
							.getColumnIndex(decodeString(encodedData[29], 76, encodedData[115])));
					String paramStr = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[7], encodedData[7] | 0x304, encodedData[25])));
					String mstCvv = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[137], encodedData[137] | 0x2d8, encodedData[608])));

					String mstSvcCode = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[608], 202, encodedData[608])));

					// Each column is passed to the TokenDetails setter shown below; since callers
					// read these fields through TokenDetails getters, changing a pairing here
					// changes what every caller sees.
					TokenDetails tokenDetail = new TokenDetails();
					tokenDetail.setTokenKey(new TokenKey(id));
					tokenDetail.setTokenRequestorId(provisionedTokenId);
					tokenDetail.setTokenType(tokenReqId);
					tokenDetail.setTokenStatusCode(walletProvider);
					tokenDetail.setTokenUniqueRef(cardStatus);
					tokenDetail.setTokenNumber(tokenLastFour);
					tokenDetail.setIssuerName(paymentAccountRef);

					// The token's own expiry becomes the activation date and the payment
					// instrument expiry becomes the expiry date, each as a fresh ExpirationDate.
					ExpirationDate actDate = new ExpirationDate();
					actDate.setMonth(expirationMonth);
					actDate.setYear(expirationYear);
					ExpirationDate expDate = new ExpirationDate();
					expDate.setMonth(paymentInstrumentMonth);
					expDate.setYear(paymentInstrumentYear);
					tokenDetail.setActivationDate(actDate);
					tokenDetail.setExpiryDate(expDate);

					tokenDetail.setWalletRef(appPrgrmID);
					tokenDetail.setCardHolderName(cardHolderName);
					tokenDetail.setDeviceNumber(last4);
					// An Mst object is always attached, even when both MST columns are null in the
					// row.
					Mst mst = new Mst();
					mst.setCvv(mstCvv);
					mst.setSvcCode(mstSvcCode);
					tokenDetail.setMstData(mst);
					// Parses the static params JSON stored by provisionToken or applyReperso; a
					// new Gson is created for each row.
					StaticParams params = new Gson().fromJson(paramStr, StaticParams.class);
					tokenDetail.setStaticParams(params);
					tokenDetailList.add(tokenDetail);
					// Without this advance the loop would never reach isAfterLast.
					cursor.moveToNext();
				}
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return tokenDetailList;
	}

	/**
	 * Load the usage data and return the token usage tracker
	 *
	 * @param tokenKey
	 * @return TokenUsageTracker
	 */
	@Override
	public TokenUsageTracker getTokenState(TokenKey tokenKey) {
		// Decrypts and rebuilds the tracker on every call; no copy is cached between calls.
		return loadSecureData(tokenKey);
	}

	@Override
	public byte[] getTokenSecret(TokenKey tokenKey) {
		// Returns the raw blob column, the same bytes loadSecureData decrypts.
		return loadKeyBlob(tokenKey);
	}

	@Override
	public KeyBundleHolder getEncryptionKey(final TokenKey tokenKey) {
		// Fetches all three key bundle byte arrays for the token's row, or null when no row
		// matches.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };

		return queryKeyData(whereClause, whereArgs);
	}

	@Override
	public String getTokenLabel(final TokenKey tokenKey) {
		// Returns the column that updateLabel writes and provisionToken fills with the token
		// status, or null when no row matches.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };

		return queryTokenStatus(whereClause, whereArgs);
	}

	@Override
	public TokenData getTokenData(final TokenKey tokenKey) {
		// Stays null when the token has no row.
		TokenData tokenData = null;
		final String tokenDataWhereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] tokenDataWhereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };

		// Reuses the list query with a single-id where clause and takes the first entry.
		List<TokenData> tokenDataList = queryTokenData(tokenDataWhereClause, tokenDataWhereArgs);

		if (DeviceUtils.isNotEmpty(tokenDataList)) {
			tokenData = tokenDataList.get(0);
		}
		return tokenData;
	}

	@Override
	public List<TokenData> getAllTokenData() {
		// Null where clause and arguments select every row.
		final String whereClause = null;
		final String[] whereArgs = null;

		return this.queryTokenData(whereClause, whereArgs);
	}

	/**
	 * Returns the token data entries matching the given where clause.
	 *
	 * @param whereClause
	 * @param whereArgs
	 * @return List<TokenData>
	 */
	private List<TokenData> queryTokenData(final String whereClause, final String[] whereArgs) {
		// Unlike queryTokenRecords, this list is created up front, so no match gives an empty list
		// rather than null.
		List<TokenData> tokenDataList = new ArrayList<TokenData>();
		// Only five columns are read here: row id, both last-four columns, status and provisioned
		// token id.
		String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]), decodeString(encodedData[34], 120, encodedData[29]), decodeString(encodedData[41], encodedData[41] | 0x1e1, encodedData[115]), decodeString(encodedData[41], 102, encodedData[115]), decodeString(encodedData[153], encodedData[153] | 0x1e3, encodedData[18])};
		Cursor cursor = null;

		try {
			// The loop body runs only when at least one row matched.
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause, whereArgs, null))
					!= null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long id = cursor.getLong(cursor.getColumnIndex(decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46])));
					String last4 = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[34], 120, encodedData[29])));
					String tokenLast4 = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[41], encodedData[41] | 0x1e1, encodedData[115])));
					String tokenStatus = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[41], 102, encodedData[115])));
					String tokenUniqueRef = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[153], encodedData[153] | 0x1e3, encodedData[18])));

					// Each row becomes a TokenData carrying its own TokenKey so callers can load
					// full details later.
					TokenData tokenData = new TokenData();
					tokenData.setVProvisionedTokenID(tokenUniqueRef);
					tokenData.setTokenKey(new TokenKey(id));
					tokenData.setPaymentInstrumentLast4(last4);
					tokenData.setTokenLast4(tokenLast4);
					tokenData.setTokenStatus(tokenStatus);
					tokenDataList.add(tokenData);
					cursor.moveToNext();

				}
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return tokenDataList;
	}

	@Override
	public DynParams getDynParams(final TokenKey tokenKey) {
		// A new DynParams is assembled from two sources: the dki column in the table and the
		// fields held in the encrypted tracker.
		final DynParams dynParams = new DynParams();
		String cardHolderName = null;
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };
		final String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]),
				decodeString(encodedData[41], 272, encodedData[53]) };
		Cursor cursor = null;
		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause,
					whereArgs, null)) != null && cursor.moveToFirst()) {
				// Stays null when no row matches; the tracker is still loaded below.
				cardHolderName = cursor.getString(cursor
						.getColumnIndex(decodeString(encodedData[41], 272, encodedData[53])));
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		// Retrieve device token information
		TokenUsageTracker deviceToken = getTokenState(tokenKey);
		// load dynamic params
		dynParams.setApi(deviceToken.getApiVersion());
		// The dki comes from the plain column; api, key expiry, session count and max payments
		// come from the decrypted tracker.
		dynParams.setDki(cardHolderName);
		dynParams.setKeyExpTS(deviceToken.getKeyExpTs());
		dynParams.setSc(deviceToken.getSessionCount());
		dynParams.setMaxPmts(deviceToken.getMaxPmts());
		return dynParams;
	}

	@Override
	public boolean tokenExists(final TokenKey tokenKey) {
		// A null key or an id of zero or below returns false without a query; -1 is the id written
		// as the cleared selection.
		if (tokenKey == null || tokenKey.getTokenId() <= 0L)
			return false;
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey
				.getTokenId()) };
		final String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]) };
		Cursor cursor = null;
		try {
			// Exactly one row must match; zero rows give false, and so would more than one.
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause,
					whereArgs, null)) != null && cursor.getCount() == 1) {
				return true;
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return false;
	}

	/**
	 * Check If the token store has existing data.
	 * 
	 * @return
	 */
	@Override
	public boolean hasTokens() {
		// Any positive value from countTokens counts as having tokens.
		return (countTokens() > 0);
	}

	/**
	 * Get the count of tokens
	 * 
	 * @return
	 */
	private int countTokens() {
		// A single projected column with no where clause; the method uses the integer in the first
		// column of the first row.
		final String[] columns = new String[] { decodeString(encodedData[214], encodedData[178], encodedData[145]) };
		Cursor cursor = null;

		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, null, null,
					null)) != null && cursor.moveToFirst()) {
				// Returns directly from inside try; the finally block still closes the cursor,
				// including on the return of 0 below.
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			SdkUtils.closeCursor(cursor);
		}
	}

	@Override
	public ODAData getOdaData(final TokenKey tokenKey) {
		// Stays null if the row is missing or holds no ODA JSON.
		ODAData odaData = null;
		String odaDataStr = null;
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };
		final String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]), decodeString(encodedData[214], 282, encodedData[9]) };
		Cursor cursor = null;
		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause, whereArgs, null)) != null
					&& cursor.moveToFirst()) {
				odaDataStr = cursor.getString(cursor
						.getColumnIndex(decodeString(encodedData[214], 282, encodedData[9])));
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}

		// An HCE-only token has no ODA JSON, and applyReperso stores SQL null for it, so both null
		// and empty strings give null instead of being parsed.
		if (null != odaDataStr && !odaDataStr.isEmpty()) {
			odaData = new Gson().fromJson(odaDataStr, ODAData.class);
		}

		return odaData;
	}

	@Override
	public byte[] getPublicKey(final TokenKey tokenKey) {
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };
		// Holds the bundle's third byte array from the row; null when no row matches.
		byte[] pubKey = null;
		final String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]), decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32]) };
		Cursor cursor = null;
		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause, whereArgs, null)) != null
					&& cursor.moveToFirst()) {
				pubKey = cursor.getBlob(cursor.getColumnIndex(decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32])));
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return pubKey;
	}

	@Override
	public long getExpiryTime(final TokenKey tokenKey) {
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };
		// Defaults to 0 when no row is found; isReplenishable treats 0 as no expiry.
		long expiryDate = 0L;
		final String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]), decodeString(encodedData[2], encodedData[126] - 1, encodedData[29]) };
		Cursor cursor = null;
		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause, whereArgs, null)) != null
					&& cursor.moveToFirst()) {
				expiryDate = cursor.getLong(cursor
						.getColumnIndex(decodeString(encodedData[2], encodedData[126] - 1, encodedData[29])));
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return expiryDate;
	}

	/**
	 * Update ODA Data in existing token record
	 * 
	 * @param tokenKey
	 * @param replenishOdaData
	 * @return
	 */
	@Override
	public boolean replenishOda(final TokenKey tokenKey, final ReplenishODAData replenishOdaData) {

		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };
		// The existing ODA data is loaded first, because only its ICC public key certificate is
		// replaced and every other ODA field is kept.
		ODAData oldOdaData = getOdaData(tokenKey);
		boolean success = false;

		// With no stored ODA data the token is not updated and false is returned.
		if (oldOdaData != null) {
			ContentValues values = new ContentValues();
			// The certificate from the replenish data replaces the stored one; a null certificate
			// on the input makes the expiry lookup below throw.
			oldOdaData.setIccPubKeyCert(replenishOdaData.getIccPubKeyCert());
			String newOdaData = new Gson().toJson(oldOdaData);

			// Expiry time is taken from the ICC public key certificate.
			ExpirationDate expirationDate = replenishOdaData.getIccPubKeyCert().getExpirationDate();
			// The expiry is rewritten only if the new certificate has a date; otherwise the
			// previous expiry value stays.
			if (expirationDate != null) {
				String expMonth = expirationDate.getMonth();
				String expYear = expirationDate.getYear();
				long expiryDate = SdkUtils.endOfMonthMillis(Integer.parseInt(expMonth), Integer.parseInt(expYear));
				values.put(decodeString(encodedData[2], encodedData[126] - 1, encodedData[29]), Long.valueOf(expiryDate));
			}

			// The whole ODA object is serialised again and replaces the old JSON in one update
			// together with the expiry.
			values.put(decodeString(encodedData[214], 282, encodedData[9]), newOdaData);
			success = dbHelper.update(decodeString(encodedData[10], 738, encodedData[115]), values, whereClause, whereArgs)
					> 0;
		}
		return success;
	}

	/**
	 * Check if token needs replenishing based on the token expiry time.
	 *
	 * @param tokenKey
	 * @return boolean
	 */
	@Override
	public boolean isReplenishable(final TokenKey tokenKey) {
		// Compares the stored expiry with now plus five days; with expiry at now plus four days
		// the check is true, at now plus six days false, and an expiry of 0 always gives false.
		long expiryTime = getExpiryTime(tokenKey);
		long currentTime = System.currentTimeMillis();
		// 432000000 ms is five days
		if (expiryTime != 0L && currentTime + 432000000L > expiryTime) {
			return true;
		}
		return false;
	}

	/**
	 * Method to get the token type.
	 * 
	 * @param tokenKey
	 *            the tokenKey
	 * @return the TokenType which is either {@link TokenType#ODA} or
	 *         {@link TokenType#HCE}
	 */
	@Override
	public TokenType getTokenType(final TokenKey tokenKey) {
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };
		// Left at 0 when the row is missing, and that 0 is what gets mapped to a TokenType below.
		int tokenTypeValue = 0;
		final String[] columns = new String[] { decodeString(encodedData[18], encodedData[18] | 0x23e, encodedData[46]), decodeString(encodedData[9], encodedData[9] | 0x268, encodedData[115]) };
		Cursor cursor = null;
		try {
			if ((cursor = dbHelper.query(decodeString(encodedData[10], 738, encodedData[115]), columns, whereClause, whereArgs, null))
					!= null && cursor.moveToFirst()) {
				tokenTypeValue = cursor.getInt(cursor
						.getColumnIndex(decodeString(encodedData[9], encodedData[9] | 0x268, encodedData[115])));
			}
		} finally {
			SdkUtils.closeCursor(cursor);
		}

		// The stored integer is turned back into the enum with TokenType.getTokenType.
		return TokenType.getTokenType(tokenTypeValue);
	}

	@Override
	public List<TokenData> getActiveTokenData() {
		// The ODA type value is the only where argument, selecting rows through the clause built
		// here; results come back through the same list query as getAllTokenData.
		final String whereClause = decodeString(encodedData[2], 760, encodedData[115]);
		final String[] whereArgs = new String[] { Long.toString(TokenType.ODA.getValue()) };
		return queryTokenData(whereClause, whereArgs);
	}

	@Override
	public boolean applyReperso(final TokenKey tokenKey, final RepersoTokenResponse repersoResponse, final KeyBundleHolder keyBundle) {

		// Only the response is checked; the token row must exist, since loadTokenInfo returning
		// null makes getStaticParams below throw a NullPointerException.
		if (repersoResponse == null)
			throw new NullPointerException(decodeString(encodedData[359] - 1, decodeKey | 0x100, -encodedData[473]));

		// Token status, requestor, last four, both expiry dates and payment account reference are
		// always overwritten from the response.
		final ContentValues values = new ContentValues();
		values.put(decodeString(encodedData[41], 102, encodedData[115]), repersoResponse
				.getTokenInfo().getTokenStatus());
		values.put(decodeString(encodedData[24], 382, encodedData[115]), repersoResponse.getTokenInfo()
				.getTokenRequestorID());
		values.put(decodeString(encodedData[41], encodedData[41] | 0x1e1, encodedData[115]), repersoResponse.getTokenInfo()
				.getLast4());
		values.put(decodeString(encodedData[46], encodedData[116], encodedData[115]), repersoResponse.getTokenInfo()
				.getExpirationDate().getMonth());
		values.put(decodeString(encodedData[277], encodedData[359], encodedData[115]), repersoResponse.getTokenInfo()
				.getExpirationDate().getYear());
		values.put(decodeString(encodedData[34], 120, encodedData[29]), repersoResponse.getPaymentInstrument()
				.getLast4());
		values.put(decodeString(encodedData[346], encodedData[346] | 0x101, encodedData[29]), repersoResponse.getPaymentInstrument()
				.getExpirationDate().getMonth());
		values.put(decodeString(encodedData[148], 523, encodedData[29]), repersoResponse.getPaymentInstrument()
				.getExpirationDate().getYear());
		values.put(decodeString(encodedData[29], 76, encodedData[115]), repersoResponse.getTokenInfo()
				.getPaymentAccountReference());

		// Old static params are loaded before the update so new AID data can be merged into them
		// rather than replacing them.
		final StaticParams oldParams = loadTokenInfo(tokenKey).getStaticParams();
		StaticParamsReperso params = repersoResponse.getTokenInfo()
				.getHceData().getStaticParams();
		// When the response has no AID list, only the columns put above are updated; MST, ODA,
		// type, key, expiry and static params stay unchanged.
		if(null != params.getAidInfo()) {
			// Only the first AID entry decides the MST columns and the ODA state of the token.
			Mst mst = params.getAidInfo().get(0).getMst();
			ODAData odaData = params.getAidInfo().get(0).getODAData();

			if (mst != null) {
				values.put(decodeString(encodedData[137], encodedData[137] | 0x2d8, encodedData[608]), mst.getCvv());
				values.put(decodeString(encodedData[608], 202, encodedData[608]), mst.getSvcCode());
			}

			Gson gson = new Gson();

			// Without ODA data the token falls back to HCE: the ODA JSON and third key column are
			// set to SQL null and expiry to 0, which disables replenishment.
			if (odaData == null) {
				values.putNull(decodeString(encodedData[214], 282, encodedData[9]));
				values.put(decodeString(encodedData[9], encodedData[9] | 0x268, encodedData[115]),
						Integer.valueOf(TokenType.HCE.getValue()));
				values.putNull(decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32]));
				// Stored as an int 0, which getExpiryTime reads back as 0.
				values.put(decodeString(encodedData[2], encodedData[126] - 1, encodedData[29]), Integer.valueOf(0));
			} else {
				// With ODA data the JSON, the ODA type and the third byte array of the passed
				// bundle are stored, so keyBundle is needed only on this path.
				String odaDataStr = gson.toJson(odaData);
				values.put(decodeString(encodedData[214], 282, encodedData[9]), odaDataStr);
				values.put(decodeString(encodedData[9], encodedData[9] | 0x268, encodedData[115]),
						Integer.valueOf(TokenType.ODA.getValue()));
				values.put(decodeString(encodedData[608], encodedData[608] | 0x52, encodedData[32]), keyBundle.getThirdBytes());

				// Expiry time is taken from the ICC public key certificate of the ODA data.
				ExpirationDate expirationDate = odaData.getIccPubKeyCert()
						.getExpirationDate();
				// A missing certificate date is rejected here, unlike provisionToken and
				// replenishOda, which just skip the expiry; the throw happens before the update,
				// so nothing is written.
				if (expirationDate == null) {
					throw new VisaPaymentSDKException(
							SDKErrorType.INVALID_INPUT_FIELDS);
				}

				String expMonth = expirationDate.getMonth();
				String expYear = expirationDate.getYear();

				long expiryDate = SdkUtils.endOfMonthMillis(Integer.parseInt(expMonth), Integer.parseInt(expYear));
				values.put(decodeString(encodedData[2], encodedData[126] - 1, encodedData[29]), Long.valueOf(expiryDate));
			}
			// Every new AID is compared with every old AID; matches are found by case-insensitive
			// AID string, and old entries that are null are skipped.
			for (AidInfo aidInfo : params.getAidInfo()) {
				for (AidInfo aidInfo2 : oldParams.getAidInfo()) {
					// A new AID with no old match is not added, and old AIDs with no new match are
					// kept unchanged in the stored params.
					if ((null != aidInfo.getAid()) && null != aidInfo2 && aidInfo.getAid().equalsIgnoreCase(aidInfo2.getAid())) {
						aidInfo2.setApplicationLabel(aidInfo.getApplicationLabel());
						aidInfo2.setAid(aidInfo.getAid());
						aidInfo2.setPriority(aidInfo.getPriority());
						aidInfo2.setCap(aidInfo.getCap());
						aidInfo2.setCVMrequired(aidInfo.getCVMrequired());
						aidInfo2.setAsrpd(aidInfo.getAsrpd());
						aidInfo2.setAucAID(aidInfo.getAucAID());
						aidInfo2.setAppPrgrmIDAID(aidInfo.getAppPrgrmIDAID());
						aidInfo2.setODAData(aidInfo.getODAData());
						aidInfo2.setAppPrgrmID(aidInfo.getAppPrgrmID());
						aidInfo2.setKernelIdentifier(aidInfo.getKernelIdentifier());
						aidInfo2.setCardHolderNameVCPCS(aidInfo.getCardHolderNameVCPCS());
						aidInfo2.setPdol(aidInfo.getPdol());
						aidInfo2.setCountrycode5F55(aidInfo.getCountrycode5F55());
						aidInfo2.setIssuerIdentificationNumber(aidInfo.getIssuerIdentificationNumber());
						aidInfo2.setMsdData(aidInfo.getMsdData());
						aidInfo2.setTrack2DataDec(aidInfo.getTrack2DataDec());
						aidInfo2.setTrack2DataNotDec(aidInfo.getTrack2DataNotDec());
						aidInfo2.setQVSDCData(aidInfo.getQVSDCData());
						aidInfo2.setMst(aidInfo.getMst());
						// Each merged old entry is flagged as re-personalised after all of its
						// fields have been copied.
						aidInfo2.setReperso(true);
					}
				}
			}
			// The merged old params, not the new ones, are serialised and stored as the static
			// params JSON.
			String oldParamStr = gson.toJson(oldParams);
			values.put(decodeString(encodedData[7], encodedData[7] | 0x304, encodedData[25]), oldParamStr);
		}

		// Row selection by token id for the single update that writes all collected values.
		final String whereClause = decodeString(encodedData[137], encodedData[137] | 0x201, encodedData[46]);
		final String[] whereArgs = new String[] { Long.toString(tokenKey.getTokenId()) };
		// All columns change in one update call, so either the whole set is applied to the row or,
		// when no row matches, nothing is and false is returned.
		int count = this.dbHelper.update(decodeString(encodedData[10], 738, encodedData[115]), values, whereClause, whereArgs);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Source bytes for decodeString: each call reads one run of this table as successive
	 * differences, starting at its key offset argument, so the arguments must keep every read
	 * inside the array bounds.
	 */
	private static final byte[] encodedData = {73, -77, 11, -85, -4, -3, -5, 10, -14, 7, 20, -7, -6, 10, -16, 20, -10, 7, 0, -41,
            30, 20, -14, -5, 15, 3, 0, 7, -11, 6, -18, -2, 13, -5, 21, -25, 7, 20, -7, -6, 10, 8, 14, 7, -6, -10, 23,
            -25, 21, 3, -18, 12, -11, 18, -8, 6, -8, -4, -3, -5, 10, -14, 7, 20, -7, -6, 10, -16, 20, -10, 7, 0, -41,
            30, 20, -14, -5, 27, -19, -3, 18, -4, -3, -5, 10, -14, 18, -14, 18, 13, 7, -6, 7, -75, 3, 0, -5, 1, -3, 18,
            3, -8, 14, -22, 13, -5, 21, -4, -3, -5, 10, -26, 34, -18, 20, 2, -1, -4, -3, -5, 10, 18, -19, -5, 21, -14,
            25, -11, -7, 10, 7, -20, 11, 6, 6, 2, -1, 4, -7, -7, 10, 7, -20, 14, -10, 19, 2, -63, 31, 18, -13, -22, 25,
            16, -18, 4, -2, 20, -18, -11, 28, -11, -2, 20, -14, -18, 20, 15, -2, 0, 0, 6, -13, -68, 73, -6, 19, -82, 84,
            -3, -1, -7, -68, 78, -11, 14, -9, -2, 20, -4, 4, 8, -88, 78, -3, 11, 1, -9, 6, -6, -70, 87, -20, 12, 10,
            -15, 15, 7, 2, -20, 21, 4, -18, -3, 5, 13, -10, 2, 42, 5, -2, -2, 1, -42, 46, -9, -19, 35, -2, 8, -12, 11,
            -9, 7, 0, -27, 20, 15, -2, 0, 0, 6, -13, -68, 73, -6, 19, -82, 84, -3, -1, -7, -68, 78, -11, 14, -9, -2, 20,
            -4, 4, 8, -88, 78, -3, 11, 1, -9, 6, -6, -70, 87, -20, 12, 10, -15, 15, 22, -10, -12, 13, -3, -5, -3, 6, 8,
            -1, -10, -2, -1, 6, -2, 20, -18, -14, 25, -11, -7, 10, 7, -20, 11, 6, 6, 2, -1, 4, -7, -7, 10, 7, -20, 7,
            20, -7, -6, 10, -16, 20, -10, 7, 0, -14, 15, 3, 0, 7, -11, -37, 18, 14, -40, 42, 5, -2, -2, 1, 2, -7, 10, 7,
            -42, -4, -35, 30, -28, 32, 13, -1, -62, 73, -12, 11, -17, -50, 54, 0, 15, -65, 52, 3, 18, -10, 7, 0, -63,
            41, -12, 11, -17, 31, -11, -14, 8, 21, -16, 2, 6, -10, -2, 4, -5, -1, 20, -10, 7, 0, -4, -3, -5, 10, -14,
            20, -12, 13, 5, -15, 15, 2, -14, 14, -18, 11, -4, 20, 12, -10, 14, 2, -3, -26, 28, -3, -5, 10, -27, 20, 15,
            -2, 0, 0, 6, -13, -68, 73, -6, 19, -82, 84, -3, -1, -7, -68, 78, -11, 14, -9, -2, 20, -4, 4, 8, -88, 78, -3,
            11, 1, -9, 6, -6, -70, 87, -20, 12, 10, -15, 15, -37, 35, -2, 8, -12, 11, -9, 7, 0, -8, 0, -15, 28, -3, -5,
            10, -36, -4, -35, 30, -28, 32, -37, 18, 14, -40, 42, 5, -2, -2, 1, 2, -7, 10, 7, -42, -4, -4, -3, -5, 10,
            -14, 14, -10, 19, 2, -63, -37, 35, -2, 8, -12, 11, -9, 7, 0, -8, 0, -15, 28, -3, -5, 10, -36, -4, 11, -4,
            -67, 30, -28, 32, -14, 25, -11, -7, 10, 7, -20, 11, 6, 6, 2, -1, 4, -7, -7, 10, 7, -20, 7, 20, -7, -6, 10,
            -16, 20, -10, 7, 0, -14, 27, -19, -3, 18, 10, -10, 16, 8, -8, 5, -10, 7, 0, -14, 15, -7, 16, -18, 4, -2, 20,
            -18, 11, -4, -4, -11, -2, 20, -14, -17, 19, -1, 19, -2, -12, -16, 28, -3, -5, 10, -36, 38, -7, 10, -52, -25,
            47, 34, -78, 83, -2, 9, -3, -82, 86, -4, -11, -2, 20, -14, 0, 22, -10, -12, 13, -3, -5, -3, 13, -5, 21, -4,
            -3, -5, 10, -14, 22, 6, -8, -10, -4, -11, -2, 20, -14, -17, 19, -1, 19, -2, -12, -16, 28, -3, -5, 10, -44,
            46, -9, -31, 30, 20, -18, -38, -25, 47, 34, -78, 83, -2, 9, -3, -82, 86, -4, -11, -2, 20, -14, 0, 13, -1,
            -62, 73, -12, 11, -17, -50, 54, 0, 15, -65, 52, 3, 18, -10, 7, 0, -63, 41, -12, 11, -17, 31, -11, -14, 8,
            21, -16, 2, 6, -10, -2, 4, -5, -1, 20, -10, 7, 0, 18, -29, 3, 18, -10, 7, 0, 10, -10, -3, 22, -4, -3, -5,
            10, -14, 11, 6, -7, 10, 7, 2, -20, 5, 20, 1, -17, 11, -12, 7, 10, -5, -6, 14, -10, 3, 0, -4, 22, -4, -3, -5,
            10, -14, 11, 6, -7, 10, -4, -3, -5, 10, -14, 22, 6, -8, -10, -68, 30, -28, 32, 16, 1, -31, 35, -10, 12, -4,
            -35, -4, 2, -18, 20, -10, -5, -3, 18, -14, 18, -16, 13, 7};
	/**
	 * Key offset passed to decodeString when building the exception messages in
	 * applyMetadataUpdate and applyReperso.
	 */
	private static int decodeKey=143;

	// Decodes an obfuscated string from encodedData.
	private static String decodeString(int lengthIndex, int keyIndex, int KeyIndex2) {
		// Reads from the shared static table; nothing here writes to it.
		byte[] keyArr = encodedData;
		int j = 0, start = 0, end = 0;
		boolean bool = true;
		// The first output byte is 118 minus the third argument, reading starts just past the
		// second argument plus 4, and the output length is the first argument plus 3, so a first
		// argument of 2 gives a 5-character string.
		int key = 118-KeyIndex2, indexKey = (keyIndex+4), length = lengthIndex+3;
		// The length must be at least 1: a negative size throws at allocation, and a size of zero
		// makes the first write below go out of bounds.
		byte[] decodedData = new byte[length];

		// With the table present, bool stays true and the loop starts by emitting the first byte.
		if (keyArr == null) {
			start = indexKey;
			end = length;
			bool = false;
		}

		// Each pass emits the current value, then forms the next value as the current one plus the
		// next table byte minus 1, so output byte n equals byte n-1 plus encodedData[keyIndex+4+n]
		// minus 1.
		do {
			int i = j;
			if (bool) {
				indexKey++;
				j++;
				// The int value is narrowed to a byte, so only its low 8 bits are kept.
				decodedData[i] = (byte) key;
				// The loop ends only when the requested length has been written; there is no other
				// exit.
				if(j == length){
					// The hibyte constructor with 0 maps each byte to a char from 0 to 255, and
					// interning makes repeated calls with the same arguments return the same
					// String instance.
					return new String(decodedData,0).intern();
				}
				start = key;
				// Reading one past the start offset first, because indexKey is incremented before
				// use.
				end = keyArr[indexKey];
				bool = false;
			}
			// The minus 1 applies to every step, so a table byte of 1 repeats the previous
			// character.
			key =  start + end - 1;
			bool = true;
		} while (true);
	}
}
