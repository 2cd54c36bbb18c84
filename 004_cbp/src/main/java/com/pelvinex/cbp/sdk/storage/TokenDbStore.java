/*
 * Stores provisioned payment tokens as rows of one SQLite table, reached through DatabaseHelper,
 * and reads them back as TokenRecord, TokenData, DynParams, ODAData, card keys and a TokenState.
 * Every table, column, selection and message string is rebuilt at call time by decodeString from
 * the encodedStrings table, so two methods reach the same column only when they pass the same
 * three decode arguments. Per-token changing state travels as one encrypted blob that
 * setTokenState writes through the native CryptoProvider and readTokenState turns back into a
 * TokenState. Deleting one token or all tokens also updates the selected token in
 * SqliteSettingsStorage and starts a service intent inside the app's own package.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.pelvinex.cbp.crypto.NativeCryptoProvider;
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
import com.pelvinex.cbp.sdk.crypto.CryptoAlgorithm;
import com.pelvinex.cbp.sdk.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.token.model.TokenRecord;
import com.pelvinex.cbp.sdk.token.model.TokenState;
import com.pelvinex.cbp.sdk.storage.util.MiscUtils2;
import com.pelvinex.cbp.sdk.storage.util.SdkUtils;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.keys.CardKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Every cursor opened in this class is closed in a finally block through MiscUtils2.closeQuietly,
 * so no cursor outlives the call that opened it, even when reading a column throws. Row lookups by
 * TokenKey all use the same decoded selection with the row id as its only argument.
 */
public class TokenDbStore implements TokenStorage {

    private static final String TAG = TokenDbStore.class.getSimpleName();
    private static final String TABLE_ENHANCED_TOKEN_INFO = "tbl_enhanced_token_info";

    /**
     * Passed to the crypto provider on every encrypt and decrypt, and used to build
     * SqliteSettingsStorage and to address the service intents sent after deletions.
     */
    private Context context;
    /**
     * Obtained from DatabaseHelper.getInstance; every insert, query, update and delete in this
     * class goes through this helper.
     */
    private DatabaseHelper dbHelper;
    /**
     * Native provider from NativeCryptoProvider.getInstance; setTokenState encrypts with it and
     * readTokenState turns the stored blob back with it, so both directions use the same provider.
     */
    private CryptoProvider cryptoProvider;

    /**
     * Only wires up dependencies; no database or crypto work happens until a method is called.
     */
    public TokenDbStore(Context context) {
        this.context = context;
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.cryptoProvider = NativeCryptoProvider.getInstance();
    }

    @Override
    public void initialize() {
        // Opens the helper; none of the other methods here call open themselves, so they rely on
        // the helper already being usable.
        dbHelper.open();
    }

    @Override
    public void close() {
        // Delegates to the helper; this class keeps no cached rows or cursors of its own, so
        // nothing else needs releasing.
        dbHelper.close();
    }

    @Override
    public void clear() {
        // Handed wholly to the helper; unlike countTokens, this path neither resets the selected
        // token in settings nor starts a notification intent.
        dbHelper.clear();
    }

    /**
     * Builds one row from a provisioning response and inserts it, returning the new row id wrapped
     * in a TokenKey. Only the response itself is null-checked: the nested token info, payment
     * instrument, expiration dates, HCE data, dynamic params and the cardKeys argument are all
     * dereferenced directly, so a null in any of them ends in a NullPointerException before the
     * insert runs and nothing is written.
     */
    @Override
    public TokenKey storeProvisionedToken(final ProvisionResponse response,
                                          final byte[] key,
                                          final CardKeys cardKeys,
                                          final String alias) {

        if (null == response) {
            // A null response fails fast with a NullPointerException whose message comes from the
            // table, before any ContentValues are built.
            int messageSeed = encodedStrings[354] - 1;
            byte messageLength = encodedStrings[18];
            int messagePos = messageLength | 214;
            throw new NullPointerException(decodeString(messageSeed, messageLength, messagePos));
        }

        ContentValues values = new ContentValues();
        int keySeed = encodedStrings[131];
        int keyLength = encodedStrings[653];
        int keyPos = encodedStrings[660];
        String key2 = decodeString(keySeed, keyLength, keyPos);
        // The key argument goes into the column decoded from table indices 131, 653 and 660;
        // setTokenState later overwrites that same column with the encrypted state blob and
        // readTokenKeyBytes reads it back.
        values.put(key2, key);

        int cardKeySeed = encodedStrings[30];
        int cardKeyLength = encodedStrings[354] - 1;
        int cardKeyPos = 614;
        String cardKeyName = decodeString(cardKeySeed, cardKeyLength, cardKeyPos);
        // The card key goes into the column decoded from indices 30, 354 minus one and 614, the
        // same column updateTokenWithKey, storeTokenKeyMaterial and readCardKeys use.
        byte[] cardMacKey = cardKeys.getCardKey();
        values.put(cardKeyName, cardMacKey);

        int cardMacKeySeed = encodedStrings[353];
        int cardMacKeyLength = -encodedStrings[1];
        int cardMacKeyPos = 720;
        String cardMacKeyName = decodeString(cardMacKeySeed, cardMacKeyLength, cardMacKeyPos);
        // The card MAC key column, decoded from indices 353, the negated index 1 and 720, is
        // shared with storeTokenKeyMaterial and readCardKeys.
        byte[] cardVerificationKey = cardKeys.getCardMacKey();
        values.put(cardMacKeyName, cardVerificationKey);

        int nameSeed = encodedStrings[18];
        int nameLength = encodedStrings[653];
        int namePos = 475;
        String name = decodeString(nameSeed, nameLength, namePos);
        values.put(name, alias);

        int requestIdSeed = encodedStrings[18];
        int requestIdLength = encodedStrings[19];
        int requestIdPos = 500;
        String requestID = decodeString(requestIdSeed, requestIdLength, requestIdPos);
        String vProvisionedTokenId = response.getVProvisionedTokenID();
        // queryTokenRecords and queryTokenData read this column back as the provisioned token id
        // of each row.
        values.put(requestID, vProvisionedTokenId);

        int trnSeed = encodedStrings[31];
        int trnLength = encodedStrings[223];
        int trnPos = trnLength | 341;
        String trn = decodeString(trnSeed, trnLength, trnPos);
        String tokenRequestorId = response.getTokenInfo().getTokenRequestorID();
        values.put(trn, tokenRequestorId);

        int metadataSeed = encodedStrings[353];
        int metadataLength = encodedStrings[19];
        int metadataPos = metadataLength | 516;
        String metadata = decodeString(metadataSeed, metadataLength, metadataPos);
        String encryptionMetadata = response.getEncryptionMetaData();
        values.put(metadata, encryptionMetadata);

        int statusSeed = encodedStrings[31];
        int statusLength = encodedStrings[354] - 1;
        int statusPos = 103;
        String status = decodeString(statusSeed, statusLength, statusPos);
        String tokenStatus = response.getTokenInfo().getTokenStatus();
        // The status string is stored as received; readTokenStatus reads this column and
        // getTokenReference returns it, and queryTokenData exposes it as the token status.
        values.put(status, tokenStatus);

        int piLast4Seed = encodedStrings[12];
        int piLast4Length = encodedStrings[473];
        int piLast4Pos = 121;
        String last4_PI = decodeString(piLast4Seed, piLast4Length, piLast4Pos);
        String last4PI = response.getPaymentInstrument().getLast4();
        values.put(last4_PI, last4PI);

        int piMonthSeed = encodedStrings[12];
        int piMonthLength = encodedStrings[35];
        int piMonthPos = 290;
        String pi_exp_month = decodeString(piMonthSeed, piMonthLength, piMonthPos);
        String monthPi = response.getPaymentInstrument().getExpirationDate().getMonth();
        // Payment instrument and token expiry month and year are stored as the strings received;
        // only the ICC certificate expiry further down is turned into a numeric timestamp.
        values.put(pi_exp_month, monthPi);

        int piYearSeed = encodedStrings[12];
        int piYearLength = encodedStrings[111];
        int piYearPos = 524;
        String pi_exp_year = decodeString(piYearSeed, piYearLength, piYearPos);
        String yearPi = response.getPaymentInstrument().getExpirationDate().getYear();
        values.put(pi_exp_year, yearPi);

        int tokenMonthSeed = encodedStrings[31];
        int tokenMonthLength = -encodedStrings[112];
        int tokenMonthPos = encodedStrings[18];
        String token_exp_month = decodeString(tokenMonthSeed, tokenMonthLength, tokenMonthPos);
        String monthToken = response.getTokenInfo().getExpirationDate().getMonth();
        values.put(token_exp_month, monthToken);

        int tokenYearSeed = encodedStrings[31];
        int tokenYearLength = encodedStrings[343];
        // decodeOffset >>> 2 shifts the static decodeOffset right by two, so 215 gives 53; because
        // decodeOffset is a mutable static, every call site built on it would decode a different
        // name if it ever changed.
        int tokenYearPos = decodeOffset >>> 2;
        String token_exp_year = decodeString(tokenYearSeed, tokenYearLength, tokenYearPos);
        String yearToken = response.getTokenInfo().getExpirationDate().getYear();
        values.put(token_exp_year, yearToken);

        int applicationIdSeed = -encodedStrings[34];
        int applicationIdLength = encodedStrings[354];
        int applicationIdPos = 774;
        String token_applicationId = decodeString(applicationIdSeed, applicationIdLength, applicationIdPos);
        String applicationId = response.getTokenInfo().getAppPrgrmID();
        values.put(token_applicationId, applicationId);

        int dkiSeed = encodedStrings[30];
        int dkiLength = encodedStrings[354] - 1;
        int dkiPos = 273;
        String dkiName = decodeString(dkiSeed, dkiLength, dkiPos);
        String dki = response.getTokenInfo().getHceData().getDynParams().getDki();
        // The dki column decoded from indices 30, 354 minus one and 273 is also where
        // updateTokenWithKey writes its masterKey string, and getDynParams reads this column back
        // as the dki.
        values.put(dkiName, dki);

        int tokenLast4Seed = encodedStrings[31];
        int tokenLast4Length = encodedStrings[354] - 1;
        int tokenLast4Pos = 490;
        String tokenLast4Name = decodeString(tokenLast4Seed, tokenLast4Length, tokenLast4Pos);
        String tokenLast4 = response.getTokenInfo().getLast4();
        values.put(tokenLast4Name, tokenLast4);

        int paymentAccountSeed = encodedStrings[31];
        // Unlike most names here, the length argument is derived from the seed itself, as seed |
        // 49, rather than read from the table.
        String paymentAccountId = decodeString(paymentAccountSeed, paymentAccountSeed | 49, encodedStrings[605] - 1);
        String paymentAccountReference = response.getTokenInfo().getPaymentAccountReference();
        values.put(paymentAccountId, paymentAccountReference);

        // MST data is optional; when the token info has none, the cvv and service code columns are
        // simply left out of this insert, and queryTokenRecords still attaches an Mst object built
        // from whatever those columns hold.
        if (null != response.getTokenInfo().getMst()) {
            int cvvSeed = encodedStrings[186];
            int cvvLength = decodeOffset >>> 2;
            int cvvPos = 733;
            String cvv = decodeString(cvvSeed, cvvLength, cvvPos);
            String cvv2 = response.getTokenInfo().getMst().getCvv();
            values.put(cvv, cvv2);

            int svcCodeSeed = encodedStrings[186];
            int svcCodePos = 203;
            String svcCode = decodeString(svcCodeSeed, 48, svcCodePos);
            String svcCode2 = response.getTokenInfo().getMst().getSvcCode();
            values.put(svcCode, svcCode2);
        }

        int tokenTypeSeed = encodedStrings[31];
        int tokenTypeLength = encodedStrings[354];
        int tokenTypePos = 624;
        String tokenTypeName = decodeString(tokenTypeSeed, tokenTypeLength, tokenTypePos);
        int val = TokenType.HCE.getValue();
        // Every row starts typed HCE; when ODA data is present the branch below puts the ODA value
        // under a name decoded from the same three arguments, and ContentValues.put replaces the
        // earlier entry, so such a token ends up typed ODA.
        values.put(tokenTypeName, val);

        Gson gson = new Gson();

        if (null != response.getODAData()) {
            // ODA data is stored as Gson JSON text; getOdaData parses the same column back into an
            // ODAData, and replenishOdaData rewrites it.
            String odaDataString = gson.toJson(response.getODAData());

            int odaSeed = encodedStrings[11];
            int odaLength = encodedStrings[601];
            int odaPos = 283;
            String oda_enc_data = decodeString(odaSeed, odaLength, odaPos);
            String x = odaDataString;
            values.put(oda_enc_data, x);

            int odaTypeSeed = encodedStrings[31];
            int odaTypeLength = encodedStrings[354];
            String tokenTypeName1 = decodeString(odaTypeSeed, odaTypeLength, tokenTypePos);
            int mValue = TokenType.ODA.getValue();
            values.put(tokenTypeName1, mValue);

            int cardDecSeed = encodedStrings[150];
            int cardDecPos = 92;
            String cardDecUsing = decodeString(cardDecSeed, 48, cardDecPos);
            // The card decryption key is only stored for ODA tokens; getTokenPublicKey and
            // readCardKeys read this column back.
            byte[] cardSpecific = cardKeys.getCardDecryptionKey();
            values.put(cardDecUsing, cardSpecific);

            // When ODA data is present, its ICC public key certificate must be non-null, since its
            // expiration date is read without a check.
            ExpirationDate iccPubKeyExpirationDate = response.getODAData().getIccPubKeyCert().getExpirationDate();

            if (null != iccPubKeyExpirationDate) {
                String month = iccPubKeyExpirationDate.getMonth();
                String year = iccPubKeyExpirationDate.getYear();
                // Month and year go through Integer.parseInt, so a null or non-numeric value
                // throws NumberFormatException and aborts the insert. The resulting end-of-month
                // time is what getTokenTimestamp returns and isTokenReady compares with the
                // current time; a token without ODA data never gets this column set here.
                long timestamp = MiscUtils2.endOfMonthMillis(Integer.parseInt(month), Integer.parseInt(year));

                int expTsSeed = encodedStrings[12];
                int expTsLength = -encodedStrings[1];
                int expTsPos = encodedStrings[35];
                String pi_exp_ts = decodeString(expTsSeed, expTsLength, expTsPos);
                values.put(pi_exp_ts, timestamp);
            }
        }

        // The static parameters are always serialised as JSON; queryTokenRecords parses them back
        // into StaticParams and applyRepersonalization rewrites them after merging AID info.
        String token_static_data_parameters = gson.toJson(response.getTokenInfo().getHceData().getStaticParams());
        int staticParamsSeed = encodedStrings[5];
        int staticParamsLength = -encodedStrings[603];
        int staticParamsPos = 783;
        String token_static_data_parameters_name = decodeString(staticParamsSeed, staticParamsLength, staticParamsPos);
        String y = token_static_data_parameters;
        values.put(token_static_data_parameters_name, y);

        String tokenInfoName = decodeString(encodedStrings[31], encodedStrings[328], 739);
        // The table name decoded from indices 31, 328 and 739 is the one every other method in
        // this class reads, updates or deletes.
        long sqliteTokenId = dbHelper.insert(tokenInfoName, values);

        TokenKey tokenKey = new TokenKey(sqliteTokenId);
        return tokenKey;
    }

