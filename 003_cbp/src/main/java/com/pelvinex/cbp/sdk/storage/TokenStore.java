/*
 * Stores each provisioned payment token as one row of a local table reached through
 * DatabaseHelper, then serves reads and updates keyed by the row id that createToken returns
 * inside a TokenKey. Table name, column names and selection clauses are rebuilt at call time by
 * decode from the static keyTable bytes, so identical decode arguments always mean the same column
 * or clause across methods. Per-token counters live in TokenLimits, kept as one encrypted blob
 * column: getTokenRecord decrypts it, saveTokenRecord re-encrypts it, and the counter methods
 * chain the two as read-modify-write. Deleting the selected token also resets the token key held
 * by SettingsStore and starts an in-app service to announce the deletion.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.pelvinex.cbp.bridge.CryptoBridge;
import com.pelvinex.cbp.bridge.api.CryptoCipher;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.ExpirationDate;
import com.pelvinex.cbp.external.common.Mst;
import com.pelvinex.cbp.external.common.StaticParams;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.buffer.ByteTriple;
import com.pelvinex.cbp.sdk.buffer.KeyBundle;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.crypto.CryptoKeys;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.dao.model.TokenDetails;
import com.pelvinex.cbp.sdk.dao.model.TokenLimits;
import com.pelvinex.cbp.sdk.util.CommonUtils;
import com.pelvinex.cbp.sdk.util.SdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Persists provisioned token data in the local database.
 */
public class TokenStore implements TokenRepository {
    /**
     * Log tag for the error that saveTokenRecord writes when no row was updated.
     */
    private static final String TAG = TokenStore.class.getSimpleName();
    private static final String TABLE_NAME = "tbl_enhanced_token_info";
    /**
     * Every query, insert, update and delete in this class goes through this helper.
     */
    private DatabaseHelper dbHelper;
    /**
     * Kept to build a SettingsStore when deleting tokens and to set the package of the deletion
     * intent and start the service in isSuspended.
     */
    private Context context;
    /**
     * Encrypts and decrypts the TokenLimits blob with CryptoKeys.TOKEN_RECORD_KEY and rewrites the
     * first key column in renameToken.
     */
    CryptoCipher cryptoEngine;

    /**
     * =================================================================================================
     * Constructor
     * =================================================================================================
     */
    public TokenStore(Context Context) {
        this.context = Context;
        this.dbHelper = new DatabaseHelper(Context);
        // The crypto engine comes from the shared CryptoBridge for this context, so encryption
        // here uses the same keys as the rest of the bridge.
        this.cryptoEngine = CryptoBridge.getInstance(Context);

    }

    /**
     * =================================================================================================
     * Create Token Save
     * =================================================================================================
     */
    @Override
    public TokenKey createToken(ProvisionResponse provisionResponse, byte[] encryptData, KeyBundle keyBundle, String tokenAlias) {
        // Only the top-level response is checked; the token info, its HCE data and dyn params, the
        // payment instrument and both expiration dates are dereferenced below, so each must be
        // non-null, as must keyBundle.
        if (provisionResponse == null) {
            throw new NullPointerException(decode(57, 49, 390));
        }

        ContentValues cv = new ContentValues();
        // The record column: loadTokenParams later decrypts it with TOKEN_RECORD_KEY and parses it
        // with TokenLimits.fromBytes, so encryptData must be readable that way until
        // saveTokenRecord first overwrites it.
        cv.put(decode(keyTable[277], keyTable[38], keyTable[38] + 4), encryptData);
        // The first key column is also rewritten by the three-argument updateDynParams and by
        // renameToken, and read by getCryptoContext and getProfile.
        cv.put(decode(keyTable[13], keyTable[130], 400), keyBundle.getFirstBytes());
        // The fourth key column is read back only by loadKeyMaterial.
        cv.put(decode(keyTable[34], keyTable[60], keyTable[60] | 0x20e), keyBundle.getFourthBytes());
        cv.put(decode(keyTable[277], keyTable[12], keyTable[12] | 0xe8), tokenAlias);

        cv.put(decode(keyTable[66], keyTable[12], keyTable[12] | 0x27f), provisionResponse.getVProvisionedTokenID());
        cv.put(decode(keyTable[15], keyTable[6], 429), provisionResponse.getTokenInfo().getTokenRequestorID());
        cv.put(decode(keyTable[66], keyTable[60], keyTable[12]), provisionResponse.getEncryptionMetaData());

        // This column is also overwritten by updateDescription and is the one that getStatus
        // returns.
        cv.put(decode(keyTable[13], keyTable[6], 472), provisionResponse.getTokenInfo().getTokenStatus());
        // The three payment-instrument columns use the same keys that applyMetadataUpdate rewrites
        // when the card metadata changes.
        cv.put(decode(-keyTable[124], keyTable[154], 611), provisionResponse.getPaymentInstrument().getLast4());
        cv.put(decode(-keyTable[97], keyTable[154], keyTable[84]), provisionResponse.getPaymentInstrument().getExpirationDate().getMonth());
        cv.put(decode(keyTable[636], keyTable[154], 312), provisionResponse.getPaymentInstrument().getExpirationDate().getYear());

        // The two token-expiry column names depend on seed, so seed must keep its value for
        // queryTokens to find these columns again.
        cv.put(decode(-keyTable[623], keyTable[6], seed | 0x141), provisionResponse.getTokenInfo().getExpirationDate().getMonth());
        cv.put(decode(keyTable[429], keyTable[6], seed & 0x7c), provisionResponse.getTokenInfo().getExpirationDate().getYear());

        cv.put(decode(keyTable[35], -keyTable[124], keyTable[10]), provisionResponse.getTokenInfo().getAppPrgrmID());

        // The dki column is also written by the three-argument updateDynParams and read by
        // getDynParams.
        cv.put(decode(keyTable[13], keyTable[130], 621), provisionResponse.getTokenInfo().getHceData().getDynParams().getDki());

        cv.put(decode(keyTable[13], keyTable[6], keyTable[6] | 0x1f9), provisionResponse.getTokenInfo().getLast4());

        // Mst is optional; when it is absent the cvv and service-code columns are left unset on
        // the new row.
        if (provisionResponse.getTokenInfo().getMst() != null) {
            cv.put(decode(keyTable[21], keyTable[10], keyTable[297]), provisionResponse.getTokenInfo().getMst().getCvv());
            cv.put(decode(keyTable[10], keyTable[10], 518), provisionResponse.getTokenInfo().getMst().getSvcCode());

        }
        //update static params
        String staticParamsjson = new Gson().toJson(provisionResponse.getTokenInfo().getHceData().getStaticParams());
        // Static params are stored as Gson JSON text, and queryTokens turns them back into a
        // StaticParams object with fromJson.
        cv.put(decode(keyTable[23], keyTable[17], 412), staticParamsjson);


        DatabaseHelper databaseHelper = this.dbHelper;
        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
        // The inserted row id becomes the token id, and every later by-id lookup passes
        // Long.toString of that id as its single selection argument.
        return new TokenKey(databaseHelper.insert(TABLE_NAME, cv));
    }

