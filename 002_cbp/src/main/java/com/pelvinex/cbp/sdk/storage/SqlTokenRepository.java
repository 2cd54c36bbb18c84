/*
 * Stores payment tokens in one database table and reads them back in several forms: full
 * CardProfile objects, lighter TokenData rows, key blobs and an encrypted TokenState.
 * provisionToken inserts a row built from a ProvisionResponse and returns the new row id as a
 * TokenKey, and most other methods bind that id to select the same row. Counters and limits live
 * only inside the encrypted state blob, so methods such as getStatusCode and getAttemptCount load
 * it, change one field and write it back through saveTokenState. Table, column and selection
 * names, exception and log messages and the Intent strings are all computed at call time by
 * decryptString from the DATA_BYTES table.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.pelvinex.cbp.crypto.JniCryptoBridge;
import com.pelvinex.cbp.cryptoapi.spi.SecureCryptoApi;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.ExpirationDate;
import com.pelvinex.cbp.external.common.Mst;
import com.pelvinex.cbp.external.common.StaticParams;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.model2.CardProfile;
import com.pelvinex.cbp.sdk.model2.TokenState;
import com.pelvinex.cbp.sdk.storage.util.CommonUtils;
import com.pelvinex.cbp.sdk.storage.util.SdkUtils;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.crypto.CryptoParams;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.keys.KeyBundle;
import com.pelvinex.cbp.sdk.keys.KeyMaterial;

import java.util.ArrayList;
import java.util.List;

/**
 * Service to help manage persistence of tokens.
 */
public class SqlTokenRepository implements TokenManager {
    private static final String TAG = SqlTokenRepository.class.getSimpleName();
    private static final String TABLE_NAME = "tbl_enhanced_token_info";

    /**
     * Engine that encrypts and decrypts the TokenState blob. linkTokenReference also casts it to
     * SecureCryptoApi, so the instance returned by JniCryptoBridge must implement that interface
     * for that method to run.
     */
    CryptoEngine crypto;
    /**
     * Database wrapper created once in the constructor and used for every query, insert, update
     * and delete in this class.
     */
    private Database db;
    /**
     * Used to create a SettingsStore in deleteToken and deleteAllTokens, and to address and start
     * the notification Intent in deleteToken.
     */
    private Context context;

    /*
     * Constructor
     */
    public SqlTokenRepository(Context context) {
        this.context = context;
        db = new Database(context);
        crypto = JniCryptoBridge.getInstance(context);
    }