    /**
     * Looks up one row by id through queryTokenRecords. That helper returns null rather than an
     * empty list when nothing matches, which is why the null test guards get(0); a missing id
     * therefore yields null.
     */
    @Override
    public TokenRecord getTokenRecord(final TokenKey tokenKey) {
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        // The id selection is decoded from the negated index 46, decodeOffset >>> 2 and 518; the
        // same triple appears wherever a method selects a row by TokenKey, and the argument is the
        // id as decimal text, so id 7 becomes "7".
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        List<TokenRecord> records = queryTokenRecords(selection, selectionArgs);

        return (null != records) ? records.get(0) : null;
    }

    /**
     * Returns the TokenKey of the first row whose where clause matches the given provisioned token
     * id, or null when the cursor is null or empty.
     */
    @Override
    public TokenKey findTokenKey(final String vProvisionedTokenId) {

        Cursor cursor = null;

        TokenKey tokenKey = null;

        String whereClause = decodeString(encodedStrings[18], encodedStrings[328], 453);

        String[] whereArgs = { vProvisionedTokenId };

        try {
            String tokenInfoName = decodeString(encodedStrings[31], encodedStrings[328], 739);
            int idSeed = -encodedStrings[46];
            int idLength = 57;
            int idPos = 575;
            String _ID = decodeString(idSeed, idLength, idPos);
            String[] columns = { _ID };
            cursor = dbHelper.query(tokenInfoName, columns, whereClause, whereArgs, null);
            // Only the first matching row counts; if several rows matched, the others are ignored.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(_ID);
                long tokenId = cursor.getInt(index);
                tokenKey = new TokenKey(tokenId);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return tokenKey;
    }

    /**
     * A null selection reads every row; like getTokenRecord, the result is null rather than an
     * empty list when the table has no rows.
     */
    @Override
    public List<TokenRecord> getAllTokenRecords() {
        return queryTokenRecords(null, null);
    }

    /**
     * Rewrites the card key and stores masterKey on the row selected by id, returning true when
     * the helper reports at least one changed row. The masterKey lands in the column decoded from
     * indices 30, 354 minus one and 273, which storeProvisionedToken fills with the dki and
     * getDynParams reads back as the dki.
     */
    @Override
    public boolean updateTokenWithKey(final TokenKey tokenKey,
                                      final String masterKey,
                                      final CardKeys cardKeys) {

        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = {
                Long.toString(tokenKey.getTokenId())
        };

        ContentValues values = new ContentValues();
        int cardKeySeed = encodedStrings[30];
        int cardKeyLength = encodedStrings[354] - 1;
        int cardKeyPos = 614;
        String cardKeyName = decodeString(cardKeySeed, cardKeyLength, cardKeyPos);
        values.put(cardKeyName, cardKeys.getCardKey());

        int masterKeySeed = encodedStrings[30];
        int masterKeyLength = encodedStrings[354] - 1;
        int masterKeyPos = 273;
        String masterKeyName = decodeString(masterKeySeed, masterKeyLength, masterKeyPos);
        values.put(masterKeyName, masterKey);

        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        int affectedRows = dbHelper.update(tokenInfoName, values, selection, selectionArgs);

        return (affectedRows > 0) ? true : false;
    }

    /**
     * Overwrites all three card keys and the state-blob column in one update. The emvData shares
     * the column used by setTokenState and readTokenKeyBytes, so whatever is written here is what
     * the next readTokenState hands to the crypto provider.
     */
    @Override
    public boolean storeTokenKeyMaterial(final TokenKey tokenKey,
                                         final CardKeys cardKeys,
                                         final byte[] emvData) {

        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = {
                Long.toString(tokenKey.getTokenId())
        };

        ContentValues values = new ContentValues();
        int cardKeySeed = encodedStrings[30];
        int cardKeyLength = encodedStrings[354] - 1;
        int cardKeyPos = 614;
        String cardKeyName = decodeString(cardKeySeed, cardKeyLength, cardKeyPos);
        values.put(cardKeyName, cardKeys.getCardKey());

        int cardMacKeySeed = encodedStrings[353];
        int cardMacKeyLength = -encodedStrings[1];
        int cardMacKeyPos = 720;
        String cardMacKeyName = decodeString(cardMacKeySeed, cardMacKeyLength, cardMacKeyPos);
        values.put(cardMacKeyName, cardKeys.getCardMacKey());

        int emvDataSeed = encodedStrings[131];
        int emvDataLength = encodedStrings[653];
        int emvDataPos = encodedStrings[660];
        String emvDataName = decodeString(emvDataSeed, emvDataLength, emvDataPos);
        values.put(emvDataName, emvData);

        int cardDecSeed = encodedStrings[150];
        int cardDecLength = 48;
        int cardDecPos = 92;
        String cardDecryptionName = decodeString(cardDecSeed, cardDecLength, cardDecPos);
        values.put(cardDecryptionName, cardKeys.getCardDecryptionKey());

        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        int affectedRows = dbHelper.update(tokenInfoName, values, selection, selectionArgs);

        // A zero-row update is only logged through SdkLogger; no exception is raised, so callers
        // learn of the failure from the false return alone.
        if (affectedRows <= 0) {
            int errorSeed = encodedStrings[116];
            byte errorLengthByte = encodedStrings[78];
            int errorPos = 633;
            int errorLength = errorLengthByte;
            String errorMessage1 = decodeString(errorSeed, errorLength, errorPos);
            SdkLogger.logError(TAG, errorMessage1);
        }

        return (affectedRows > 0) ? true : false;
    }

    /**
     * Moves the replenished dynamic parameters from dynParams into tokenState and persists them
     * through setTokenState. Each value is copied first and the caller's DynParams field is then
     * overwritten with a random value, so afterwards the caller's object no longer holds the real
     * max payments, key expiry timestamp or api; the stored values must be read back through
     * getDynParams.
     */
    @Override
    public boolean updateTokenParams(final TokenKey tokenKey,
                                     final TokenState tokenState,
                                     final DynParams dynParams) {

        int max_count = dynParams.getMaxPmts();
        tokenState.setMaxPmts(max_count);

        // This overwrite must follow the copy on the line before it; swapping the two would
        // persist the random value instead of the real limit.
        dynParams.setMaxPmts(MiscUtils2.nextRandomInt());

        long expiry_ts = dynParams.getKeyExpTS();
        tokenState.setKeyExpTS(expiry_ts);

        dynParams.setKeyExpTS(MiscUtils2.nextRandomLong());

        String api = dynParams.getApi();
        tokenState.setApi(api);

        dynParams.setApi(MiscUtils2.nextRandomString());

        // Counters are reset and the payment count is set to zero before the write, so the new
        // parameters start with no recorded use.
        tokenState.resetCounters();

        int status = 0;
        tokenState.setPmtCount(status);

        return setTokenState(tokenKey, tokenState);
    }

    /**
     * Updates a single column of the row selected by id with userFriendlyName and reports whether
     * any row changed; an unknown id gives false.
     */
    @Override
    public boolean setTokenAlias(final TokenKey tokenKey, String userFriendlyName) {

        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        ContentValues values = new ContentValues();

        int statusSeed = encodedStrings[31];
        int statusLength = encodedStrings[354] - 1;
        int statusPos = 103;
        String status = decodeString(statusSeed, statusLength, statusPos);
        values.put(status, userFriendlyName);

        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        int affectedRows = dbHelper.update(tokenInfoName, values, selection, selectionArgs);

        return (affectedRows > 0) ? true : false;
    }

    /**
     * Refreshes the payment instrument last four digits and expiry on rows matched by enrollment
     * id rather than by TokenKey, so every row carrying that id is updated and the method returns
     * true if at least one was.
     */
    @Override
    public boolean applyCardMetadataUpdate(final CardMetadataUpdateResponse cardMetadataResponse) {

        if (null == cardMetadataResponse) {
            // A null response fails fast with a NullPointerException carrying a message built from
            // the table, before any lookup.
            int messageSeed = encodedStrings[601] - 1;
            byte messageLength = encodedStrings[18];
            int messagePos = messageLength | 144;
            throw new NullPointerException(decodeString(messageSeed, messageLength, messagePos));
        }

        int refIdSeed = encodedStrings[18];
        int refIdLength = encodedStrings[331];
        int refIdPos = 324;
        // This decoded string is passed as the where clause of the update below, with the
        // enrollment id as its only argument.
        String pi_ref_id = decodeString(refIdSeed, refIdLength, refIdPos);
        String vPanEnrollmentId = cardMetadataResponse.getVPanEnrollmentID();
        String[] selectionArgs = { vPanEnrollmentId };

        ContentValues values = new ContentValues();

        int piLast4Seed = encodedStrings[12];
        int piLast4Length = encodedStrings[473];
        int piLast4Pos = 121;
        String last4_PI = decodeString(piLast4Seed, piLast4Length, piLast4Pos);
        String piLast4 = cardMetadataResponse.getPaymentInstrument().getLast4();
        values.put(last4_PI, piLast4);

        int piMonthSeed = encodedStrings[12];
        int piMonthLength = encodedStrings[35];
        int piMonthPos = 290;
        String pi_exp_month = decodeString(piMonthSeed, piMonthLength, piMonthPos);
        String monthPi = cardMetadataResponse.getPaymentInstrument().getExpirationDate().getMonth();
        values.put(pi_exp_month, monthPi);

        int piYearSeed = encodedStrings[12];
        int piYearLength = encodedStrings[111];
        int piYearPos = 524;
        String pi_exp_year = decodeString(piYearSeed, piYearLength, piYearPos);
        String yearPi = cardMetadataResponse.getPaymentInstrument().getExpirationDate().getYear();
        values.put(pi_exp_year, yearPi);

        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        int affectedRows = dbHelper.update(tokenInfoName, values, pi_ref_id, selectionArgs);

        return (affectedRows > 0) ? true : false;
    }

    /**
     * Serialises the state, encrypts it with the native provider and writes the result into the
     * blob column of the row selected by id, returning true when a row changed.
     */
    @Override
    public boolean setTokenState(final TokenKey tokenKey, final TokenState tokenState) {

        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };
        byte[] rawData = tokenState.toBytes();
        // Encryption has to happen before the plaintext buffer is overwritten with random bytes on
        // the next step; reversing the order would store the random bytes instead of the state.
        byte[] encryptedData = cryptoProvider.encryptData(context, rawData);

        // clear raw data from memory as soon as possible.
        MiscUtils2.generateRandomBytes(rawData);

        ContentValues values = new ContentValues();

        int blobSeed = encodedStrings[131];
        int blobLength = encodedStrings[653];
        int blobPos = encodedStrings[660];
        String sensitiveBlob = decodeString(blobSeed, blobLength, blobPos);
        values.put(sensitiveBlob, encryptedData);

        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        int affectedRows = dbHelper.update(tokenInfoName, values, selection, selectionArgs);

        // As in storeTokenKeyMaterial, a failed write is only logged; the caller sees false.
        if (affectedRows <= 0) {
            int errorSeed = encodedStrings[116];
            int errorLength = encodedStrings[103];
            int errorPos = 577;
            String errorMessage2 = decodeString(errorSeed, errorLength, errorPos);
            SdkLogger.logError(TAG, errorMessage2);
        }

        return (affectedRows > 0) ? true : false;
    }