    /**
     * =================================================================================================
     * Token Info
     * =================================================================================================
     */
    @Override
    public TokenDetails getTokenInfo(TokenKey tokenKey) {
        // The shared by-id selection; queryTokens returns null rather than an empty list when
        // nothing matches, so the result is null for an unknown id and otherwise the first
        // matching row.
        List<TokenDetails> list = queryTokens(decode(keyTable[21], -keyTable[623], 551), new String[]{Long.toString(tokenKey.getTokenId())});
        return list != null ? list.get(0) : null;
    }

    /**
     * Looks up the row id for a provisioned token id; returns null when no row matches and uses
     * only the first row when several do.
     */
    @Override
    public TokenKey findTokenKey(String vProvisionedTokenID) {
        Cursor cursor = null;
        TokenKey tokenKey = null;
        String selection = decode(keyTable[38], keyTable[12], keyTable[12] | 0x1c3);
        String[] selectionArgs = {vProvisionedTokenID};
        try {
            String TABLE_NAME2 = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME2, new String[]{
                    decode(keyTable[12], -keyTable[623], 545)}, selection, selectionArgs, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                long tokenId = cursor.getInt(cursor.getColumnIndex(decode(keyTable[12], -keyTable[623], 545)));
                tokenKey = new TokenKey(tokenId);
            }
        } finally {
            // Runs in finally so the cursor is closed even when the query or column read throws.
            CommonUtils.close(cursor);
        }
        return tokenKey;
    }

    /**
     * A null selection reads every row; the result is null, not an empty list, when the table is
     * empty.
     */
    @Override
    public List<TokenDetails> listTokenInfos() {
        return queryTokens(null, null);
    }

    /**
     * Rewrites only the first key column and the dki for one token; the fourth key column and the
     * encrypted record are left as they are, and the result is true when at least one row changed.
     */
    @Override
    public boolean updateDynParams(TokenKey tokenKey, DynParams dynParams, KeyBundle keyBundle) {
        //update database
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};

        String docKeyId = dynParams.getDki();

        //update the database
        ContentValues values = new ContentValues();
        values.put(decode(keyTable[13], keyTable[130], 400), keyBundle.getFirstBytes());
        values.put(decode(keyTable[13], keyTable[130], 621), docKeyId);

        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
        if (dbHelper.update(TABLE_NAME,
                values,
                selection,
                selectionArgs) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves maxPmts, keyExpTS and api out of the caller's DynParams into the encrypted record,
     * then overwrites those fields in the caller's object with random values.
     */
    @Override
    public boolean updateDynParams(TokenKey tokenKey, DynParams dynParams) {

        //get token records
        TokenLimits limits = getTokenRecord(tokenKey);

        //move maxPmts, keyExpTS and api from the dynParams into the record and reset them in the dynParams
        limits.setMaxPmts(dynParams.getMaxPmts());
        // The caller's DynParams is changed before the save, so it loses these values even when
        // saveTokenRecord returns false; getTokenRecord returns null for an unknown id, and the
        // setter call above would then throw.
        dynParams.setMaxPmts(CommonUtils.nextRandomInt());

        limits.setKeyExpTs(dynParams.getKeyExpTS());
        dynParams.setKeyExpTS(CommonUtils.nextRandomLong());

        limits.setApi(dynParams.getApi());
        dynParams.setApi(CommonUtils.randomAlphanumeric());

        //persist the TokenRecord.
        return saveTokenRecord(tokenKey, limits);
    }

    /**
     * Writes the description into the column that createToken fills with the token status, so
     * getStatus returns this text afterwards; true when at least one row changed.
     */
    @Override

    public boolean updateDescription(TokenKey tokenKey, String description) {
        //update database
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};
        ContentValues values = new ContentValues();
        values.put(decode(keyTable[13], keyTable[6], 472), description);

        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
        if (dbHelper.update(TABLE_NAME,
                values,
                selection,
                selectionArgs) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches rows by the enrollment id rather than the row id, so every row sharing that id gets
     * the new last four digits and expiry.
     */
    @Override
    public boolean applyMetadataUpdate(CardMetadataUpdateResponse metadataUpdateResponse) {

        if (metadataUpdateResponse == null)
            throw new NullPointerException(decode(57, keyTable[75] - 1, 217));

        // The enrollment id is the single argument bound to this clause.
        String selection = decode(keyTable[60], keyTable[12], keyTable[12] | 0x14b);
        String vPanEnrolmentID = metadataUpdateResponse.getVPanEnrollmentID();

        String[] selectionArgs = {vPanEnrolmentID};

        ContentValues values = new ContentValues();
        // The payment instrument and its expiration date must be non-null, or these lines throw
        // before any update runs.
        values.put(decode(-keyTable[124], keyTable[154], 611), metadataUpdateResponse.getPaymentInstrument().getLast4());
        values.put(decode(-keyTable[97], keyTable[154], keyTable[84]), metadataUpdateResponse.getPaymentInstrument().getExpirationDate().getMonth());
        values.put(decode(keyTable[636], keyTable[154], 312), metadataUpdateResponse.getPaymentInstrument().getExpirationDate().getYear());
        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
        if (dbHelper.update(TABLE_NAME,
                values,
                selection,
                selectionArgs) > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * =================================================================================================
     * Token Record
     * =================================================================================================
     */
    @Override
    public boolean saveTokenRecord(TokenKey tokenKey, TokenLimits limits) {
        // Serializes the limits, encrypts them, scrubs the plaintext and writes the cipher into
        // the record column of one row.
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};

        //encrypt the blob
        byte[] clearBlob = limits.toBytes();
        byte[] encBlob = cryptoEngine.encrypt(clearBlob, CryptoKeys.TOKEN_RECORD_KEY);
        // The plaintext array is overwritten with random bytes only after encrypt has returned, so
        // the stored cipher is unaffected.
        CommonUtils.randomBytes(clearBlob); //clear

        //update the database
        ContentValues values = new ContentValues();
        values.put(decode(keyTable[277], keyTable[38], keyTable[38] + 4), encBlob);
        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);

        int number = dbHelper.update(TABLE_NAME,
                values,
                selection,
                selectionArgs);

        if (number <= 0) {
            // Logged when the id matched no row, for example after the token was deleted.
            Log.e(TAG, decode(keyTable[210], keyTable[31], 588));
        }

        if (number > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call bumps the session count and persists it; a stored count of 3 returns 4 and stores
     * 4.
     */
    @Override
    public int getReplenishCount(TokenKey tokenKey) {
        TokenLimits limits = getTokenRecord(tokenKey);
        limits.incrementSessionCount();
        // The save result is ignored, so the returned count is the incremented value even when
        // nothing was written.
        saveTokenRecord(tokenKey, limits);
        return limits.getSessionCount();
    }

    /**
     * Each call counts one use and returns what is left; with maxPmts 10 and usage 3, usage
     * becomes 4 and 6 is returned.
     */
    @Override
    public int getRemainingCount(TokenKey tokenKey) {
        TokenLimits limits = getTokenRecord(tokenKey);
        limits.incrementUsageCount();
        saveTokenRecord(tokenKey, limits);
        // Nothing clamps this difference, so it goes negative once usage passes maxPmts.
        return limits.getMaxPmts() - limits.getUsageCount();
    }

    /**
     * Resets the usage count to zero and returns whether the save matched a row; the next
     * getRemainingCount then returns maxPmts minus 1.
     */
    @Override
    public boolean isActive(TokenKey tokenKey) {

        TokenLimits limits = getTokenRecord(tokenKey);
        limits.setUsageCount(0);
        return saveTokenRecord(tokenKey, limits);
    }

    /**
     * Reads the sequence count without changing or saving the record.
     */
    @Override
    public int getLimit(TokenKey tokenKey) {
        TokenLimits rec = getTokenRecord(tokenKey);
        return rec.getSequenceCount();
    }

    /**
     * Stores the given sequence count and returns it from the in-memory record, so the value comes
     * back even if the save matched no row.
     */
    @Override
    public int setLimit(TokenKey tokenKey, int setVal) {
        TokenLimits rec = getTokenRecord(tokenKey);
        rec.setSequenceCount(setVal);
        saveTokenRecord(tokenKey, rec);
        return rec.getSequenceCount();
    }

    /**
     * The selected token key is read before the delete, because the row is gone afterwards and the
     * comparison needs its id.
     */
    @Override
    public boolean isSuspended(TokenKey tokenKey) {
        // Deletes the token; if it was the selected one, the selection is reset and a notification is sent
        TokenRecord settingStore = new SettingsStore(context);
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};
        TokenKey currentDefaultTokenKey = settingStore.getTokenKey();

        int number = 0;

        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
        number = dbHelper.delete(TABLE_NAME, selection, selectionArgs);


        // Only a delete that removed a row and hit the currently selected token resets the
        // selection and sends the notification.
        if (number > 0 && currentDefaultTokenKey != null &&
                (tokenKey.getTokenId() == currentDefaultTokenKey.getTokenId())) {
            //RESET token Key in Settings
            settingStore.updateTokenKey(new TokenKey(-1L));
            Intent notifyIntent = new Intent(decode(-keyTable[72], keyTable[261], 158));
            notifyIntent.putExtra(decode(45, keyTable[261], keyTable[261] | 0x104), NotificationAction.ACTION_SELECTED_CARD_DELETED.getCode());
            notifyIntent.putExtra(decode(keyTable[154], -keyTable[78], 96), currentDefaultTokenKey);
            // Setting the package keeps the intent inside this app and makes it explicit enough
            // for startService, which rejects fully implicit service intents on current Android
            // versions.
            notifyIntent.setPackage(context.getPackageName());
            context.startService(notifyIntent);
        }

        // True when the id matched a row, whether or not the notification was sent.
        if (number > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null where clause makes the delete remove every row; the return value is the count of
     * deleted rows.
     */
    @Override
    public int getTokenCount() {
        // Deletes all tokens and resets the selected token
        TokenRecord settingStore = new SettingsStore(context);

        String WHERECLAUSE = null;
        String[] WHEREARGS = null;

        int number = 0;

        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
        number = dbHelper.delete(TABLE_NAME, WHERECLAUSE, WHEREARGS);

        // The selection is reset only when something was deleted, so an empty table returns 0 and
        // leaves the settings as they are.
        if (number > 0) {
            settingStore.updateTokenKey(new TokenKey(-1L));
        }
        return number;
    }

    /**
     * Same lookup and result as getTokenInfo, including null for an unknown id.
     */
    @Override
    public TokenDetails getTokenDetails(TokenKey tokenKey) {
        return getTokenInfo(tokenKey);

    }

    /**
     * Reads the record blob of the first matching row, decrypts it with TOKEN_RECORD_KEY and
     * rebuilds TokenLimits bound to the given key; returns null when no row matches.
     */
    private TokenLimits loadTokenParams(String selection, String[] selectionArgs, TokenKey tokenKey) {

        Cursor cursor = null;
        TokenLimits limits = null;

        //query and populate the Token object
        String[] projection = new String[]{
                decode(keyTable[12], -keyTable[623], 545),
                decode(keyTable[277], keyTable[38], keyTable[38] + 4)};

        try {
            String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] encBlob = cursor.getBlob(cursor.getColumnIndex(decode(keyTable[277], keyTable[38], keyTable[38] + 4)));
                limits = TokenLimits.fromBytes(cryptoEngine.decrypt(encBlob, CryptoKeys.TOKEN_RECORD_KEY), tokenKey);
            }
        } finally {
            CommonUtils.close(cursor);
        }
        return limits;
    }


    /**
     * Returns null for an unknown id; the counter methods above dereference the result directly,
     * so they require the token to exist.
     */
    @Override
    public TokenLimits getTokenRecord(TokenKey tokenKey) {
        //query and populate the Token object
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};
        //forward request

        return loadTokenParams(selection, selectionArgs, tokenKey);
    }

    /**
     * =================================================================================================
     * Crypto Context
     * =================================================================================================
     **/
    private KeyBundle loadKeyMaterial(String selection, String[] selectionArgs) {

        KeyBundle profile = null;
        Cursor cursor = null;

        //query and populate the Token object
        String[] projection = new String[]{
                decode(keyTable[12], -keyTable[623], 545),
                decode(keyTable[13], keyTable[130], 400),
                decode(keyTable[34], keyTable[60], keyTable[60] | 0x20e)};

        try {
            String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] bk1 = cursor.getBlob(cursor.getColumnIndex(decode(keyTable[13], keyTable[130], 400)));
                byte[] bk4 = cursor.getBlob(cursor.getColumnIndex(decode(keyTable[34], keyTable[60], keyTable[60] | 0x20e)));

                profile = new KeyBundle();
                profile.setFirstBytes(bk1);
                profile.setFourthBytes(bk4);
            }
        } finally {
            CommonUtils.close(cursor);
        }

        return profile;
    }

    /**
     * Returns the key pair that createToken stored, or whatever the latest updateDynParams or
     * renameToken wrote into the first column.
     */
    @Override
    public KeyBundle getCryptoContext(TokenKey tokenKey) {
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};
        return loadKeyMaterial(selection, selectionArgs);
    }

    /**
     * =================================================================================================
     * String Load
     * =================================================================================================
     */
    private String queryVPanEnrollmentID(String selection, String[] selectionArgs) {

        Cursor cursor = null;
        String tokenStatus = null;
        //query and populate the Token object
        String[] projection = new String[]{
                decode(keyTable[12], -keyTable[623], 545),
                decode(keyTable[13], keyTable[6], 472)};

        try {
            String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                tokenStatus = cursor.getString(cursor.getColumnIndex(decode(keyTable[13], keyTable[6], 472)));
            }
        } finally {
            CommonUtils.close(cursor);
        }

        return tokenStatus;
    }

    /**
     * Returns the status-or-description column for one token, or null for an unknown id.
     */
    @Override
    public String getStatus(TokenKey tokenKey) {
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};
        return queryVPanEnrollmentID(selection, selectionArgs);
    }


    /**
     * =================================================================================================
     * List Load
     * =================================================================================================
     */
    @Override
    public TokenData getTokenData(TokenKey tokenKey) {
        // The summaries query returns an empty list when nothing matches, so the isNotEmpty check
        // yields null for an unknown id.
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};
        List<TokenData> listData = querySummaries(selection, selectionArgs);
        TokenData data = SdkUtils.isNotEmpty(listData) ? listData.get(0) : null;
        return data;
    }

    /**
     * Unlike listTokenInfos, this returns an empty list, not null, when the table is empty.
     */
    @Override
    public List<TokenData> listTokenData() {
        return querySummaries(null, null);
    }


    /**
     * Reads only the id, the two last-four columns, the status and the provisioned token id,
     * building one TokenData per row in cursor order.
     */
    private List<TokenData> querySummaries(String selection, String[] selectionArgs) {

        Cursor cursor = null;
        List<TokenData> list = new ArrayList<TokenData>();
        //query and populate the Token Data
        String[] projection = new String[]{
                decode(keyTable[12], -keyTable[623], 545),
                decode(-keyTable[124], keyTable[154], 611),
                decode(keyTable[13], keyTable[6], keyTable[6] | 0x1f9),
                decode(keyTable[13], keyTable[6], 472),
                decode(keyTable[66], keyTable[12], keyTable[12] | 0x27f)
        };

        try {
            String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // moveToNext at the end of the body drives the loop; without it the same row would
                // be added forever.
                while (!cursor.isAfterLast()) {
                    long tokenId = cursor.getLong(cursor.getColumnIndex(decode(keyTable[12], -keyTable[623], 545)));
                    String paymentInstrumentLast4 = cursor.getString(cursor.getColumnIndex(decode(-keyTable[124], keyTable[154], 611)));
                    String tokenLast4 = cursor.getString(cursor.getColumnIndex(decode(keyTable[13], keyTable[6], keyTable[6] | 0x1f9)));
                    String tokenStatus = cursor.getString(cursor.getColumnIndex(decode(keyTable[13], keyTable[6], 472)));
                    String vProvisionedTokenID = cursor.getString(cursor.getColumnIndex(decode(keyTable[66], keyTable[12], keyTable[12] | 0x27f)));

                    TokenData td = new TokenData();
                    td.setVProvisionedTokenID(vProvisionedTokenID);
                    td.setTokenKey(new TokenKey(tokenId));
                    td.setPaymentInstrumentLast4(paymentInstrumentLast4);
                    td.setTokenLast4(tokenLast4);
                    td.setTokenStatus(tokenStatus);
                    list.add(td);
                    cursor.moveToNext();
                }
            }
        } finally {
            CommonUtils.close(cursor);
        }
        return list;
    }


    /**
     * =================================================================================================
     * List Load
     * =================================================================================================
     */
    private List<TokenDetails> queryTokens(String selection, String[] selectionArgs) {

        Cursor cursor = null;
        List<TokenDetails> list = null;

        try {

            String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME, new String[]{}, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<TokenDetails>();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each column is found by name with getColumnIndex, so any column named here
                    // must be present in the cursor or the read fails.
                    long tokenId = cursor.getLong(cursor.getColumnIndex(decode(keyTable[12], -keyTable[623], 545)));
                    cursor.getString(cursor.getColumnIndex(decode(keyTable[277], keyTable[12], keyTable[12] | 0xe8)));
                    String vProvisionedTokenID = cursor.getString(cursor.getColumnIndex(decode(keyTable[66], keyTable[12], keyTable[12] | 0x27f)));
                    String tokenRequestorID = cursor.getString(cursor.getColumnIndex(decode(keyTable[15], keyTable[6], 429)));
                    String encryptionMetaData = cursor.getString(cursor.getColumnIndex(decode(keyTable[66], keyTable[60], keyTable[12])));
                    String tokenStatus = cursor.getString(cursor.getColumnIndex(decode(keyTable[13], keyTable[6], 472)));
                    String paymentInstrumentLast4 = cursor.getString(cursor.getColumnIndex(decode(-keyTable[124], keyTable[154], 611)));

                    String paymentInstrumentExpDateMonth = cursor.getString(cursor.getColumnIndex(decode(-keyTable[97], keyTable[154], keyTable[84])));
                    String paymentInstrumentExpDateYear = cursor.getString(cursor.getColumnIndex(decode(keyTable[636], keyTable[154], 312)));

                    // These names depend on seed in the same way as the two token-expiry columns
                    // written in createToken.
                    String tokenExpDateMonth = cursor.getString(cursor.getColumnIndex(decode(-keyTable[623], keyTable[6], seed | 0x141)));
                    String tokenExpDateYear = cursor.getString(cursor.getColumnIndex(decode(keyTable[429], keyTable[6], seed & 0x7c)));

                    String appPrgrmID = cursor.getString(cursor.getColumnIndex(decode(keyTable[35], -keyTable[124], keyTable[10])));
                    String dki = cursor.getString(cursor.getColumnIndex(decode(keyTable[13], keyTable[130], 621)));
                    String last4 = cursor.getString(cursor.getColumnIndex(decode(keyTable[13], keyTable[6], keyTable[6] | 0x1f9)));

                    //staticParams
                    String staticParams = cursor.getString(cursor.getColumnIndex(decode(keyTable[23], keyTable[17], 412)));

                    //mst
                    String cvv = cursor.getString(cursor.getColumnIndex(decode(keyTable[21], keyTable[10], keyTable[297])));
                    String svcCode = cursor.getString(cursor.getColumnIndex(decode(keyTable[10], keyTable[10], 518)));

                    // The provisioned token id is exposed through setTokenNumber on the details
                    // object.
                    TokenDetails details = new TokenDetails();
                    details.setTokenKey(new TokenKey(tokenId));
                    details.setTokenNumber(vProvisionedTokenID);
                    details.setTokenRequestorId(tokenRequestorID);
                    details.setEncryptionMetaData(encryptionMetaData);
                    details.setTokenStatus(tokenStatus);
                    details.setPaymentInstrumentLast4(paymentInstrumentLast4);

                    //fill the PAN expiration date
                    ExpirationDate paymentInstrumentExpDate = new ExpirationDate();
                    paymentInstrumentExpDate.setMonth(paymentInstrumentExpDateMonth);
                    paymentInstrumentExpDate.setYear(paymentInstrumentExpDateYear);

                    //fill the Token expiration date.
                    ExpirationDate tokenExpDate = new ExpirationDate();
                    tokenExpDate.setMonth(tokenExpDateMonth);
                    tokenExpDate.setYear(tokenExpDateYear);

                    details.setTokenExpirationDate(tokenExpDate);
                    details.setPanExpirationDate(paymentInstrumentExpDate);

                    details.setAppPrgrmID(appPrgrmID);
                    details.setDki(dki);

                    details.setTokenLast4(last4);

                    //mst
                    Mst mst = new Mst();
                    mst.setCvv(cvv);
                    mst.setSvcCode(svcCode);
                    details.setMst(mst);

                    // Turns the JSON written by createToken back into StaticParams; a fresh Gson
                    // is built for each row.
                    StaticParams staticParamsObj = new Gson().fromJson(staticParams, StaticParams.class);
                    details.setStaticParams(staticParamsObj);

                    list.add(details);

                    cursor.moveToNext();
                }
            }
        } finally {
            CommonUtils.close(cursor);
        }
        return list;
    }

    /**
     * Returns the first key column plus two further blob columns of one token as a ByteTriple, or
     * null when no row matches.
     */
    @Override
    public ByteTriple getProfile(TokenKey tokenKey) {
        Cursor cursor = null;
        ByteTriple profile = null;
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};

        String[] projection = {
                decode(keyTable[12], -keyTable[623], 545),
                decode(keyTable[13], keyTable[130], 400),
                decode(keyTable[10], keyTable[10], 462),
                decode(keyTable[23], keyTable[10], 530)
        };

        try {

            String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                byte[] bk1 = cursor.getBlob(cursor.getColumnIndex(decode(keyTable[13], keyTable[130], 400)));
                byte[] bk2 = cursor.getBlob(cursor.getColumnIndex(decode(keyTable[10], keyTable[10], 462)));
                byte[] bk3 = cursor.getBlob(cursor.getColumnIndex(decode(keyTable[23], keyTable[10], 530)));
                profile = new ByteTriple(bk1, bk2, bk3);
            }
        } finally {
            CommonUtils.close(cursor);
        }

        return profile;
    }

    /**
     * Combines the dki from the table with api, keyExpTS, session count and maxPmts from the
     * decrypted record, the counterpart of the two-argument updateDynParams.
     */
    @Override
    public DynParams getDynParams(TokenKey tokenKey) {
        DynParams payload = new DynParams();
        Cursor cursor = null;
        String docKeyId = null;
        String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
        String selection = decode(keyTable[21], -keyTable[623], 551);
        String[] selectionArgs = {Long.toString(tokenKey.getTokenId())};

        String[] projection = {
                decode(keyTable[12], -keyTable[623], 545),
                decode(keyTable[13], keyTable[130], 621)
        };

        try {

            cursor = dbHelper.query(TABLE_NAME, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {

                // Left null when no row matches; the getTokenRecord call below then returns null
                // and the first getter throws, so the token must exist.
                docKeyId = cursor.getString(cursor.getColumnIndex(decode(keyTable[13], keyTable[130], 621)));

            }
        } finally {
            CommonUtils.close(cursor);
        }


        //get token records

        TokenLimits limits = getTokenRecord(tokenKey);
        payload.setApi(limits.getApi());
        payload.setDki(docKeyId);
        payload.setKeyExpTS(limits.getKeyExpTs());
        // The session count here is the value getReplenishCount last stored.
        payload.setSc(limits.getSessionCount());
        payload.setMaxPmts(limits.getMaxPmts());
        return payload;
    }


    /**
     * Passes the first key column of every row through cryptoEngine.upgradeLuk with the given
     * device key and alias, and writes each result back to its own row by id.
     */
    @Override
    public boolean renameToken(String deviceKey, String defaultAlias) {

        Cursor cursor = null;
        //query and populate the Token object
        String[] projection = new String[]{
                decode(keyTable[12], -keyTable[623], 545),
                decode(keyTable[13], keyTable[130], 400)
        };

        String selection = null;
        String[] selectionArgs = null;

        int result = 0;

        try {
            String TABLE_NAME = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
            cursor = dbHelper.query(TABLE_NAME, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    int qID = cursor.getInt(cursor.getColumnIndex(decode(keyTable[12], -keyTable[623], 545)));
                    byte[] encBlob = cursor.getBlob(cursor.getColumnIndex(decode(keyTable[13], keyTable[130], 400)));
                    // The result replaces the stored bytes directly, so the column holds whatever
                    // form upgradeLuk returns.
                    byte[] clearBlob = cryptoEngine.upgradeLuk(encBlob, deviceKey, defaultAlias);

                    //forward request
                    String selection2 = decode(keyTable[21], -keyTable[623], 551);
                    String[] selectionArgs2 = {Long.toString(qID)};

                    //update the database
                    ContentValues values = new ContentValues();
                    values.put(decode(keyTable[13], keyTable[130], 400), clearBlob);
                    String TABLE_NAME2 = decode(keyTable[38], keyTable[6], keyTable[6] | 0x74);
                    // result is overwritten on each row, so the return reflects only the last
                    // row's update; an empty table returns false.
                    result = dbHelper.update(TABLE_NAME2,
                            values,
                            selection2,
                            selectionArgs2);

                    cursor.moveToNext();
                }
            }
        } finally {
            CommonUtils.close(cursor);
        }

        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decode(int length, int start, int offset) {
        int value = 118 - start;
        byte[] table = keyTable;
        length += 3;
        int index = 642 - offset;
        int pos = -1;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int emit;
        // keyTable is a static array initialised before any instance exists, so in practice the
        // else branch runs and the first byte is written straight away.
        if (table == null) {
            previous = value;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                index++;
                pos++;
                // Each byte is written before the next is computed, so the first output byte is
                // the seed value itself.
                out[pos] = (byte) value;
                if (pos == length) {
                    // String(byte[], int) with a high byte of 0 maps each byte to one char; intern
                    // returns the shared instance for equal text.
                    return new String(out, 0).intern();
                }
                previous = value;
                // The next table entry becomes the step for the following byte.
                delta = table[index];
                emit = 0;
                continue;
            }
            // Each later byte is the previous byte minus the table entry minus 1; for example a
            // previous byte of 100 with entry 5 gives 94.
            value = previous - delta - 1;
            emit = 1;
        }
    }

    /**
     * Step values read by decode; any change here alters every table name, column name, selection
     * clause and message rebuilt from it, and callers also index into it directly for arguments.
     */
    private static final byte[] keyTable = {84, 117, -31, -8, 37, -35, 2, -8, 12, -11, 9, -7, 0, 8, 0, 15, -28, 3, 5, -10, 36,
            4, -22, 10, 12, -13, 3, 5, 3, -6, -8, 1, 14, -25, 11, 7, -10, -7, 20, -11, -6, -6, -2, 1, -4, 7, 7, -10, -7,
            20, -14, 10, -19, -2, 63, 4, 11, 2, -20, 14, 17, -19, 1, -19, 2, 12, 16, -28, 3, 5, -10, 36, -38, 7, -10,
            52, 25, -47, -34, 78, -83, 2, -9, 3, 82, -86, 4, 11, 2, -20, 14, 0, -11, 4, 67, -30, 28, -32, -11, 4, -10,
            10, 3, -22, 4, 3, 5, -10, 14, -11, -6, 7, -10, 11, -3, 3, -20, 8, 1, -2, -13, 20, -13, 5, -21, -7, -2, 20,
            -21, -4, 18, 3, -5, -13, 10, -2, 4, 3, 5, -10, 14, -14, 10, -19, -2, 63, 4, 3, 5, -10, 14, -7, -20, 7, 6,
            -10, 16, -20, 10, -7, 0, 41, -30, -20, 14, 5, -15, -3, 0, -7, 11, 4, 3, 5, -10, 26, -34, 18, -20, -2, 1, 11,
            -3, 3, -14, 6, -2, -15, 20, -13, 5, -21, 37, -35, 2, -8, 12, -11, 9, -7, 0, 8, 0, 15, -28, 3, 5, -10, 36, 4,
            35, -30, 28, -32, 4, 3, 5, -10, 14, -20, 12, -13, -5, 15, -15, -2, 14, -14, 18, -11, 4, -2, 18, -20, 10, 5,
            3, -18, 14, -18, 16, -13, -7, -22, 10, 12, -13, 3, 5, 3, -13, 5, -21, -42, -5, 2, 2, -1, 42, -46, 9, 19,
            -35, 2, -8, 12, -11, 9, -7, 0, 27, -20, -15, 2, 0, 0, -6, 13, 68, -73, 6, -19, 82, -84, 3, 1, 7, 68, -78,
            11, -14, 9, 2, -20, 4, -4, -8, 88, -78, 3, -11, -1, 9, -6, 6, 70, -87, 20, -12, -10, 15, -15, 37, -18, -14,
            40, -42, -5, 2, 2, -1, -2, 7, -10, -7, 42, 4, 35, -30, 28, -32, 14, -25, 11, 7, -10, -7, 20, -11, -6, -6,
            -2, 1, -4, 7, 7, -10, -7, 20, -7, -20, 7, 6, -10, 16, -20, 10, -7, 0, 14, -27, 19, 3, -18, -13, 1, 62, -73,
            12, -11, 17, 50, -54, 0, -15, 65, -52, -3, -18, 10, -7, 0, 63, -41, 12, -11, 17, -31, 11, 14, -8, -21, 16,
            -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, -18, 29, -3, -18, 10, -7, 0, 37, -18, -14, 40, -42, -5, 2, 2, -1,
            -2, 7, -10, -7, 42, 4, -31, -18, 13, 22, -25, -16, 18, -4, 2, -20, 18, 11, -28, 11, 2, -20, 14, 18, -20,
            -15, 2, 0, 0, -6, 13, 68, -73, 6, -19, 82, -84, 3, 1, 7, 68, -78, 11, -14, 9, 2, -20, 4, -4, -8, 88, -78, 3,
            -11, -1, 9, -6, 6, 70, -87, 20, -12, -10, 15, -15, -13, 1, 62, -73, 12, -11, 17, 50, -54, 0, -15, 65, -52,
            -3, -18, 10, -7, 0, 63, -41, 12, -11, 17, -31, 11, 14, -8, -21, 16, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0,
            17, -11, 12, -7, -10, 5, 6, -14, 10, -3, 0, 4, -22, 4, 3, 5, -10, 14, -11, -6, 7, -10, 4, 3, 5, -10, -18,
            19, 5, -21, -7, -2, 20, -5, -20, -1, 14, -25, 11, 7, -10, -7, 20, -11, -6, -6, -2, 1, -4, 7, 7, -10, -7, 20,
            -7, -20, 7, 6, -10, 16, -20, 10, -7, 0, 14, -15, -3, 0, -7, 11, 4, 3, 5, -10, 14, -7, -20, 7, 6, -10, 16,
            -20, 10, -7, 0, 41, -30, -20, 14, 5, -27, 19, 3, -18, -14, -7, 6, 10, -23, 25, -21, -3, 18, -12, 11, -18, 8,
            -6, 8, -16, -1, 31, -35, 10, -12, 4, 35, 4, -10, 10, -16, -8, 8, -5, 10, -7, 0, 14, -15, 7, -16, 18, -4, 2,
            -20, 18};
    /**
     * Feeds the token-expiry column names in createToken and queryTokens through bit operations,
     * so both must see the same value for the stored columns to be found again.
     */
    private static int seed = 176;
}