    /**
     * Save the provisioned token to the persistent layer and return its TokenKey.
     * @param profile
     *            Token to save.
     * @param enc
     *            Encrypted token state.
     * @param keys
     *            Key material stored with the token.
     * @param name
     *            Name stored with the token.
     * @return TokenKey of the new row.
     */
    @Override
    public TokenKey provisionToken(ProvisionResponse profile, byte[] enc, KeyMaterial keys, String name) {

        // Only profile itself is checked. keys, getTokenInfo(), getPaymentInstrument(), both
        // expiration dates and getHceData() are dereferenced without guards, so a null in any of
        // them throws NullPointerException before anything is inserted.
        if (null == profile) {
            throw new NullPointerException(decryptString(57, 390, DATA_BYTES[371] - 1));
        }

        ContentValues values = new ContentValues();

        // The encrypted TokenState goes into the column that loadTokenRecord reads and
        // saveTokenState overwrites. The blob passed here must therefore be readable by
        // crypto.decryptWithKeys with CryptoParams.DEFAULT_PARAMS.
        values.put(decryptString(DATA_BYTES[277], DATA_BYTES[76] - 1, DATA_BYTES[38]), enc);
        // Only the first and fourth parts of KeyMaterial are stored. loadTokenCryptoData rebuilds
        // a KeyMaterial from exactly these two columns, and linkTokenReference and
        // updateDynParamsWithContext later rewrite the first one.
        values.put(decryptString(DATA_BYTES[13], 400, DATA_BYTES[130]), keys.getFirst());
        values.put(decryptString(DATA_BYTES[34], DATA_BYTES[34] | 0x214, DATA_BYTES[60]), keys.getFourth());
        values.put(decryptString(DATA_BYTES[277], SEED | 0x60, DATA_BYTES[12]), name);
        // queryTokenInfos reads this column back as the profile's reference id, and queryTokenData
        // reads it back as vProvisionedTokenID.
        values.put(decryptString(DATA_BYTES[66], DATA_BYTES[66] | 0x26f, DATA_BYTES[12]),
                profile.getVProvisionedTokenID());
        values.put(decryptString(DATA_BYTES[15], SEED | 0x125, DATA_BYTES[6]),
                profile.getTokenInfo().getTokenRequestorID());
        values.put(decryptString(DATA_BYTES[66], DATA_BYTES[12], DATA_BYTES[60]),
                profile.getEncryptionMetaData());
        // The token status lands in the column that setTokenReference later overwrites with a
        // reference string and that getTokenRef reads. After a setTokenReference call this column
        // no longer holds the provisioned status.
        values.put(decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1d0, DATA_BYTES[6]),
                profile.getTokenInfo().getTokenStatus());
        // The payment instrument's last four digits and its expiry month and year fill three
        // columns that applyMetadataUpdate later rewrites from a metadata response.
        values.put(decryptString(-DATA_BYTES[124], 611, DATA_BYTES[154]),
                profile.getPaymentInstrument().getLast4());
        values.put(decryptString(-DATA_BYTES[97], DATA_BYTES[84], DATA_BYTES[154]), profile
                .getPaymentInstrument().getExpirationDate().getMonth());
        values.put(decryptString(DATA_BYTES[636], 312, DATA_BYTES[154]), profile
                .getPaymentInstrument().getExpirationDate().getYear());
        // The token's own expiry is stored apart from the payment instrument expiry.
        // queryTokenInfos rebuilds a separate ExpirationDate from each month/year pair.
        values.put(decryptString(-DATA_BYTES[623], 497, DATA_BYTES[6]), profile
                .getTokenInfo().getExpirationDate().getMonth());
        values.put(decryptString(DATA_BYTES[429], 48, DATA_BYTES[6]), profile.getTokenInfo()
                .getExpirationDate().getYear());
        values.put(decryptString(DATA_BYTES[35], DATA_BYTES[10], -DATA_BYTES[124]), profile.getTokenInfo()
                .getAppPrgrmID());
        // The dki from the HCE dynamic parameters is the only DynParams field kept as a plain
        // column. getDynParams reads it from here and takes the other fields from the encrypted
        // state.
        values.put(decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x265, DATA_BYTES[130]), profile.getTokenInfo().getHceData()
                .getDynParams().getDki());
        values.put(decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1f3, DATA_BYTES[6]), profile
                .getTokenInfo().getLast4());

        // Mst is optional. Without it the cvv and service code columns are not put at all, yet
        // queryTokenInfos still builds an Mst from whatever those columns hold.
        if (profile.getTokenInfo().getMst() != null) {
            values.put(decryptString(DATA_BYTES[21], DATA_BYTES[297], DATA_BYTES[10]), profile.getTokenInfo()
                    .getMst().getCvv());
            values.put(decryptString(DATA_BYTES[10], 518, DATA_BYTES[10]), profile
                    .getTokenInfo().getMst().getSvcCode());
        }

        // The static parameters are stored as a single Gson JSON string, and queryTokenInfos
        // parses it back into StaticParams. Both sides must keep using the same StaticParams
        // shape.
        Gson gson = new Gson();
        String staticParamJSON = gson.toJson(profile.getTokenInfo()
                .getHceData().getStaticParams());
        values.put(decryptString(DATA_BYTES[23], SEED | 0x114, DATA_BYTES[17]), staticParamJSON);

        // The row id returned by db.insert becomes the TokenKey. Every method here that takes a
        // TokenKey binds this id as its selection argument, so callers must keep the returned key
        // to reach the row again.
        long rowId = db.insert(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]), values);
        return new TokenKey(rowId);
    }

    /**
     * Get TokenInfo for internal use.
     * @param tokenKey
     *            Database pointer to the token.
     * @return CardProfile
     */
    @Override
    public CardProfile getTokenInfo(TokenKey tokenKey) {
        // The selection is bound to one token id. queryTokenInfos returns null, not an empty list,
        // when nothing matches, and returns a non-null list only when the cursor had rows. That
        // makes the null check below enough before get(0).
        final List<CardProfile> results = queryTokenInfos(
                decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]),
                new String[]{Long.toString(tokenKey.getTokenId())});

        if (results != null) {
            //There should just be one of them, anyway.
            return results.get(0);
        }
        return null;
    }

    /**
     * Reads and decrypts the TokenState for one token and returns null when no row matches. The
     * counter methods further down call it and use the result without a null check, so they
     * require an existing token.
     */
    @Override
    public TokenState loadTokenState(TokenKey key) {
        final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        final String[] args = new String[]{Long.toString(key.getTokenId())};
        return loadTokenRecord(where, args, key);
    }

    /**
     * Maps a provisioned token id back to its row id. Returns null when no row matches; if several
     * rows match, only the first is used.
     */
    @Override
    public TokenKey findTokenKey(String vProvisionedTokenID) {
        // This selection is bound to the provisioned token id string rather than to a row id,
        // unlike the per-token selection used elsewhere.
        String selection = decryptString(DATA_BYTES[38], 451, DATA_BYTES[12]);
        String[] params = new String[]{vProvisionedTokenID};

        Cursor cursor = null;
        TokenKey key = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    new String[]{decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623])},
                    selection, params, null);

            // getCount is checked before moveToFirst, so an empty result leaves key as null.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long tokenId = cursor.getInt(cursor.getColumnIndex(decryptString(DATA_BYTES[12],
                        DATA_BYTES[12] | 0x221, -DATA_BYTES[623])));
                key = new TokenKey(tokenId);
            }

        } finally {
            // closeCursor runs in finally, so the cursor is released even if a column lookup
            // throws. It can also receive null when db.query throws before the assignment.
            CommonUtils.closeCursor(cursor);
        }

        return key;
    }
    /**
     * Load the key material stored for the token.
     * @param tokenKey
     *            Pointer to the token in the database.
     * @return KeyMaterial
     */
    @Override
    public KeyMaterial getTokenPolicy(TokenKey tokenKey) {
        final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        final String[] args = new String[]{Long.toString(tokenKey.getTokenId())};
        // Returns null when no row matches. Otherwise the KeyMaterial holds only the first and
        // fourth parts, the two that provisionToken stores.
        return loadTokenCryptoData(where, args);
    }

    /**
     * Get the token reference.
     * @param tokenKey
     *            Database reference to the token.
     * @return String Token reference.
     */
    @Override
    public String getTokenRef(TokenKey tokenKey) {
        final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        final String[] args = new String[]{Long.toString(tokenKey.getTokenId())};
        // The column read here holds either the provisioned status or a reference from
        // setTokenReference, whichever was written last. The result is null when the row is
        // missing.
        return queryTokenStatus(where, args);
    }

    /**
     * Returns every stored token as a CardProfile. The null selection matches all rows, and the
     * result is null rather than empty when the table has no rows.
     */
    @Override
    public List<CardProfile> getAllTokenInfos() {
        return queryTokenInfos(null, null);
    }

    /**
     * Load the key bundle for the requested token.
     * @param tokenkey
     *            Token reference.
     * @return KeyBundle.
     */
    @Override
    public KeyBundle getTokenConfig(TokenKey tokenkey) {
        KeyBundle keyBundle = null;
        String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        String[] args = new String[]{Long.toString(tokenkey.getTokenId())};
        Cursor cursor = null;

        String[] projection = new String[]{decryptString(
                DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623]),
                decryptString(DATA_BYTES[13], 400, DATA_BYTES[130])};

        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    projection, where, args, null);

            // With no matching row the method returns null. Otherwise three blobs are read from
            // the row and passed to KeyBundle in the order encryption key, salt, encoded key.
            if (null != cursor && cursor.moveToFirst()) {
                byte[] encryptionKey = cursor.getBlob(cursor
                        .getColumnIndex(decryptString(DATA_BYTES[13], 400, DATA_BYTES[130])));
                byte[] saltKey = cursor.getBlob(cursor
                        .getColumnIndex(decryptString(DATA_BYTES[10], SEED | 0x146, DATA_BYTES[10])));
                byte[] encodedKey = cursor.getBlob(cursor.getColumnIndex(decryptString(DATA_BYTES[23],
                        530, DATA_BYTES[10])));
                keyBundle = new KeyBundle(encryptionKey, saltKey, encodedKey);
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return keyBundle;
    }

    /**
     * Get Dynamic Parameters.
     * @param tokenKey
     *            Database reference to the token.
     * @return DynParams
     */
    @Override
    public DynParams getDynParams(TokenKey tokenKey) {
        // Builds a fresh DynParams from two sources: dki from its own column, and api, key expiry,
        // sequence and max payments from the decrypted TokenState.
        final DynParams params = new DynParams();

        String dki = null;
        final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        final String[] args = new String[]{Long.toString(tokenKey.getTokenId())};
        String[] projection = new String[]{decryptString(DATA_BYTES[12],
                DATA_BYTES[12] | 0x221, -DATA_BYTES[623]),
                decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x265, DATA_BYTES[130])};
        Cursor cursor = null;

        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    projection, where, args, null);

            if (null != cursor && cursor.moveToFirst()) {
                dki = cursor.getString(cursor.getColumnIndex(decryptString(
                        DATA_BYTES[13], DATA_BYTES[13] | 0x265, DATA_BYTES[130])));
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        // The remaining dynamic parameters come from the stored token state.
        TokenState state = loadTokenState(tokenKey);
        // loadTokenState returns null for a missing row, so this method needs an existing token or
        // these calls throw NullPointerException.
        params.setApi(state.getApi());
        params.setDki(dki);
        params.setKeyExpTS(state.getKeyExpiryTs());
        params.setSc(state.getSequence());
        params.setMaxPmts(state.getMaxPmts());

        return params;
    }

    /**
     * Lists all tokens in the lighter TokenData form. Unlike getAllTokenInfos, it returns an empty
     * list rather than null when the table is empty.
     */
    @Override
    public List<TokenData> getAllTokenData() {
        return queryTokenData(null, null);
    }

    /**
     * Copies max payments, key expiry and api from params into the stored state and returns
     * whether the save reached a row. The dki and sequence in params are not persisted by this
     * method.
     */
    @Override
    public boolean updateDynParams(TokenKey tokenKey, DynParams params) {
        TokenState tokenState = loadTokenState(tokenKey);
        tokenState.setMaxPmts(params.getMaxPmts());
        // Each copied field in the caller's params is replaced by a value from CommonUtils right
        // after it is read. Each read must stay before its overwrite, and callers cannot rely on
        // params keeping these values after the call.
        params.setMaxPmts(CommonUtils.randomInt());
        tokenState.setKeyExpiryTs(params.getKeyExpTS());
        params.setKeyExpTS(CommonUtils.randomLong());
        tokenState.setApi(params.getApi());
        params.setApi(CommonUtils.randomString());

        return saveTokenState(tokenKey, tokenState);
    }


    @Override
    public TokenData getTokenData(TokenKey tokenKey) {
        TokenData tokenData = null;

        String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        String[] args = new String[]{Long.toString(tokenKey.getTokenId())};
        // Matching by row id, queryTokenData returns an empty list rather than null when nothing
        // is found. The list is checked with SdkUtils.isNotEmpty before get(0), so the method
        // returns null in that case.
        List<TokenData> result = queryTokenData(where, args);

        if (SdkUtils.isNotEmpty(result)) {
            tokenData = result.get(0);
        }

        return tokenData;
    }

    /**
     * Rewrites only the first-key column and the dki column for one token, using just getDki and
     * getFirst; all other fields of params and keyMaterial are ignored. Returns true when at least
     * one row changed and false when the id matches nothing.
     */
    @Override
    public boolean updateDynParamsWithContext(TokenKey tokenKey, DynParams params,
                                              KeyMaterial keyMaterial) {
        final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        final String[] args = new String[]{Long.toString(tokenKey.getTokenId())};
        final String dki = params.getDki();

        final ContentValues values = new ContentValues();
        values.put(decryptString(DATA_BYTES[13], 400, DATA_BYTES[130]), keyMaterial.getFirst());
        values.put(decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x265, DATA_BYTES[130]), dki);

        int rows = db.update(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                values, where, args);

        return (rows > 0) ? true : false;
    }

    /**
     * Writes ref into the column that provisionToken fills with the token status, replacing that
     * status for the row. Returns true only when a row was updated.
     */
    @Override
    public boolean setTokenReference(TokenKey tokenKey, String ref) {
        String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        String[] args = new String[]{Long.toString(tokenKey.getTokenId())};
        final ContentValues values = new ContentValues();
        values.put(decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1d0, DATA_BYTES[6]), ref);

        int rows = db.update(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                values, where, args);

        return (rows > 0) ? true : false;
    }

    /**
     * Apply the metadata and associate it with this token.
     * @param metadata
     *            Metadata for the token.
     * @return Boolean indicating if it was successful.
     */
    @Override
    public boolean applyMetadataUpdate(CardMetadataUpdateResponse metadata) {

        // Rows are selected by a selection bound to metadata.getVPanEnrollmentID() rather than by
        // a token id, so every row matching that value gets the new last four digits and expiry.
        // getPaymentInstrument and its expiration date must be non-null.
        if (null == metadata) {
            throw new NullPointerException(decryptString(57, SEED | 0x51, DATA_BYTES[75] - 1));
        }

        final String where = decryptString(DATA_BYTES[60], 331, DATA_BYTES[12]);
        final String[] args = new String[]{metadata.getVPanEnrollmentID()};

        final ContentValues values = new ContentValues();
        values.put(decryptString(-DATA_BYTES[124], 611, DATA_BYTES[154]), metadata
                .getPaymentInstrument().getLast4());
        values.put(decryptString(-DATA_BYTES[97], DATA_BYTES[84], DATA_BYTES[154]),
                metadata.getPaymentInstrument().getExpirationDate()
                        .getMonth());
        values.put(decryptString(DATA_BYTES[636], 312, DATA_BYTES[154]), metadata
                .getPaymentInstrument().getExpirationDate().getYear());

        int rows = db.update
                (decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]), values, where,
                        args);
        return (rows > 0) ? true : false;
    }

    /**
     * Gives the same result as getTokenInfo, including null for an unknown id.
     */
    @Override
    public CardProfile loadTokenInfo(TokenKey key) {
        return getTokenInfo(key);
    }

    /**
     * Serialises the state, encrypts it and overwrites the state blob of the selected row. When no
     * row matches it logs an error, stores nothing and returns false.
     */
    @Override
    public boolean saveTokenState(TokenKey key, TokenState tokenState) {
        final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        final String[] whereArgs = new String[]{Long.toString(key.getTokenId())};

        byte[] bytes = tokenState.toBytes();
        // Encryption must use the same CryptoParams.DEFAULT_PARAMS that loadTokenRecord uses to
        // decrypt. Changing one side without the other leaves the stored states unreadable by this
        // class.
        byte[] encBytes = crypto.encryptWithKeys(bytes, CryptoParams.DEFAULT_PARAMS);
        // The plaintext array goes to CommonUtils.randomBytes only after encryptWithKeys has used
        // it. If that call rewrites the array, moving it earlier would change what gets encrypted.
        CommonUtils.randomBytes(bytes);

        final ContentValues values = new ContentValues();
        values.put(decryptString(DATA_BYTES[277], DATA_BYTES[76] - 1, DATA_BYTES[38]), encBytes);

        int rows = db.update
                (decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]), values, where,
                        whereArgs);
        if (rows <= 0) {
            SdkLogger.error(TAG, decryptString(DATA_BYTES[210], 588, DATA_BYTES[31]));
        }

        return rows > 0 ? true : false;
    }

    /**
     * Walks every row, passes each stored first-key blob with prmk and sekl to upgradeLuk, and
     * writes the returned blob back to that same row. rows keeps only the count from the last
     * update, so the result reflects the final row alone, and it is false for an empty table.
     */
    @Override
    public boolean linkTokenReference(String prmk, String sekl) {
        int rows = 0;
        String[] projection = new String[]{decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623]),
                decryptString(DATA_BYTES[13], 400, DATA_BYTES[130])};

        Cursor cursor = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]), projection,
                    null, null, null);

            if ((null != cursor) && cursor.moveToFirst()) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each row id is read as an int and bound back as the selection argument for
                    // that row's own update.
                    int tokenKey = cursor.getInt(cursor.getColumnIndex(decryptString(
                            DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623])));
                    byte[] origLKB = cursor.getBlob(cursor
                            .getColumnIndex(decryptString(DATA_BYTES[13], 400, DATA_BYTES[130])));
                    // The cast requires the engine to implement SecureCryptoApi. Each row is
                    // written as soon as it is processed, so an exception here leaves the rows
                    // before it already updated and the later ones unchanged.
                    byte[] newLKB = ((SecureCryptoApi) crypto).upgradeLuk(origLKB, prmk, sekl);
                    final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
                    final String[] whereArgs = new String[]{Long.toString(tokenKey)};
                    final ContentValues values = new ContentValues();
                    values.put(decryptString(DATA_BYTES[13], 400, DATA_BYTES[130]), newLKB);
                    rows = db.update(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]), values,
                            where, whereArgs);
                    cursor.moveToNext();
                }
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return rows > 0 ? true : false;
    }

    /**
     * Increments the sequence counter in the encrypted state, saves it and returns the value from
     * the in-memory state. The boolean returned by saveTokenState is not checked.
     */
    @Override
    public int getStatusCode(TokenKey key) {

        TokenState state = loadTokenState(key);
        state.incrementSequence();
        saveTokenState(key, state);
        return state.getSequence();
    }

    /**
     * Same load, change and save pattern as getStatusCode, applied to the payment count instead of
     * the sequence.
     */
    @Override
    public int getAttemptCount(TokenKey key) {

        TokenState state = loadTokenState(key);
        state.incrementPmtCount();
        saveTokenState(key, state);
        return state.getPmtCount();
    }

    /**
     * Resets the payment count to zero and returns whether the save reached a row. No status value
     * is read here.
     */
    @Override
    public boolean isTokenActive(TokenKey key) {

        TokenState state = loadTokenState(key);
        state.setPmtCount(0);
        return saveTokenState(key, state);
    }

    /**
     * Read-only: returns the usage count from the decrypted state without saving anything.
     */
    @Override
    public int getTokenVersion(TokenKey key) {
        return loadTokenState(key).getUsageCount();
    }

    /**
     * Sets the usage count to ver and saves the state. It returns getUsageCount from the object it
     * just changed, not a value read back from the database.
     */
    @Override
    public int updateVersion(TokenKey key, int ver) {

        TokenState state = loadTokenState(key);
        state.setUsageCount(ver);
        saveTokenState(key, state);
        return state.getUsageCount();
    }

    /**
     * Deletes one row. If that token was the default key held in SettingsStore, it resets the
     * default to -1 and starts a service Intent carrying the selected-card-deleted action code.
     */
    @Override
    public boolean deleteToken(TokenKey key) {
        TokenRecord manager = new SettingsStore(context);

        final String where = decryptString(DATA_BYTES[21], DATA_BYTES[21] | 0x223, -DATA_BYTES[623]);
        final String[] args = new String[]{Long.toString(key.getTokenId())};

        // The default key is read before the delete, so the comparison below still works after the
        // row is gone.
        TokenKey oldDefaultKey = manager.getTokenKey();
        int rows = db.delete(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]), where, args);

        // Nothing is reset or sent when no row was deleted, when no default is stored, or when a
        // different token was deleted.
        if (rows > 0 && oldDefaultKey != null && key.getTokenId() == oldDefaultKey.getTokenId()) {
            // -1 is the value written as the no-default key, the same one deleteAllTokens writes.
            manager.updateTokenKey(new TokenKey(-1L));

            Intent i = new Intent(decryptString(-DATA_BYTES[72], SEED | 0x16, DATA_BYTES[261]));
            i.putExtra(decryptString(45, 279, DATA_BYTES[261]),
                    NotificationAction.ACTION_SELECTED_CARD_DELETED.getCode());
            i.putExtra(decryptString(DATA_BYTES[154], 96, -DATA_BYTES[78]), oldDefaultKey);
            // setPackage limits the Intent to this app's own package. The old default key is
            // attached as an extra next to the action code.
            i.setPackage(context.getPackageName());

            context.startService(i);
        }

        return rows > 0 ? true : false;
    }

    /**
     * Counts rows by querying only the id column and returns 0 if the cursor is null. The count is
     * taken before the finally block closes the cursor.
     */
    @Override
    public int getTokenCount() {
        Cursor cursor = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    new String[]{decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623])},
                    null, null, null);
            return (null != cursor) ? cursor.getCount() : 0;
        } finally {
            CommonUtils.closeCursor(cursor);
        }
    }

    /**
     * Removes every row and returns the number deleted. When at least one row was removed it
     * resets the stored default key to -1; unlike deleteToken, it sends no Intent.
     */
    @Override
    public int deleteAllTokens() {
        TokenRecord manager = new SettingsStore(context);

        int rows = db.delete(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]), null, null);

        if (rows > 0) {
            manager.updateTokenKey(new TokenKey(-1L));
        }

        return rows;
    }

    /**
     * Backs loadTokenState. It reads the state blob of the first matching row, decrypts it with
     * DEFAULT_PARAMS and passes the plaintext and key to TokenState.fromBytes, returning null when
     * no row matches.
     */
    private TokenState loadTokenRecord(String where, String[] args, TokenKey key) {
        TokenState state = null;
        String[] projection = new String[]{decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623]),
                decryptString(DATA_BYTES[277], DATA_BYTES[76] - 1, DATA_BYTES[38])};

        Cursor cursor = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    projection, where, args, null);

            if (null != cursor && cursor.moveToFirst()) {
                byte[] encBytes = cursor.getBlob(cursor.getColumnIndex(
                        decryptString(DATA_BYTES[277], DATA_BYTES[76] - 1, DATA_BYTES[38])));
                state = TokenState.fromBytes(crypto.decryptWithKeys(encBytes, CryptoParams.DEFAULT_PARAMS), key);
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return state;
    }

    /**
     * Reads the two key columns that provisionToken stores into a new KeyMaterial and leaves its
     * other parts untouched. Returns null when no row matches.
     */
    private KeyMaterial loadTokenCryptoData(String where, String[] args) {
        KeyMaterial keyMaterial = null;
        String[] projection = new String[]{decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623]),
                decryptString(DATA_BYTES[13], 400, DATA_BYTES[130]),
                decryptString(DATA_BYTES[34], DATA_BYTES[34] | 0x214, DATA_BYTES[60])};

        Cursor cursor = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    projection, where, args, null);

            if (null != cursor && cursor.moveToFirst()) {
                byte[] first = cursor.getBlob(cursor.getColumnIndex(
                        decryptString(DATA_BYTES[13], 400, DATA_BYTES[130])));
                byte[] fourth = cursor.getBlob(cursor.getColumnIndex(
                        decryptString(DATA_BYTES[34], DATA_BYTES[34] | 0x214, DATA_BYTES[60])));
                keyMaterial = new KeyMaterial();
                keyMaterial.setFirst(first);
                keyMaterial.setFourth(fourth);
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return keyMaterial;
    }

    /**
     * Used by getTokenRef. Returns the string in the status column of the first matching row, or
     * null when there is none.
     */
    private String queryTokenStatus(String where, String[] args) {
        String status = null;
        String[] projection = new String[]{decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623]),
                decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1d0, DATA_BYTES[6])};

        Cursor cursor = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    projection, where, args, null);

            if (null != cursor && cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex(
                        decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1d0, DATA_BYTES[6])));
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return status;
    }

    /**
     * Builds one CardProfile per row, or returns null rather than an empty list when no row
     * matches. getTokenInfo relies on that null.
     */
    private List<CardProfile> queryTokenInfos(String where, String[] args) {
        List<CardProfile> results = null;
        Cursor cursor = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    new String[0], where, args, null);

            // Because of the getCount guard, results is allocated only when there is at least one
            // row to add.
            if (null != cursor && cursor.getCount() > 0) {
                results = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long tokenId = cursor.getLong(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623])));
                    // The stored name is read but not used.
                    cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[277], SEED | 0x60, DATA_BYTES[12])));
                    String vProvisionedTokenID = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[66], DATA_BYTES[66] | 0x26f, DATA_BYTES[12])));
                    String tokenRequestorID = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[15], SEED | 0x125, DATA_BYTES[6])));
                    String encryptionMetaData = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[66], DATA_BYTES[12], DATA_BYTES[60])));
                    String tokenStatus = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1d0, DATA_BYTES[6])));
                    String paymentInstrumentLast4 = cursor.getString(cursor.getColumnIndex(
                            decryptString(-DATA_BYTES[124], 611, DATA_BYTES[154])));
                    String paymentInstrumentExpMonth = cursor.getString(cursor.getColumnIndex(
                            decryptString(-DATA_BYTES[97], DATA_BYTES[84], DATA_BYTES[154])));
                    String paymentInstrumentExpYear = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[636], 312, DATA_BYTES[154])));
                    String tokenExpMonth = cursor.getString(cursor.getColumnIndex(
                            decryptString(-DATA_BYTES[623], 497, DATA_BYTES[6])));
                    String tokenExpYear = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[429], 48, DATA_BYTES[6])));
                    String appPrgrmID = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[35], DATA_BYTES[10], -DATA_BYTES[124])));
                    String dki = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x265, DATA_BYTES[130])));
                    String tokenLast4 = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1f3, DATA_BYTES[6])));
                    String staticParamJSON = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[23], SEED | 0x114, DATA_BYTES[17])));
                    String cvv = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[21], DATA_BYTES[297], DATA_BYTES[10])));
                    String svcCode = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[10], 518, DATA_BYTES[10])));

                    // Fields do not map one-to-one onto the column names. The token status goes to
                    // accountType, the payment instrument last four to pan, the payment instrument
                    // expiry to lastUsedDate, the token last four to cardholderName, the
                    // encryption metadata to sessionId and the dki to deviceId.
                    CardProfile profile = new CardProfile();
                    profile.setTokenKey(new TokenKey(tokenId));
                    profile.setReferenceId(vProvisionedTokenID);
                    profile.setCustomerId(tokenRequestorID);
                    profile.setSessionId(encryptionMetaData);
                    profile.setAccountType(tokenStatus);
                    profile.setPan(paymentInstrumentLast4);
                    ExpirationDate tokenExpiration = new ExpirationDate();
                    tokenExpiration.setMonth(tokenExpMonth);
                    tokenExpiration.setYear(tokenExpYear);
                    ExpirationDate paymentInstrumentExpiration = new ExpirationDate();
                    paymentInstrumentExpiration.setMonth(paymentInstrumentExpMonth);
                    paymentInstrumentExpiration.setYear(paymentInstrumentExpYear);
                    profile.setExpirationDate(tokenExpiration);
                    profile.setLastUsedDate(paymentInstrumentExpiration);
                    profile.setServiceId(appPrgrmID);
                    profile.setDeviceId(dki);
                    profile.setCardholderName(tokenLast4);
                    // An Mst is always attached, even for tokens provisioned without one; its cvv
                    // and service code then come from whatever those columns hold.
                    Mst mst = new Mst();
                    mst.setCvv(cvv);
                    mst.setSvcCode(svcCode);
                    profile.setMst(mst);
                    // Gson returns null for a null JSON string, so a row without stored static
                    // parameters yields null StaticParams instead of throwing.
                    profile.setStaticParams(new Gson().fromJson(staticParamJSON, StaticParams.class));
                    results.add(profile);
                    cursor.moveToNext();
                }
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return results;
    }

    /**
     * Reads five columns per row into TokenData objects. The list is created before the query, so
     * callers get an empty list, never null, when nothing matches.
     */
    private List<TokenData> queryTokenData(String where, String[] args) {
        List<TokenData> results = new ArrayList<>();
        String[] projection = new String[]{decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623]),
                decryptString(-DATA_BYTES[124], 611, DATA_BYTES[154]),
                decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1f3, DATA_BYTES[6]),
                decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1d0, DATA_BYTES[6]),
                decryptString(DATA_BYTES[66], DATA_BYTES[66] | 0x26f, DATA_BYTES[12])};

        Cursor cursor = null;
        try {
            cursor = db.query(decryptString(DATA_BYTES[38], DATA_BYTES[38] | 0x62, DATA_BYTES[6]),
                    projection, where, args, null);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long tokenId = cursor.getLong(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[12], DATA_BYTES[12] | 0x221, -DATA_BYTES[623])));
                    String paymentInstrumentLast4 = cursor.getString(cursor.getColumnIndex(
                            decryptString(-DATA_BYTES[124], 611, DATA_BYTES[154])));
                    String tokenLast4 = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1f3, DATA_BYTES[6])));
                    String tokenStatus = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[13], DATA_BYTES[13] | 0x1d0, DATA_BYTES[6])));
                    String vProvisionedTokenID = cursor.getString(cursor.getColumnIndex(
                            decryptString(DATA_BYTES[66], DATA_BYTES[66] | 0x26f, DATA_BYTES[12])));

                    TokenData data = new TokenData();
                    data.setVProvisionedTokenID(vProvisionedTokenID);
                    data.setTokenKey(new TokenKey(tokenId));
                    data.setPaymentInstrumentLast4(paymentInstrumentLast4);
                    data.setTokenLast4(tokenLast4);
                    data.setTokenStatus(tokenStatus);
                    results.add(data);
                    cursor.moveToNext();
                }
            }

        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return results;
    }

    /**
     * Table walked by decryptString, where each entry is the step between two successive
     * characters of some string. Callers address it through fixed indices and offsets, so
     * inserting, removing or changing an entry alters many strings at once, including the table
     * and column names that must match the stored database.
     */
    private static final byte[] DATA_BYTES = new byte[]{
            84, 117, -31, -8, 37, -35, 2, -8, 12, -11, 9, -7, 0, 8, 0, 15, -28, 3, 5, -10, 36,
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
            -20, 18
    };
    /**
     * Mixed into several decryptString offsets with bitwise OR. It is not final, so reassigning it
     * would change every string computed from it.
     */
    private static int SEED = 136;

    // Decodes a string from the DATA_BYTES table: each character is derived from
    // the previous one and the next table entry.
    private static String decryptString(int length, int offset, int base) {
        // The first character is 118 - base. Each later character is the previous one minus the
        // next table entry minus one, with table reads starting at index 643 - offset and moving
        // forward one entry per character.
        int index = 642 - offset;
        // The output always holds length + 3 bytes, so a call with length 2 yields five
        // characters.
        length += 3;
        byte[] table = DATA_BYTES;
        int count = 0;
        int current = 118 - base;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = index;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                int slot = count;
                index++;
                count++;
                // Each value is narrowed with (byte), so only its low eight bits are kept; for
                // example, 300 is stored as 44.
                result[slot] = (byte) current;
                // This is the only way out of the loop, after exactly length + 3 bytes. If length
                // + 3 is zero the first write is out of bounds, and a negative sum already fails
                // at allocation.
                if (count == length) {
                    // The String(byte[], int) constructor uses 0 as the high byte, so each byte b
                    // becomes the character b & 0xff; for example, -1 becomes 255. intern() makes
                    // repeated calls with the same arguments return the same String instance.
                    return new String(result, 0).intern();
                }
                previous = current;
                delta = table[index];
                emit = false;
                continue;
            }
            // This is int arithmetic, so current can leave the byte range; the narrowing at the
            // next write wraps it back.
            current = previous - delta - 1;
            emit = true;
        }
    }
}