    /**
     * Read-modify-write of the stored state: the version is incremented, written back and
     * returned, so successive calls on an existing token return, for example, 4 and then 5.
     */
    @Override
    public int getTokenCounter(final TokenKey tokenKey) {
        TokenState metadata = getTokenMetadata(tokenKey);
        metadata.incrementVersion();
        setTokenState(tokenKey, metadata);

        return metadata.getVersion();
    }

    /**
     * Keeps the row: it zeroes the payment count in the decrypted state and writes the state back,
     * returning setTokenState's result.
     */
    @Override
    public boolean deleteToken(final TokenKey tokenKey) {

        TokenState tokenState = getTokenMetadata(tokenKey);
        int status = 0;
        tokenState.setPmtCount(status);

        return setTokenState(tokenKey, tokenState);
    }

    /**
     * The value returned is the transaction count from the decrypted state, not the status string
     * column that getTokenReference reads.
     */
    @Override
    public int getTokenStatus(final TokenKey tokenKey) {
        TokenState tokenMetadata  = getTokenMetadata(tokenKey);
        return tokenMetadata.getTxCount();
    }

    /**
     * Stores tokenStatus as the transaction count in the encrypted state and returns the value
     * just set on the in-memory object.
     */
    @Override
    public int updateTokenStatus(final TokenKey tokenKey, final int tokenStatus) {
        TokenState tokenMetadata = getTokenMetadata(tokenKey);
        tokenMetadata.setTxCount(tokenStatus);

        setTokenState(tokenKey, tokenMetadata);

        return tokenMetadata.getTxCount();
    }

    /**
     * Delete a token from storage.
     *
     * @param tokenKey the token to delete.
     * @return true if delete was successful.
     */
    @Override
    public boolean isTokenActive(final TokenKey tokenKey) {

        // Settings storage is created for this call, and the currently selected key is read before
        // the delete so the comparison below still has it after the row is gone.
        SettingsStorage transactionState = new SqliteSettingsStorage(context);
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        // get the currently selected TokenKey
        TokenKey selectedTokenKey = transactionState.getTokenKey();

        // delete from the database
        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        // The row is removed here; deleted is true only when the helper reports at least one
        // removed row.
        int tokenDeleted = dbHelper.delete(tokenInfoName, selection, selectionArgs);
        boolean deleted = tokenDeleted > 0;

        byte actionLength = encodedStrings[78];
        int actionSeed = actionLength;
        int actionPos = actionLength | 324;
        // The intent is built whether or not anything was deleted, but it is only started inside
        // the final deleted branch.
        Intent intent = new Intent(decodeString(actionSeed, actionLength, actionPos));

        // Three outcomes: the selected token was removed, so selection is cleared and
        // ACTION_SELECTED_CARD_DELETED is sent; another token was removed, so ACTION_TOKEN_DELETED
        // is sent; nothing was removed, so no extra is set and no service starts.
        if (deleted && selectedTokenKey != null && tokenKey.getTokenId() == selectedTokenKey.getTokenId()) {
            // clear the transaction state with the selected token
            TokenKey nullKey = new TokenKey(-1L);
            // A key with id -1 is what both delete paths save as the cleared selection;
            // isTokenSuspended treats any id not above zero as absent.
            transactionState.saveTokenKey(nullKey);

            int extraSeed = encodedStrings[78];
            int extraLength = encodedStrings[230];
            int extraPos = 673;
            String extractDeleted = decodeString(extraSeed, extraLength, extraPos);
            int code = NotificationAction.ACTION_SELECTED_CARD_DELETED.getCode();
            intent.putExtra(extractDeleted, code);

        } else if (deleted) {
            int extraSeed = encodedStrings[78];
            int extraLength = encodedStrings[230];
            int extraPos = 673;
            String extractDeleted = decodeString(extraSeed, extraLength, extraPos);
            int code2 = NotificationAction.ACTION_TOKEN_DELETED.getCode();
            intent.putExtra(extractDeleted, code2);
        }

        if (deleted) {
            int keyExtraSeed = -encodedStrings[112];
            int keyExtraLength = keyExtraSeed | 17;
            int keyExtraPos = 113;
            String action1 = decodeString(keyExtraSeed, keyExtraLength, keyExtraPos);
            // The deleted TokenKey travels as an intent extra next to the action code, so a
            // receiver can tell which token went.
            intent.putExtra(action1, tokenKey);
            String packageName = context.getPackageName();
            // setPackage limits the intent to components of this app before startService is
            // called.
            intent.setPackage(packageName);
            context.startService(intent);
        }

        return deleted;
    }

    /**
     * Delete all tokens from storage.
     *
     * @return the number of deleted tokens.
     */
    @Override
    public int countTokens() {

        // Removes every row by passing a null where clause and returns the count the helper
        // reports.
        SettingsStorage transactionState = new SqliteSettingsStorage(context);

        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        int tokenCount = dbHelper.delete(tokenInfoName, null, null);

        // Only when at least one row went does it reset the selected key to -1 and send
        // ACTION_DELETED_ALL_TOKENS; an empty table returns 0 with no settings change and no
        // intent.
        if (tokenCount > 0) {
            TokenKey nullKey = new TokenKey(-1L);
            transactionState.saveTokenKey(nullKey);
            byte actionLength = encodedStrings[78];
            int actionSeed = actionLength;
            int actionPos = actionLength | 324;
            Intent intent = new Intent(decodeString(actionSeed, actionLength, actionPos));
            int extraSeed = encodedStrings[78];
            int extraLength = encodedStrings[230];
            int extraPos = 673;
            String extraInt = decodeString(extraSeed, extraLength, extraPos);
            int actionCode = NotificationAction.ACTION_DELETED_ALL_TOKENS.getCode();
            intent.putExtra(extraInt, actionCode);
            String packageName = context.getPackageName();
            intent.setPackage(packageName);
            context.startService(intent);
        }

        return tokenCount;
    }

    /**
     * Same lookup as getTokenRecord; applyRepersonalization calls this to fetch the stored static
     * parameters.
     */
    @Override
    public TokenRecord loadTokenRecord(TokenKey tokenKey) {
        return getTokenRecord(tokenKey);
    }

    /**
     * Read the token state from storage and decrypt it.
     *
     * @param tokenKey the token key reference.
     * @return the TokenState object read from storage.
     */
    private TokenState readTokenState(final TokenKey tokenKey) {
        byte[] sensitiveData = readTokenKeyBytes(tokenKey);
        // The blob here was last written by setTokenState through encryptData, or by
        // storeProvisionedToken or storeTokenKeyMaterial, which share the column; the provider
        // turns it into the bytes TokenState.fromBytes rebuilds, together with the TokenKey.
        byte[] rawData = cryptoProvider.transformWithHandler(context, sensitiveData, CryptoAlgorithm.DEFAULT);

        return TokenState.fromBytes(rawData, tokenKey);
    }

    /**
     * Read the stored sensitive blob of a token as it is kept in storage.
     *
     * @param tokenKey the token key reference.
     * @return the stored blob.
     */
    private byte[] readTokenKeyBytes(final TokenKey tokenKey) {
        // Stays null when the query returns no row, so a missing id reaches the crypto provider in
        // readTokenState as a null blob.
        byte[] rawBytes = null;

        // prepare to read from storage
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int blobSeed = encodedStrings[131];
        int blobLength = encodedStrings[653];
        int blobPos = encodedStrings[660];
        String sensitiveBlob = decodeString(blobSeed, blobLength, blobPos);
        // The id column is fetched alongside the blob although only the blob is read below.
        String[] columns = { _ID, sensitiveBlob };

        // query storage
        Cursor cursor = null;
        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            // process cursor results
            if (cursor != null && cursor.moveToFirst()) {
                int blobSeed3 = encodedStrings[131];
                int blobLength3 = encodedStrings[653];
                int blobPos3 = encodedStrings[660];
                // The column name is decoded again with the same three arguments rather than
                // reused from the projection, which yields the same name.
                String sensitiveBlob3 = decodeString(blobSeed3, blobLength3, blobPos3);
                int columnIndex = cursor.getColumnIndex(sensitiveBlob3);
                rawBytes = cursor.getBlob(columnIndex);
            }
        } finally {
            // close cursor and release db resources
            MiscUtils2.closeQuietly(cursor);
        }

        return rawBytes;
    }

    /**
     * Read the card keys from storage.
     *
     * @param selection the db selection query.
     * @param selectionArgs the db selectionArgs.
     * @return CardKeys the card keys.
     */
    private CardKeys readCardKeys(String selection, String[] selectionArgs) {
        // prepare cursor columns
        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int cardKeySeed = encodedStrings[30];
        int cardKeyLength = encodedStrings[354] - 1;
        int cardKeyPos = 614;
        String cardKeyName = decodeString(cardKeySeed, cardKeyLength, cardKeyPos);
        int cardMacKeySeed = encodedStrings[353];
        int cardMacKeyLength = -encodedStrings[1];
        int cardMacKeyPos = 720;
        String cardMacKeyName = decodeString(cardMacKeySeed, cardMacKeyLength, cardMacKeyPos);
        int cardDecSeed = encodedStrings[150];
        int cardDecLength = 48;
        int cardDecPos = 92;
        String cardDecryptionName = decodeString(cardDecSeed, cardDecLength, cardDecPos);
        String[] columns = { _ID, cardKeyName, cardMacKeyName, cardDecryptionName };

        // query storage
        Cursor cursor = null;

        byte[] cardKeyBytes = null;
        byte[] cardMacKeyBytes = null;
        byte[] cardDecryptionKeyBytes = null;

        // Remains null when no row matches; a matching row always yields a CardKeys, even if some
        // of its key columns are empty.
        CardKeys cardKeys = null;
        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        try {
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            // process cursor results
            if (cursor != null && cursor.moveToFirst()) {
                int cardKeySeed2 = encodedStrings[30];
                int cardKeyLength2 = encodedStrings[354] - 1;
                int cardKeyPos2 = 614;
                String cardKeyName2 = decodeString(cardKeySeed2, cardKeyLength2, cardKeyPos2);
                int index = cursor.getColumnIndex(cardKeyName2);
                cardKeyBytes = cursor.getBlob(index);

                int cardMacKeySeed2 = encodedStrings[353];
                int cardMacKeyLength2 = -encodedStrings[1];
                int cardMacKeyPos2 = 720;
                String cardMacKeyName2 = decodeString(cardMacKeySeed2, cardMacKeyLength2, cardMacKeyPos2);
                int macInfo = cursor.getColumnIndex(cardMacKeyName2);
                cardMacKeyBytes = cursor.getBlob(macInfo);

                int cardDecSeed2 = encodedStrings[150];
                int cardDecLength2 = 48;
                int cardDecPos2 = 92;
                String cardDecryptionName2 = decodeString(cardDecSeed2, cardDecLength2, cardDecPos2);
                int cardInfo = cursor.getColumnIndex(cardDecryptionName2);
                cardDecryptionKeyBytes = cursor.getBlob(cardInfo);

                // prepare return card keys
                cardKeys = new CardKeys();
                cardKeys.setCardKey(cardKeyBytes);
                cardKeys.setCardMacKey(cardMacKeyBytes);
                cardKeys.setCardDecryptionKey(cardDecryptionKeyBytes);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return cardKeys;
    }

    /**
     * Read the token status from storage.
     *
     * @param selection the db selection query.
     * @param selectionArgs the db selectionArgs.
     * @return the token status.
     */
    private String readTokenStatus(String selection, String[] selectionArgs) {
        // prepare cursor columns
        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int statusSeed = encodedStrings[31];
        int statusLength = encodedStrings[354] - 1;
        int statusPos = 103;
        String status = decodeString(statusSeed, statusLength, statusPos);
        String[] columns = { _ID, status };

        // query storage
        Cursor cursor = null;
        // Holds the status column's text for the first matching row, or null when nothing matches;
        // getTokenReference returns this value.
        String tokenReferenceId = null;
        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        try {
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            // process cursor results
            if (cursor != null && cursor.moveToFirst()) {
                int statusSeed2 = encodedStrings[31];
                int statusLength2 = encodedStrings[354] - 1;
                int statusPos2 = 103;
                String status2 = decodeString(statusSeed2, statusLength2, statusPos2);
                int index = cursor.getColumnIndex(status2);
                tokenReferenceId = cursor.getString(index);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return tokenReferenceId;
    }

    /**
     * Read the list of all token records from storage.
     *
     * @param selection the db selection query.
     * @param selectionArgs the db selectionArgs.
     * @return the list of token records, or null if none match.
     */
    private List<TokenRecord> queryTokenRecords(final String selection, final String[] selectionArgs) {

        // Stays null when the cursor is null or has no rows, which is why getTokenRecord and
        // getAllTokenRecords can return null instead of an empty list.
        List<TokenRecord> tokenRecords = null;

        // query storage
        Cursor cursor = null;
        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            String[] columns = new String[0];
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                tokenRecords = new ArrayList<TokenRecord>();
                // process cursor results
                cursor.moveToFirst();
                // Walks the cursor from the first row until isAfterLast; the moveToNext at the end
                // of the body is what ends the loop, so removing it would spin forever on the
                // first row.
                while (cursor.isAfterLast() == false) {
                    // All column names are decoded afresh on every row, using the same arguments
                    // as the insert in storeProvisionedToken, so each matches the column written
                    // there.
                    int idSeed = -encodedStrings[46];
                    int idLength = 57;
                    int idPos = 575;
                    String _ID = decodeString(idSeed, idLength, idPos);
                    int nameSeed = encodedStrings[18];
                    int nameLength = encodedStrings[653];
                    int namePos = 475;
                    String name = decodeString(nameSeed, nameLength, namePos);
                    int requestIdSeed = encodedStrings[18];
                    int requestIdLength = encodedStrings[19];
                    int requestIdPos = 500;
                    String requestID = decodeString(requestIdSeed, requestIdLength, requestIdPos);
                    int trnSeed = encodedStrings[31];
                    int trnLength = encodedStrings[223];
                    int trnPos = trnLength | 341;
                    String trn = decodeString(trnSeed, trnLength, trnPos);
                    int metadataSeed = encodedStrings[353];
                    int metadataLength = encodedStrings[19];
                    int metadataPos = metadataLength | 516;
                    String metadata = decodeString(metadataSeed, metadataLength, metadataPos);
                    int statusSeed = encodedStrings[31];
                    int statusLength = encodedStrings[354] - 1;
                    int statusPos = 103;
                    String status = decodeString(statusSeed, statusLength, statusPos);
                    int piLast4Seed = encodedStrings[12];
                    int piLast4Length = encodedStrings[473];
                    int piLast4Pos = 121;
                    String last4_PI = decodeString(piLast4Seed, piLast4Length, piLast4Pos);
                    int piMonthSeed = encodedStrings[12];
                    int piMonthLength = encodedStrings[35];
                    int piMonthPos = 290;
                    String pi_exp_month = decodeString(piMonthSeed, piMonthLength, piMonthPos);
                    int piYearSeed = encodedStrings[12];
                    int piYearLength = encodedStrings[111];
                    int piYearPos = 524;
                    String pi_exp_year = decodeString(piYearSeed, piYearLength, piYearPos);
                    int tokenMonthSeed = encodedStrings[31];
                    int tokenMonthLength = -encodedStrings[112];
                    int tokenMonthPos = encodedStrings[18];
                    String token_exp_month = decodeString(tokenMonthSeed, tokenMonthLength, tokenMonthPos);
                    int tokenYearSeed = encodedStrings[31];
                    int tokenYearLength = encodedStrings[343];
                    int tokenYearPos = decodeOffset >>> 2;
                    String token_exp_year = decodeString(tokenYearSeed, tokenYearLength, tokenYearPos);
                    int applicationIdSeed = -encodedStrings[34];
                    int applicationIdLength = encodedStrings[354];
                    int applicationIdPos = 774;
                    String token_applicationId = decodeString(applicationIdSeed, applicationIdLength, applicationIdPos);
                    int dkiSeed = encodedStrings[30];
                    int dkiLength = encodedStrings[354] - 1;
                    int dkiPos = 273;
                    String dkiName = decodeString(dkiSeed, dkiLength, dkiPos);
                    int tokenLast4Seed = encodedStrings[31];
                    int tokenLast4Length = encodedStrings[354] - 1;
                    int tokenLast4Pos = 490;
                    String tokenLast4Name = decodeString(tokenLast4Seed, tokenLast4Length, tokenLast4Pos);
                    int paymentAccountSeed = encodedStrings[31];
                    String paymentAccountId = decodeString(paymentAccountSeed, paymentAccountSeed | 49, encodedStrings[605] - 1);
                    int staticParamsSeed = encodedStrings[5];
                    int staticParamsLength = -encodedStrings[603];
                    int staticParamsPos = 783;
                    String token_static_data_parameters_name = decodeString(staticParamsSeed, staticParamsLength, staticParamsPos);
                    int cvvSeed = encodedStrings[186];
                    int cvvLength = decodeOffset >>> 2;
                    int cvvPos = 733;
                    String cvv = decodeString(cvvSeed, cvvLength, cvvPos);
                    int svcCodeSeed = encodedStrings[186];
                    int svcCodeLength = 48;
                    int svcCodePos = 203;
                    String svcCode = decodeString(svcCodeSeed, svcCodeLength, svcCodePos);

                    // get token key
                    long tokenId = cursor.getLong(cursor.getColumnIndex(_ID));

                    cursor.getString(cursor.getColumnIndex(name));

                    // vprovisioned token
                    String vProvisionedTokenId = cursor.getString(cursor.getColumnIndex(requestID));

                    // prepare card record
                    String trn2 = cursor.getString(cursor.getColumnIndex(trn));
                    String metadataRecord = cursor.getString(cursor.getColumnIndex(metadata));

                    // get token status
                    String tokenStatus = cursor.getString(cursor.getColumnIndex(status));

                    String last4_PINumber = cursor.getString(cursor.getColumnIndex(last4_PI));
                    String piExpireDate = cursor.getString(cursor.getColumnIndex(pi_exp_month));
                    String piExpireYear = cursor.getString(cursor.getColumnIndex(pi_exp_year));
                    String tokenExpireMonth = cursor.getString(cursor.getColumnIndex(token_exp_month));
                    String tokenExpireYear = cursor.getString(cursor.getColumnIndex(token_exp_year));
                    String applicationId = cursor.getString(cursor.getColumnIndex(token_applicationId));
                    String dki = cursor.getString(cursor.getColumnIndex(dkiName));

                    // get last 4 of token pan
                    String tokenLast4 = cursor.getString(cursor.getColumnIndex(tokenLast4Name));
                    String paymentReferenceId = cursor.getString(cursor.getColumnIndex(paymentAccountId));

                    String staticDetailsString = cursor.getString(cursor.getColumnIndex(token_static_data_parameters_name));
                    String cvvNumber = cursor.getString(cursor.getColumnIndex(cvv));
                    String svcCodeNumber = cursor.getString(cursor.getColumnIndex(svcCode));

                    // populate card record data
                    TokenRecord tokenRecord = new TokenRecord();
                    // The SQLite row id becomes the TokenKey, the same id every selection by
                    // TokenKey in this class matches on.
                    tokenRecord.setTokenKey(new TokenKey(tokenId));
                    tokenRecord.setVProvisionedTokenId(vProvisionedTokenId);
                    tokenRecord.setTokenRequestorId(trn2);
                    tokenRecord.setEncryptionMetaData(metadataRecord);
                    tokenRecord.setTokenStatus(tokenStatus);
                    tokenRecord.setPaymentInstrumentLast4(last4_PINumber);
                    tokenRecord.setPaymentAccountReference(paymentReferenceId);

                    // Two separate ExpirationDate objects are built, one from the token month and
                    // year columns and one from the payment instrument columns, mirroring how the
                    // insert stored them.
                    ExpirationDate tokenExpiryDate = new ExpirationDate();
                    tokenExpiryDate.setMonth(tokenExpireMonth);
                    tokenExpiryDate.setYear(tokenExpireYear);

                    ExpirationDate paymentInstrumentExpiryDate = new ExpirationDate();
                    paymentInstrumentExpiryDate.setMonth(piExpireDate);
                    paymentInstrumentExpiryDate.setYear(piExpireYear);

                    tokenRecord.setTokenExpirationDate(tokenExpiryDate);
                    tokenRecord.setPaymentInstrumentExpirationDate(paymentInstrumentExpiryDate);
                    tokenRecord.setAppPrgrmId(applicationId);
                    tokenRecord.setDki(dki);
                    tokenRecord.setTokenLast4(tokenLast4);

                    // An Mst is attached to every record, even for tokens stored without MST data,
                    // so callers cannot tell absence from its being non-null.
                    Mst mstData = new Mst();
                    mstData.setCvv(cvvNumber);
                    mstData.setSvcCode(svcCodeNumber);
                    tokenRecord.setMst(mstData);

                    Gson gson = new Gson();
                    // Gson.fromJson returns null for a null JSON string, so a row without stored
                    // static parameters yields a record whose StaticParams is null.
                    StaticParams staticParams = gson.fromJson(staticDetailsString, StaticParams.class);
                    tokenRecord.setStaticParams(staticParams);

                    tokenRecords.add(tokenRecord);
                    cursor.moveToNext();
                }
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return tokenRecords;
    }

    /**
     * Nothing is cached: each call queries the blob and runs it through the crypto provider again.
     */
    @Override
    public TokenState getTokenMetadata(final TokenKey tokenKey) {
        return readTokenState(tokenKey);
    }

    /**
     * Returns the stored blob exactly as kept in the column, without passing it through the crypto
     * provider.
     */
    @Override
    public byte[] getTokenSecret(final TokenKey tokenKey) {
        return readTokenKeyBytes(tokenKey);
    }

    /**
     * Builds the standard id selection and hands it to readCardKeys, which returns null for an
     * unknown id.
     */
    @Override
    public CardKeys getTokenCardKeys(final TokenKey tokenKey) {
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        return readCardKeys(selection, selectionArgs);
    }

    /**
     * Returns the status column's text through readTokenStatus, or null for an unknown id.
     */
    @Override
    public String getTokenReference(final TokenKey tokenKey) {
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        return readTokenStatus(selection, selectionArgs);
    }

    @Override
    public TokenData getTokenData(final TokenKey tokenKey) {
        TokenData tokenData = null;

        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        List<TokenData> tokenDataList = queryTokenData(selection, selectionArgs);

        // queryTokenData never returns null, so only the empty case needs guarding; a missing id
        // gives null here.
        if (SdkUtils.isNotEmpty(tokenDataList)) {
            tokenData = tokenDataList.get(0);
        }

        return tokenData;
    }

    @Override
    public List<TokenData> getAllTokenData() {
        return queryTokenData(null, null);
    }

    /**
     * Reads a five-column projection for the light TokenData view and always returns a list, empty
     * when nothing matches, unlike queryTokenRecords.
     */
    private List<TokenData> queryTokenData(String selection, String[] selectionArgs) {
        List<TokenData> result = new ArrayList<TokenData>();

        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int piLast4Seed = encodedStrings[12];
        int piLast4Length = encodedStrings[473];
        int piLast4Pos = 121;
        String last4_PI = decodeString(piLast4Seed, piLast4Length, piLast4Pos);
        int tokenLast4Seed = encodedStrings[31];
        int tokenLast4Length = encodedStrings[354] - 1;
        int tokenLast4Pos = 490;
        String tokenLast4Name = decodeString(tokenLast4Seed, tokenLast4Length, tokenLast4Pos);
        int statusSeed = encodedStrings[31];
        int statusLength = encodedStrings[354] - 1;
        int statusPos = 103;
        String status = decodeString(statusSeed, statusLength, statusPos);
        int requestIdSeed = encodedStrings[18];
        int requestIdLength = encodedStrings[19];
        int requestIdPos = 500;
        String requestID = decodeString(requestIdSeed, requestIdLength, requestIdPos);
        // Only the id, payment instrument last four, token last four, status and provisioned token
        // id are fetched, so no key material or JSON columns leave the database on this path.
        String[] columns = { _ID, last4_PI, tokenLast4Name, status, requestID };

        // query storage
        Cursor cursor = null;
        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            if (null != cursor && cursor.getCount() > 0) {
                // process cursor results
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    int idSeed2 = -encodedStrings[46];
                    int idLength2 = 57;
                    int idPos2 = 575;
                    String _ID2 = decodeString(idSeed2, idLength2, idPos2);
                    int piLast4Seed2 = encodedStrings[12];
                    int piLast4Length2 = encodedStrings[473];
                    int piLast4Pos2 = 121;
                    String last4_PI22 = decodeString(piLast4Seed2, piLast4Length2, piLast4Pos2);
                    int tokenLast4Seed2 = encodedStrings[31];
                    int tokenLast4Length2 = encodedStrings[354] - 1;
                    int tokenLast4Pos2 = 490;
                    String tokenLast4Name2 = decodeString(tokenLast4Seed2, tokenLast4Length2, tokenLast4Pos2);
                    int statusSeed2 = encodedStrings[31];
                    int statusLength2 = encodedStrings[354] - 1;
                    int statusPos2 = 103;
                    String status2 = decodeString(statusSeed2, statusLength2, statusPos2);
                    int requestIdSeed2 = encodedStrings[18];
                    int requestIdLength2 = encodedStrings[19];
                    int requestIdPos2 = 500;
                    String requestID2 = decodeString(requestIdSeed2, requestIdLength2, requestIdPos2);

                    // get token key
                    long tokenId = cursor.getLong(cursor.getColumnIndex(_ID2));

                    // prepare card record
                    String last4_PINumber = cursor.getString(cursor.getColumnIndex(last4_PI22));

                    // get last 4 of token
                    String tokenLast4 = cursor.getString(cursor.getColumnIndex(tokenLast4Name2));

                    // get token status
                    String tokenStatus = cursor.getString(cursor.getColumnIndex(status2));
                    // This string is the provisioned token id column, stored on the TokenData next
                    // to the numeric row id.
                    String tokenId2 = cursor.getString(cursor.getColumnIndex(requestID2));

                    // populate token data
                    TokenData tokenData = new TokenData();
                    tokenData.setVProvisionedTokenID(tokenId2);
                    tokenData.setTokenKey(new TokenKey(tokenId));
                    tokenData.setPaymentInstrumentLast4(last4_PINumber);
                    tokenData.setTokenLast4(tokenLast4);
                    tokenData.setTokenStatus(tokenStatus);
                    result.add(tokenData);
                    cursor.moveToNext();
                }
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Combines the dki column of the row with fields of the decrypted state: api, key expiry
     * timestamp, max payments, and the version as sc, which is the counter getTokenCounter
     * increments.
     */
    @Override
    public DynParams getDynParams(final TokenKey tokenKey) {
        String dki = null;
        DynParams dynParams = new DynParams();
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int dkiSeed = encodedStrings[30];
        int dkiLength = encodedStrings[354] - 1;
        int dkiPos = 273;
        String dkiName = decodeString(dkiSeed, dkiLength, dkiPos);
        String[] columns = { _ID, dkiName };


        Cursor cursor = null;
        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                int dkiSeed2 = encodedStrings[30];
                int dkiLength2 = encodedStrings[354] - 1;
                int dkiPos2 = 273;
                String dkiName2 = decodeString(dkiSeed2, dkiLength2, dkiPos2);
                int index = cursor.getColumnIndex(dkiName2);
                dki = cursor.getString(index);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        // The state read happens only after the cursor is closed, so the second query never
        // overlaps the first.
        TokenState tokenState = getTokenMetadata(tokenKey);
        dynParams.setApi(tokenState.getApi());
        dynParams.setDki(dki);
        dynParams.setKeyExpTS(tokenState.getKeyExpTS());
        dynParams.setSc(tokenState.getVersion());
        dynParams.setMaxPmts(tokenState.getMaxPmts());

        return dynParams;
    }

    /**
     * Returns true only for a non-null key with a positive id that matches exactly one row. For
     * example a null key, or the -1 key saved after a deletion, returns false without any query.
     */
    @Override
    public boolean isTokenSuspended(final TokenKey tokenKey) {
        boolean tokenPresent = false;
        if ((null != tokenKey) && (tokenKey.getTokenId() > 0)) {
            int selectionSeed = -encodedStrings[46];
            int selectionLength = decodeOffset >>> 2;
            int selectionPos = 518;
            String selection = decodeString(selectionSeed, selectionLength, selectionPos);
            String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

            int idSeed = -encodedStrings[46];
            int idLength = 57;
            int idPos = 575;
            String _ID = decodeString(idSeed, idLength, idPos);
            String[] columns = { _ID };

            Cursor cursor = null;
            try {
                int tableSeed = encodedStrings[31];
                int tableLength = encodedStrings[328];
                int tablePos = 739;
                String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
                cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

                if (null != cursor && cursor.getCount() == 1) {
                    tokenPresent = true;
                }
            } finally {
                MiscUtils2.closeQuietly(cursor);
            }
        }

        return tokenPresent;
    }

    @Override
    public boolean hasTokens() {
        // True when queryTokenCount reports at least one row; zero or a failed read gives false.
        if (queryTokenCount() > 0)
            return true;
        else
            return false;
    }

    /**
     * Queries a single decoded column expression over the whole table and reads its first value as
     * an int; the position argument is decodeOffset & 381, which is 85 while decodeOffset is 215.
     */
    private int queryTokenCount() {
        int _TOKEN_COUNT = encodedStrings[78];
        int countLength = encodedStrings[601];
        int countPos = decodeOffset & 381;
        String sznTokenCount = decodeString(_TOKEN_COUNT, countLength, countPos);
        String[] columns = { sznTokenCount };

        Cursor cursor = null;
        int tokenCount = 0;

        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, null, null, null);
            // process cursor results
            if (null != cursor && cursor.moveToFirst()) {
                // Only the first row of the result is read, at column index 0, because the
                // projection has one column; a null cursor or no row leaves the count at 0.
                tokenCount = cursor.getInt(0);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return tokenCount;
    }

    /**
     * Reads the ODA JSON column of one row and parses it with Gson; a missing row, a null value or
     * an empty string all return null.
     */
    @Override
    public ODAData getOdaData(final TokenKey tokenKey) {
        ODAData odaData = null;
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int odaSeed = encodedStrings[11];
        int odaLength = encodedStrings[601];
        int odaPos = 283;
        String oda_enc_data = decodeString(odaSeed, odaLength, odaPos);
        String[] columns = { _ID, oda_enc_data };

        Cursor cursor = null;
        String odaDataString = null;
        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            if (null != cursor && cursor.moveToFirst()) {
                int odaSeed2 = encodedStrings[11];
                int odaLength2 = encodedStrings[601];
                int odaPos2 = 283;
                String oda_enc_data2 = decodeString(odaSeed2, odaLength2, odaPos2);
                int columnIndex = cursor.getColumnIndex(oda_enc_data2);
                odaDataString = cursor.getString(columnIndex);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        // The empty-string check keeps Gson from being handed text with nothing to parse; only
        // non-empty JSON reaches fromJson.
        if (null != odaDataString && !odaDataString.isEmpty()) {
            Gson gson = new Gson();
            odaData = gson.fromJson(odaDataString, ODAData.class);
        }

        return odaData;
    }

    /**
     * Returns the card decryption key blob of the row, the value stored by storeProvisionedToken
     * and storeTokenKeyMaterial, or null when no row matches.
     */
    @Override
    public byte[] getTokenPublicKey(final TokenKey tokenKey){
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int cardDecSeed = encodedStrings[150];
        int cardDecLength = 48;
        int cardDecPos = 92;
        String cardDecryptionName = decodeString(cardDecSeed, cardDecLength, cardDecPos);
        String[] columns = { _ID, cardDecryptionName };

        Cursor cursor = null;
        byte[] decUsingSpecificKey = null;
        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            if (null != cursor && cursor.moveToFirst()) {
                int cardDecSeed2 = encodedStrings[150];
                int cardDecLength2 = 48;
                int cardDecPos2 = 92;
                String cardDecryptionName2 = decodeString(cardDecSeed2, cardDecLength2, cardDecPos2);
                int columnIndex = cursor.getColumnIndex(cardDecryptionName2);
                decUsingSpecificKey = cursor.getBlob(columnIndex);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return decUsingSpecificKey;
    }

    /**
     * Returns the ICC certificate end-of-month time stored for the row, or 0 when no row matches;
     * applyRepersonalization also writes 0 here when ODA data is dropped.
     */
    @Override
    public long getTokenTimestamp(final TokenKey tokenKey) {
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int expTsSeed = encodedStrings[12];
        int expTsLength = -encodedStrings[1];
        int expTsPos = encodedStrings[35];
        String pi_exp_ts = decodeString(expTsSeed, expTsLength, expTsPos);
        String[] columns = { _ID, pi_exp_ts };

        Cursor cursor = null;
        long timestamp = 0;

        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            if (null != cursor && cursor.moveToFirst()) {
                int expTsSeed2 = encodedStrings[12];
                int expTsLength2 = -encodedStrings[1];
                int expTsPos2 = encodedStrings[35];
                String pi_exp_ts2 = decodeString(expTsSeed2, expTsLength2, expTsPos2);
                int columnIndex = cursor.getColumnIndex(pi_exp_ts2);
                timestamp = cursor.getLong(columnIndex);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return timestamp;
    }

    /**
     * Swaps in the new ICC public key certificate on the stored ODA data and writes the JSON back,
     * with a refreshed expiry timestamp when the new certificate has a date. A token without
     * stored ODA data returns false and nothing is written.
     */
    @Override
    public boolean replenishOdaData(final TokenKey tokenKey, final ReplenishODAData replenishODAData){
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        // The stored ODA data is parsed first so every field except the certificate survives the
        // replacement.
        ODAData oldOdaData = getOdaData(tokenKey);
        boolean updated = false;

        if (null != oldOdaData) {
            ContentValues values = new ContentValues();
            // replenish the incoming Icc Pub Key cert
            oldOdaData.setIccPubKeyCert(replenishODAData.getIccPubKeyCert());
            Gson gson = new Gson();
            String updateODADataStr = gson.toJson(oldOdaData);
            ExpirationDate iccPubKeyExpirationDate = replenishODAData.getIccPubKeyCert().getExpirationDate();

            if (null != iccPubKeyExpirationDate) {
                String month = iccPubKeyExpirationDate.getMonth();
                String year = iccPubKeyExpirationDate.getYear();
                // Parsed the same way as at provisioning, so a non-numeric month or year throws
                // NumberFormatException before the update runs.
                long timestamp = MiscUtils2.endOfMonthMillis(Integer.parseInt(month), Integer.parseInt(year));

                int expTsSeed = encodedStrings[12];
                int expTsLength = -encodedStrings[1];
                int expTsPos = encodedStrings[35];
                String pi_exp_ts = decodeString(expTsSeed, expTsLength, expTsPos);
                values.put(pi_exp_ts, timestamp);
            }

            int odaSeed = encodedStrings[11];
            int odaLength = encodedStrings[601];
            int odaPos = 283;
            String oda_enc_data = decodeString(odaSeed, odaLength, odaPos);
            values.put(oda_enc_data, updateODADataStr);
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            int affectedRows = dbHelper.update(tokenInfoName, values, selection, selectionArgs);
            updated = affectedRows > 0;
        }

        return updated;
    }

    /**
     * True when a timestamp is stored and lies less than five days, 432000000 ms, ahead of now, or
     * already lies in the past. For example a timestamp three days ahead gives true, ten days
     * ahead gives false, and 0 gives false.
     */
    @Override
    public boolean isTokenReady(final TokenKey tokenKey) {
        long tokenTimestamp = getTokenTimestamp(tokenKey);
        long nowTimestamp = System.currentTimeMillis();
        long fiveDaysInMillis = 432000000;

        if ((tokenTimestamp != 0)
                && ((nowTimestamp + fiveDaysInMillis) > tokenTimestamp)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the stored type value and maps it through TokenType.getTokenType; a missing row passes
     * 0 to that mapping.
     */
    @Override
    public TokenType getTokenType(final TokenKey tokenKey) {
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };

        int idSeed = -encodedStrings[46];
        int idLength = 57;
        int idPos = 575;
        String _ID = decodeString(idSeed, idLength, idPos);
        int tokenTypeSeed = encodedStrings[31];
        int tokenTypeLength = encodedStrings[354];
        int tokenTypePos = 624;
        String tokenTypeName = decodeString(tokenTypeSeed, tokenTypeLength, tokenTypePos);
        String[] columns = { _ID, tokenTypeName };

        Cursor cursor = null;
        int tokenTypeValue = 0;
        try {
            int tableSeed = encodedStrings[31];
            int tableLength = encodedStrings[328];
            int tablePos = 739;
            String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
            cursor = dbHelper.query(tokenInfoName, columns, selection, selectionArgs, null);

            if (null != cursor && cursor.moveToFirst()) {
                int tokenTypeSeed2 = encodedStrings[31];
                int tokenTypeLength2 = encodedStrings[354];
                int tokenTypePos2 = 624;
                String tokenTypeName2 = decodeString(tokenTypeSeed2, tokenTypeLength2, tokenTypePos2);
                int index = cursor.getColumnIndex(tokenTypeName2);
                tokenTypeValue = cursor.getInt(index);
            }
        } finally {
            MiscUtils2.closeQuietly(cursor);
        }

        return TokenType.getTokenType(tokenTypeValue);
    }

    /**
     * Filters rows with a decoded selection whose single argument is the ODA type value as decimal
     * text, then returns the light TokenData view, empty when nothing matches.
     */
    @Override
    public List<TokenData> getActiveTokenData() {

        int selectionSeed = encodedStrings[31];
        int selectionLength = -encodedStrings[1];
        int selectionPos = 761;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(TokenType.ODA.getValue()) };
        List<TokenData> tokenDatas = queryTokenData(selection, selectionArgs);

        return tokenDatas;
    }

    /**
     * Applies a repersonalisation response to one row in a single update: status, requestor id,
     * token and payment instrument last four and expiry, and payment account reference always
     * change. When the response carries AID info, MST, ODA, token type, card decryption key,
     * expiry timestamp and the merged static parameters change too. Returns true when a row
     * changed.
     */
    @Override
    public boolean applyRepersonalization(TokenKey tokenKey, RepersoTokenResponse repersoData, CardKeys cardKeys) {

        // A null response fails fast with a NullPointerException whose message is built from the
        // table, before anything is read.
        if (null == repersoData) {
            int messageSeed = encodedStrings[473];
            byte messageLength = encodedStrings[12];
            throw new NullPointerException(decodeString(messageSeed, messageLength, 400));
        }

        ContentValues values = new ContentValues();
        int statusSeed = encodedStrings[31];
        int statusLength = encodedStrings[354] - 1;
        int statusPos = 103;
        String status = decodeString(statusSeed, statusLength, statusPos);
        String tokenStatus = repersoData.getTokenInfo().getTokenStatus();
        values.put(status, tokenStatus);

        int trnSeed = encodedStrings[31];
        int trnLength = encodedStrings[223];
        int trnPos = trnLength | 341;
        String trn = decodeString(trnSeed, trnLength, trnPos);
        String trnData = repersoData.getTokenInfo().getTokenRequestorID();
        values.put(trn, trnData);

        int tokenLast4Seed = encodedStrings[31];
        int tokenLast4Length = encodedStrings[354] - 1;
        int tokenLast4Pos = 490;
        String tokenLast4Name = decodeString(tokenLast4Seed, tokenLast4Length, tokenLast4Pos);
        String tokenLast4 = repersoData.getTokenInfo().getLast4();
        values.put(tokenLast4Name, tokenLast4);

        int tokenMonthSeed = encodedStrings[31];
        int tokenMonthLength = -encodedStrings[112];
        int tokenMonthPos = encodedStrings[18];
        String token_exp_month = decodeString(tokenMonthSeed, tokenMonthLength, tokenMonthPos);
        String monthToken = repersoData.getTokenInfo().getExpirationDate().getMonth();
        values.put(token_exp_month, monthToken);

        int tokenYearSeed = encodedStrings[31];
        int tokenYearLength = encodedStrings[343];
        int tokenYearPos = decodeOffset >>> 2;
        String token_exp_year = decodeString(tokenYearSeed, tokenYearLength, tokenYearPos);
        String yearToken = repersoData.getTokenInfo().getExpirationDate().getYear();
        values.put(token_exp_year, yearToken);

        int piLast4Seed = encodedStrings[12];
        int piLast4Length = encodedStrings[473];
        int piLast4Pos = 121;
        String last4_PI = decodeString(piLast4Seed, piLast4Length, piLast4Pos);
        String last4PI = repersoData.getPaymentInstrument().getLast4();
        values.put(last4_PI, last4PI);

        int piMonthSeed = encodedStrings[12];
        int piMonthLength = encodedStrings[35];
        int piMonthPos = 290;
        String pi_exp_month = decodeString(piMonthSeed, piMonthLength, piMonthPos);
        String monthPi = repersoData.getPaymentInstrument().getExpirationDate().getMonth();
        values.put(pi_exp_month, monthPi);

        int piYearSeed = encodedStrings[12];
        int piYearLength = encodedStrings[111];
        int piYearPos = 524;
        String pi_exp_year = decodeString(piYearSeed, piYearLength, piYearPos);
        String yearPi = repersoData.getPaymentInstrument().getExpirationDate().getYear();
        values.put(pi_exp_year, yearPi);

        int paymentAccountSeed = encodedStrings[31];
        String paymentAccountId = decodeString(paymentAccountSeed, paymentAccountSeed | 49, encodedStrings[605] - 1);
        String accountReference = repersoData.getTokenInfo().getPaymentAccountReference();
        values.put(paymentAccountId, accountReference);

        // Get the existing token record ..
        TokenRecord tokenRecord = loadTokenRecord(tokenKey);
        StaticParams staticParams = tokenRecord.getStaticParams();

        // Static parameters from the reperso response ..
        StaticParamsReperso repersoStaticParams = repersoData.getTokenInfo().getHceData().getStaticParams();

        // Check whether aid info present in response
        if (null != repersoStaticParams.getAidInfo()) {
            // Only the first AID entry of the response decides the MST, ODA and token type
            // columns; an empty AID list makes get(0) throw IndexOutOfBoundsException.
            Mst mst = repersoStaticParams.getAidInfo().get(0).getMst();
            ODAData odaData = repersoStaticParams.getAidInfo().get(0).getODAData();

            if (null != mst) {
                int cvvSeed = encodedStrings[186];
                int cvvLength = decodeOffset >>> 2;
                int cvvPos = 733;
                String cvv = decodeString(cvvSeed, cvvLength, cvvPos);
                String cvv2 = mst.getCvv();
                values.put(cvv, cvv2);

                int svcCodeSeed = encodedStrings[186];
                int svcCodeLength = 48;
                int svcCodePos = 203;
                String svcCode = decodeString(svcCodeSeed, svcCodeLength, svcCodePos);
                String svcCode2 = mst.getSvcCode();
                values.put(svcCode, svcCode2);
            }

            Gson gson = new Gson();

            if (null != odaData) {
                String odaDataString = gson.toJson(odaData);
                int odaSeed = encodedStrings[11];
                int odaLength = encodedStrings[601];
                int odaPos = 283;
                String oda_enc_data = decodeString(odaSeed, odaLength, odaPos);
                values.put(oda_enc_data, odaDataString);

                int tokenTypeSeed = encodedStrings[31];
                int tokenTypeLength = encodedStrings[354];
                int tokenTypePos = 624;
                String tokenTypeName = decodeString(tokenTypeSeed, tokenTypeLength, tokenTypePos);
                int val = TokenType.ODA.getValue();
                values.put(tokenTypeName, val);

                int cardDecSeed = encodedStrings[150];
                int cardDecLength = 48;
                int cardDecPos = 92;
                String cardDecUsing = decodeString(cardDecSeed, cardDecLength, cardDecPos);
                byte[] cardSpecific = cardKeys.getCardDecryptionKey();
                values.put(cardDecUsing, cardSpecific);

                ExpirationDate iccPubKeyExpirationDate = odaData.getIccPubKeyCert().getExpirationDate();

                // Unlike provisioning, a missing certificate expiry here is rejected with
                // INVALID_INPUT_FIELDS rather than skipped, so the update never runs with ODA data
                // but no timestamp.
                if (null == iccPubKeyExpirationDate) {
                    throw new VisaPaymentSDKException(SDKErrorType.INVALID_INPUT_FIELDS);
                }

                String month = iccPubKeyExpirationDate.getMonth();
                String year = iccPubKeyExpirationDate.getYear();
                long timestamp = MiscUtils2.endOfMonthMillis(Integer.parseInt(month), Integer.parseInt(year));
                int expTsSeed = encodedStrings[12];
                int expTsLength = -encodedStrings[1];
                int expTsPos = encodedStrings[35];
                String pi_exp_ts = decodeString(expTsSeed, expTsLength, expTsPos);
                values.put(pi_exp_ts, timestamp);
            } else {
                // Without ODA data the token falls back to HCE: the ODA JSON and card decryption
                // key are set to null and the expiry timestamp to 0, which makes isTokenReady
                // return false for it.
                int odaSeed2 = encodedStrings[11];
                int odaLength2 = encodedStrings[601];
                int odaPos2 = 283;
                String oda_enc_data2 = decodeString(odaSeed2, odaLength2, odaPos2);
                values.putNull(oda_enc_data2);

                int tokenTypeSeed2 = encodedStrings[31];
                int tokenTypeLength2 = encodedStrings[354];
                int tokenTypePos2 = 624;
                String tokenTypeName2 = decodeString(tokenTypeSeed2, tokenTypeLength2, tokenTypePos2);
                int mValue = TokenType.HCE.getValue();
                values.put(tokenTypeName2, mValue);

                int cardDecSeed2 = encodedStrings[150];
                int cardDecLength2 = 48;
                int cardDecPos2 = 92;
                String cardDecUsing2 = decodeString(cardDecSeed2, cardDecLength2, cardDecPos2);
                values.putNull(cardDecUsing2);

                int expTsSeed2 = encodedStrings[12];
                int expTsLength2 = -encodedStrings[1];
                int expTsPos2 = encodedStrings[35];
                String pi_exp_ts2 = decodeString(expTsSeed2, expTsLength2, expTsPos2);
                Integer zeroTimestamp = Integer.valueOf(0);
                values.put(pi_exp_ts2, zeroTimestamp);
            }

            // Replace the matching stored AID info with the reperso AID info
            for (AidInfo repersoAidInfoEntry : repersoStaticParams.getAidInfo()) {
                // Nested match: each response AID is compared case-insensitively against every
                // stored AID, and on a match every listed field is copied over and the stored
                // entry is flagged as repersonalised. Stored AIDs with no match keep their values,
                // and response AIDs with no match are not added.
                for (AidInfo storedAidInfoEntry : staticParams.getAidInfo()) {

                    if ((null != repersoAidInfoEntry.getAid()) && (null != storedAidInfoEntry) &&
                            (repersoAidInfoEntry.getAid().equalsIgnoreCase(storedAidInfoEntry.getAid()))) {
                        storedAidInfoEntry.setApplicationLabel(repersoAidInfoEntry.getApplicationLabel());
                        storedAidInfoEntry.setAid(repersoAidInfoEntry.getAid());
                        storedAidInfoEntry.setPriority(repersoAidInfoEntry.getPriority());
                        storedAidInfoEntry.setCap(repersoAidInfoEntry.getCap());
                        storedAidInfoEntry.setCVMrequired(repersoAidInfoEntry.getCVMrequired());
                        storedAidInfoEntry.setAsrpd(repersoAidInfoEntry.getAsrpd());
                        storedAidInfoEntry.setAucAID(repersoAidInfoEntry.getAucAID());
                        storedAidInfoEntry.setAppPrgrmIDAID(repersoAidInfoEntry.getAppPrgrmIDAID());
                        storedAidInfoEntry.setODAData(repersoAidInfoEntry.getODAData());
                        storedAidInfoEntry.setAppPrgrmID(repersoAidInfoEntry.getAppPrgrmID());
                        storedAidInfoEntry.setKernelIdentifier(repersoAidInfoEntry.getKernelIdentifier());
                        storedAidInfoEntry.setCardHolderNameVCPCS(repersoAidInfoEntry.getCardHolderNameVCPCS());
                        storedAidInfoEntry.setPdol(repersoAidInfoEntry.getPdol());
                        storedAidInfoEntry.setCountrycode5F55(repersoAidInfoEntry.getCountrycode5F55());
                        storedAidInfoEntry.setIssuerIdentificationNumber(repersoAidInfoEntry.getIssuerIdentificationNumber());
                        storedAidInfoEntry.setMsdData(repersoAidInfoEntry.getMsdData());
                        storedAidInfoEntry.setTrack2DataDec(repersoAidInfoEntry.getTrack2DataDec());
                        storedAidInfoEntry.setTrack2DataNotDec(repersoAidInfoEntry.getTrack2DataNotDec());
                        storedAidInfoEntry.setQVSDCData(repersoAidInfoEntry.getQVSDCData());
                        storedAidInfoEntry.setMst(repersoAidInfoEntry.getMst());
                        storedAidInfoEntry.setReperso(true);
                    }
                }
            }

            int staticParamsSeed = encodedStrings[5];
            int staticParamsLength = -encodedStrings[603];
            int staticParamsPos = 783;
            String staticParamsSzn = decodeString(staticParamsSeed, staticParamsLength, staticParamsPos);
            // The merged static parameters are serialised only inside the AID branch; without AID
            // info the stored JSON column is left as it was.
            String staticParamsStr = gson.toJson(staticParams);
            values.put(staticParamsSzn, staticParamsStr);
        }

        // The update is keyed by the TokenKey id, not by the provisioned token id, so the row
        // fetched above is the row written.
        int selectionSeed = -encodedStrings[46];
        int selectionLength = decodeOffset >>> 2;
        int selectionPos = 518;
        String selection = decodeString(selectionSeed, selectionLength, selectionPos);
        String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };
        int tableSeed = encodedStrings[31];
        int tableLength = encodedStrings[328];
        int tablePos = 739;
        String tokenInfoName = decodeString(tableSeed, tableLength, tablePos);
        int affectedRows = dbHelper.update(tokenInfoName, values, selection, selectionArgs);

        return (affectedRows > 0);
    }

    // Rebuilds a string from the delta-encoded table: each next character is the previous one minus the table byte minus one.
    private static String decodeString(int seed, int lengthOffset, int position) {
        // The position is advanced by four before the first table read; each later character
        // consumes one more table byte.
        position += 4;
        // The first character comes straight from the seed, with no table read; for example a seed
        // of 8 gives a first byte of 110.
        int value = 118 - seed;
        // The result has 60 minus lengthOffset bytes, so a call that passes 53 produces a 7-byte
        // string.
        int length = 60 - lengthOffset;
        int written = 0;
        byte[] source = encodedStrings;
        byte[] decoded = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = length;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            // Emit steps store the current value and then load the next table byte as the delta;
            // compute steps turn that delta into the next value. With a previous byte of 110 and a
            // delta of 3, the next byte is 106.
            if (emit) {
                decoded[written++] = (byte) value;
                if (written == length) {
                    // The String(byte[], int) constructor uses each byte as the low eight bits of
                    // a char with a zero high byte, and intern returns the canonical instance of
                    // that string.
                    return new String(decoded, 0).intern();
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            value = previous - delta - 1;
            // Each compute step moves one table position forward, so a string of n bytes reads n
            // minus one consecutive table bytes after its start.
            position++;
            emit = true;
        }
    }

    /**
     * Read two ways: as the delta stream decodeString walks, and directly at call sites where
     * single bytes serve as decode arguments; changing any byte can change every name that reads
     * it either way.
     */
    private static final byte[] encodedStrings = {70, -46, -114, 83, 4, 3, 5, -10, 14, -7, -20, 7, 6, -10, 16, -20, 10, -7, 0, 41,
            -30, -20, 14, 5, -15, -3, 0, -7, 11, -6, 18, 2, -13, 5, -21, 25, -7, -20, 7, 6, -10, -8, -14, -7, 6, 10,
            -23, 25, -21, -3, 18, -12, 11, -18, 8, -6, 8, 4, 3, 5, -10, 14, -7, -20, 7, 6, -10, 16, -20, 10, -7, 0, 41,
            -30, -20, 14, 5, -27, 19, 3, -18, 4, 3, 5, -10, 14, -18, 14, -18, -13, -7, 6, -7, 75, -3, 0, 5, -1, 3, -18,
            -3, 8, -14, 22, -13, 5, -21, 4, 3, 5, -10, 26, -34, 18, -20, -2, 1, 4, 3, 5, -10, -18, 19, 5, -21, 14, -25,
            11, 7, -10, -7, 20, -11, -6, -6, -2, 1, -4, 7, 7, -10, -7, 20, -14, 10, -19, -2, 63, -31, -18, 13, 22, -25,
            -16, 18, -4, 2, -20, 18, 11, -28, 11, 2, -20, 14, 18, -20, -15, 2, 0, 0, -6, 13, 68, -73, 6, -19, 82, -84,
            3, 1, 7, 68, -78, 11, -14, 9, 2, -20, 4, -4, -8, 88, -78, 3, -11, -1, 9, -6, 6, 70, -87, 20, -12, -10, 15,
            -15, -7, -2, 20, -21, -4, 18, 3, -5, -13, 10, -2, -42, -5, 2, 2, -1, 42, -46, 9, 19, -35, 2, -8, 12, -11, 9,
            -7, 0, 27, -20, -15, 2, 0, 0, -6, 13, 68, -73, 6, -19, 82, -84, 3, 1, 7, 68, -78, 11, -14, 9, 2, -20, 4, -4,
            -8, 88, -78, 3, -11, -1, 9, -6, 6, 70, -87, 20, -12, -10, 15, -15, -22, 10, 12, -13, 3, 5, 3, -6, -8, 1, 10,
            2, 1, -6, 2, -20, 18, 14, -25, 11, 7, -10, -7, 20, -11, -6, -6, -2, 1, -4, 7, 7, -10, -7, 20, -7, -20, 7, 6,
            -10, 16, -20, 10, -7, 0, 14, -15, -3, 0, -7, 11, 37, -18, -14, 40, -42, -5, 2, 2, -1, -2, 7, -10, -7, 42, 4,
            35, -30, 28, -32, -13, 1, 62, -73, 12, -11, 17, 50, -54, 0, -15, 65, -52, -3, -18, 10, -7, 0, 63, -41, 12,
            -11, 17, -31, 11, 14, -8, -21, 16, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, 4, 3, 5, -10, 14, -20, 12, -13,
            -5, 15, -15, -2, 14, -14, 18, -11, 4, -20, -12, 10, -14, -2, 3, 26, -28, 3, 5, -10, 27, -20, -15, 2, 0, 0,
            -6, 13, 68, -73, 6, -19, 82, -84, 3, 1, 7, 68, -78, 11, -14, 9, 2, -20, 4, -4, -8, 88, -78, 3, -11, -1, 9,
            -6, 6, 70, -87, 20, -12, -10, 15, -15, 37, -35, 2, -8, 12, -11, 9, -7, 0, 8, 0, 15, -28, 3, 5, -10, 36, 4,
            35, -30, 28, -32, 37, -18, -14, 40, -42, -5, 2, 2, -1, -2, 7, -10, -7, 42, 4, 4, 3, 5, -10, 14, -14, 10,
            -19, -2, 63, 37, -35, 2, -8, 12, -11, 9, -7, 0, 8, 0, 15, -28, 3, 5, -10, 36, 4, -11, 4, 67, -30, 28, -32,
            14, -25, 11, 7, -10, -7, 20, -11, -6, -6, -2, 1, -4, 7, 7, -10, -7, 20, -7, -20, 7, 6, -10, 16, -20, 10, -7,
            0, 14, -27, 19, 3, -18, -10, 10, -16, -8, 8, -5, 10, -7, 0, 14, -15, 7, -16, 18, -4, 2, -20, 18, -11, 4, 4,
            11, 2, -20, 14, 17, -19, 1, -19, 2, 12, 16, -28, 3, 5, -10, 36, -38, 7, -10, 52, 25, -47, -34, 78, -83, 2,
            -9, 3, 82, -86, 4, 11, 2, -20, 14, 0, -22, 10, 12, -13, 3, 5, 3, -13, 5, -21, 4, 3, 5, -10, 14, -22, -6, 8,
            10, 4, 11, 2, -20, 14, 17, -19, 1, -19, 2, 12, 16, -28, 3, 5, -10, 44, -46, 9, 31, -30, -20, 18, 38, 25,
            -47, -34, 78, -83, 2, -9, 3, 82, -86, 4, 11, 2, -20, 14, 0, -13, 1, 62, -73, 12, -11, 17, 50, -54, 0, -15,
            65, -52, -3, -18, 10, -7, 0, 63, -41, 12, -11, 17, -31, 11, 14, -8, -21, 16, -2, -6, 10, 2, -4, 5, 1, -20,
            10, -7, 0, -18, 29, -3, -18, 10, -7, 0, -10, 10, 3, -22, 4, 3, 5, -10, 14, -11, -6, 7, -10, -7, -2, 20, -5,
            -20, -1, 17, -11, 12, -7, -10, 5, 6, -14, 10, -3, 0, 4, -22, 4, 3, 5, -10, 14, -11, -6, 7, -10, 4, 3, 5,
            -10, 14, -22, -6, 8, 10, 68, -30, 28, -32, -16, -1, 31, -35, 10, -12, 4, 35, 4, -2, 18, -20, 10, 5, 3, -18,
            14, -18, 16, -13, -7};
    /**
     * Mutable static read at call sites through >>> 2 and & 381 to form decode arguments; its
     * value changes every name built from it.
     */
    private static int decodeOffset = 215;
}
