/*
 * Stores one token's settings in a local database table and reads them back for the TokenState
 * interface. Each getter queries the table with the same filter and reads only the first returned
 * row through a Cursor that is closed in a finally block. When no row comes back, a getter falls
 * back to a fixed default such as -1, null, false or an empty object. Each setter fills a
 * ContentValues and passes it to upsert, which updates the matching row or inserts one. Table,
 * column and filter names are built at run time by decodeString, and the token record is
 * serialized and encrypted into a single blob column.
 */
package com.pelvinex.cbp.sdk.storage;

import static com.pelvinex.cbp.sdk.crypto.CryptoParams.DEFAULT_PARAMS;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.crypto.CryptoStorage;
import com.pelvinex.cbp.crypto.JniCryptoBridge;
import com.pelvinex.cbp.cryptoapi.spi.SecureCryptoApi;
import com.pelvinex.cbp.external.common.IwkEncryptedData;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.VerifyingEntity;
import com.pelvinex.cbp.sdk.facade.data.VerifyingType;
import com.pelvinex.cbp.sdk.internal.storage.DatabaseContract.Tables.SettingsColumns;
import com.pelvinex.cbp.sdk.model2.Column;
import com.pelvinex.cbp.sdk.model2.Counter;
import com.pelvinex.cbp.sdk.model2.TokenRecord;
import com.pelvinex.cbp.sdk.storage.util.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Each instance opens its own Database. Writes from separate instances are serialized by the
 * Database.class lock in upsert, but reads take no lock.
 */
public class SettingsStore implements TokenState {
    private final Context context;
    private final Database database;
    /**
     * Only upsert's insert branch assigns this field, using the value returned by Database.insert.
     */
    private long rowId = 1;
    /**
     * Built from the same arguments that every query and update passes inline as its filter, so it
     * names the same selection. It is an instance field, so it is computed after the static table
     * below is ready.
     */
    private final String WHERE_CLAUSE = decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]);
    private static final String LOG_TAG = SettingsStore.class.getSimpleName();
    /**
     * Read by decodeString. Each call reads a run of consecutive entries as the differences
     * between neighbouring output bytes. Several call sites also take their arguments from entries
     * of this table, so editing or reordering any entry changes the names those calls produce.
     */
    private static final byte[] ENCODED_BYTES = new byte[]{82, -21, 115, 73, -3, -1, -3, -15, -1, 19, -22, 4, 3, 5, -10, 14, -3, -4, -19, 22,
            -25, 21, -18, 3, 4, -6, 6, 7, -22, 10, -5, 7, 11, -6, 13, -7, -10, 12, -2, -11, 6, 0, -11, 4, 67, -30, 28,
            -18, 11, -24, 24, -22, -3, 9, -14, -7, 6, 10, -23, 25, -3, -9, -10, 1, 3, 10, -14, 8, -11, 4, -6, 2, 1, -9,
            11, -21, -2, 18, -20, -2, 1, 19, -18, 10, -14, 8, -7, 10, -30, -20, 18, -2, 0, -19, 13, 68, -87, 20, -12,
            -10, 15, -15, 82, -79, -2, -6, 83, -84, 13, -16, 83, -71, -10, -4, 81, -55, -16, -14, 8, 2, -20, 15, -6, 6,
            33, -42, -7, 10, -12, -6, 88, -66, -14, 9, 52, -65, -4, 81, -55, -16, -14, 8, 2, -20, 15, -6, 6, 18, -38, 8,
            10, 13, -8, 6, 1, -18, 20, -5, 1, -18, 13, -20, 8, 13, -22, -6, 8, 10, -2, -18, 12, 5, -3, 5, -11, 4, -10,
            -9, 12, -10, 2, 0, 0, 7, -10, -7, -20, 8, 13, -7, -10, -7, 10, -12, -6, -3, -1, -3, -15, -1, 19, -22, 4, 3,
            5, -10, 14, -3, -4, -19, 22, -25, 21, -18, 3, 4, -6, 6, 7, -18, 10, -14, 14, -3, -10, -7, -20, 8, 13, -24,
            16, -14, 8, 2, -4, 3, 0, 17, -11, 12, -21, 13, -16, -1, 10, -6, 6, -13};
    /**
     * This is not final, and it is passed as the start argument for the column that
     * matchesCounters, getCounter, getState and setAttempts share. Reassigning it would change the
     * name of that column for all four methods.
     */
    private static int DECODE_KEY = 42;
    private static final String TABLE_NAME = "tbl_settings";
    private static final String ID_COLUMN = "_id";

    /**
     * The Database is built here from the given Context, which is also kept for the crypto calls
     * that look up JniCryptoBridge.
     */
    public SettingsStore(Context context) {
        this.context = context;
        this.database = new Database(this.context);
    }

    @Override
    public boolean matchesCredentials(String tokenId, String tokenReference, long providedLegacy, String tokenUpdate) {
        // getStorage never returns null. Missing or empty stored data gives a fresh TokenRecord,
        // so the setters below always have an object to fill.
        TokenRecord storage = this.getStorage();
        storage.setTokenRef(tokenId);
        storage.setStatus(tokenReference);
        storage.setExpiry(providedLegacy);
        storage.setLastUpdated(tokenUpdate);
        // The whole record is serialized and re-encrypted, so fields set earlier by other callers
        // are written back as they were read. Returns upsert's result.
        return this.upsert(this.toContentValues(storage));
    }

    @Override
    public boolean matchesCounters(String encodedCounter, long last, long providedLegacy, int state) {
        TokenRecord existingRecord = this.getStorage();
        if (existingRecord == null) {
            existingRecord = new TokenRecord();
        }

        existingRecord.setPayload(encodedCounter);
        existingRecord.setTimestamp(last);
        ContentValues values = this.toContentValues(existingRecord);
        // This is the same column that getState reads and setAttempts writes. The column on the
        // next line is the one that getLastUpdate reads.
        values.put(decodeString(ENCODED_BYTES[46] + 1, DECODE_KEY, ENCODED_BYTES[9]), state);
        values.put(decodeString(ENCODED_BYTES[59] + 1, 233, ENCODED_BYTES[9]), providedLegacy);
        return this.upsert(values);
    }

    @Override
    public Counter getCounter() {
        Counter mode = null;
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[46] + 1, DECODE_KEY, ENCODED_BYTES[9]), decodeString(ENCODED_BYTES[59] + 1, 233, ENCODED_BYTES[9])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                mode = new Counter();
                int count = cursor.getInt(cursor.getColumnIndex(decodeString(ENCODED_BYTES[46] + 1, DECODE_KEY, ENCODED_BYTES[9])));
                long timestamp = cursor.getLong(cursor.getColumnIndex(decodeString(ENCODED_BYTES[59] + 1, 233, ENCODED_BYTES[9])));
                mode.setCount(count);
                mode.setTimestamp(timestamp);
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return mode;
    }

    @Override
    public void setAttempts(int credentials) {
        ContentValues others = new ContentValues();
        others.put(decodeString(ENCODED_BYTES[46] + 1, DECODE_KEY, ENCODED_BYTES[9]), credentials);
        this.upsert(others);
    }

    @Override
    public int getState() {
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[46] + 1, DECODE_KEY, ENCODED_BYTES[9])};

        int state;
        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            // A null cursor and an empty result are treated the same way and both give -1. The
            // early return still runs the finally block, so the cursor is closed.
            if (cursor == null || !cursor.moveToFirst()) {
                state = -1;
                return state;
            }

            state = cursor.getInt(cursor.getColumnIndex(decodeString(ENCODED_BYTES[46] + 1, DECODE_KEY, ENCODED_BYTES[9])));
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return state;
    }

    @Override
    public long getLastUpdate() {
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[59] + 1, 233, ENCODED_BYTES[9])};

        long timestamp;
        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                timestamp = -1L;
                return timestamp;
            }

            timestamp = cursor.getLong(cursor.getColumnIndex(decodeString(ENCODED_BYTES[59] + 1, 233, ENCODED_BYTES[9])));
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return timestamp;
    }

    @Override
    public boolean matchesKey(TokenKey key) {
        long availableAt = key.getTokenId();
        ContentValues cv = new ContentValues();
        cv.put(decodeString(ENCODED_BYTES[67], 86, ENCODED_BYTES[63]), availableAt);
        return this.upsert(cv);
    }

    @Override
    public TokenKey getTokenKey() {
        // Starts as TokenKey(-1), so a caller receives -1 as the token id when no row exists
        // rather than null.
        TokenKey key = new TokenKey(-1L);
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[67], 86, ENCODED_BYTES[63])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                long rowId = cursor.getLong(cursor.getColumnIndex(decodeString(ENCODED_BYTES[67], 86, ENCODED_BYTES[63])));
                key.setTokenId(rowId);
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return key;
    }

    @Override
    public long getCreatedAt() {
        long expiry = -1L;
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[230], 167, ENCODED_BYTES[237])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                expiry = cursor.getLong(cursor.getColumnIndex(decodeString(ENCODED_BYTES[230], 167, ENCODED_BYTES[237])));
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return expiry;
    }

    @Override
    public void setCreatedAt(long createdAt) {
        ContentValues values = new ContentValues();
        values.put(decodeString(ENCODED_BYTES[230], 167, ENCODED_BYTES[237]), createdAt);
        this.upsert(values);
    }

    @Override
    public String getDisplayName() {
        TokenRecord storage = this.getStorage();
        return storage.getTokenId();
    }

    @Override
    public void setDisplayName(String merchantName) {
        TokenRecord storage = this.getStorage();
        storage.setTokenId(merchantName);
        this.upsert(this.toContentValues(storage));
    }

    @Override
    public void setPanSuffix(String virtualAccountNumber) {
        CryptoEngine cryptoEngine = JniCryptoBridge.getInstance(this.context);
        byte[] encrypted;
        // getBytes uses the platform default charset, and getPanSuffix rebuilds the text with new
        // String using that same default.
        byte[] source = virtualAccountNumber.getBytes();
        // The encryption path is chosen from CryptoStorage.hasStoredData at write time.
        // getPanSuffix chooses its decryption path from the same call at read time, so both must
        // see the same result for the matching pair to run.
        if (CryptoStorage.hasStoredData()) {
            encrypted = cryptoEngine.encryptWithKeys(source, DEFAULT_PARAMS);
        } else {
            // The cast requires the object returned by JniCryptoBridge.getInstance to implement
            // SecureCryptoApi. Otherwise a ClassCastException is thrown.
            SecureCryptoApi cryptoApi = (SecureCryptoApi) JniCryptoBridge.getInstance(this.context);
            encrypted = cryptoApi.generateDek(source);
        }

        ContentValues cv = new ContentValues();
        // storeEncryptedData writes its device id to this same column, and isPersonalized checks
        // it. A later write from either method replaces the earlier one.
        cv.put(decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230]), encrypted);
        this.upsert(cv);
    }

    @Override
    public String getPanSuffix() {
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230])};

        String panSuffx = null;

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] encryptedPanSuffix = cursor.getBlob(cursor.getColumnIndex(decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230])));
                if (encryptedPanSuffix != null) {
                    CryptoEngine cryptoEngine = JniCryptoBridge.getInstance(this.context);
                    byte[] decrypted;
                    if (CryptoStorage.hasStoredData()) {
                        decrypted = cryptoEngine.decryptWithKeys(encryptedPanSuffix, DEFAULT_PARAMS);
                    } else {
                        SecureCryptoApi cryptoApi = (SecureCryptoApi) JniCryptoBridge.getInstance(this.context);
                        decrypted = cryptoApi.decryptWithIWK(encryptedPanSuffix);
                    }

                    panSuffx = new String(decrypted);
                }
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return panSuffx;
    }

    @Override
    public boolean isPersonalized() {
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230])};
        byte[] bytes = null;

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                bytes = cursor.getBlob(cursor.getColumnIndex(decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230])));
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return bytes != null;
    }

    @Override
    public CvmMode getCvmMode() {
        CvmMode mode = null;
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[27], ENCODED_BYTES[134] - 1, ENCODED_BYTES[237]), decodeString(ENCODED_BYTES[13], 76, ENCODED_BYTES[237])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String entity = cursor.getString(cursor.getColumnIndex(decodeString(ENCODED_BYTES[27], ENCODED_BYTES[134] - 1, ENCODED_BYTES[237])));
                String results = cursor.getString(cursor.getColumnIndex(decodeString(ENCODED_BYTES[13], 76, ENCODED_BYTES[237])));
                // Both names must be non-null and non-empty; a row with only one of them is
                // treated as having no mode.
                if (entity != null && results != null && !entity.equals("") && !results.equals("")) {
                    // valueOf throws IllegalArgumentException if the stored text is not an exact
                    // constant name. Any text written by setCvmMode uses name(), so it parses
                    // back.
                    VerifyingEntity verityingEntity = VerifyingEntity.valueOf(entity);
                    VerifyingType verityingType = VerifyingType.valueOf(results);
                    mode = new CvmMode(verityingEntity, verityingType);
                } else {
                    SdkLogger.warn(LOG_TAG, decodeString(61, 149, 48));
                }
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return mode;
    }

    @Override
    public void setCvmMode(CvmMode mode) {
        ContentValues values = new ContentValues();
        values.put(decodeString(ENCODED_BYTES[27], ENCODED_BYTES[134] - 1, ENCODED_BYTES[237]), mode.getVerifyingEntity().name());
        values.put(decodeString(ENCODED_BYTES[13], 76, ENCODED_BYTES[237]), mode.getVerifyingType().name());
        this.upsert(values);
    }

    @Override
    public boolean isDefault() {
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[53], ENCODED_BYTES[32], ENCODED_BYTES[237])};

        int isDefault;
        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isDefault = cursor.getInt(cursor.getColumnIndex(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[32], ENCODED_BYTES[237])));
                return isDefault > 0;
            }

            isDefault = 0;
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return isDefault > 0;
    }

    @Override
    public void setDefault(boolean aDefault) {
        ContentValues values = new ContentValues();
        values.put(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[32], ENCODED_BYTES[237]), aDefault);
        this.upsert(values);
    }

    // Updates the settings row and inserts it when no row was updated.
    private boolean upsert(ContentValues values) {
        // Every write, whether update or insert, also sets this column to 1 in the caller's
        // ContentValues. A row created by an insert therefore carries that value as well.
        values.put(decodeString(ENCODED_BYTES[41], ENCODED_BYTES[41] | 169, ENCODED_BYTES[21]), 1);
        long count;
        // The update and a possible insert run under one lock, so two instances cannot both see
        // zero updated rows and both insert.
        synchronized (Database.class) {
            count = this.database.update(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), values, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null);
            // For example, with an empty table the update changes 0 rows, so the values are
            // inserted. The new row id then becomes the result.
            if (count <= 0L) {
                this.rowId = this.database.insert(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), values);
                count = this.rowId;
            }
        }

        // True when at least one row was updated, or when the insert returned a positive row id.
        return count > 0L;
    }

    @Override
    public void setAttemptsCount(int number) {
        ContentValues values = new ContentValues();
        values.put(decodeString(ENCODED_BYTES[11], ENCODED_BYTES[11] | 185, ENCODED_BYTES[27]), number);
        this.upsert(values);
        TvlStore tvlStore = new TvlStore(this.context);
        tvlStore.deleteTvl(number);
    }

    @Override
    public int getAttempts() {
        int attempts = -1;
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[11], ENCODED_BYTES[11] | 185, ENCODED_BYTES[27])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                attempts = cursor.getInt(cursor.getColumnIndex(decodeString(ENCODED_BYTES[11], ENCODED_BYTES[11] | 185, ENCODED_BYTES[27])));
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return attempts;
    }

    @Override
    public String getReference() {
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[67], ENCODED_BYTES[67] | 53, ENCODED_BYTES[100])};
        String reupsert = null;

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                reupsert = cursor.getString(cursor.getColumnIndex(decodeString(ENCODED_BYTES[67], ENCODED_BYTES[67] | 53, ENCODED_BYTES[100])));
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return reupsert;
    }

    @Override
    public void setReference(String referenceId) {
        ContentValues values = new ContentValues();
        values.put(decodeString(ENCODED_BYTES[67], ENCODED_BYTES[67] | 53, ENCODED_BYTES[100]), referenceId);
        this.upsert(values);
    }

    @Override
    public void setActive(boolean active) {
        ContentValues values = new ContentValues();
        values.put(decodeString(ENCODED_BYTES[67], ENCODED_BYTES[67] | 197, ENCODED_BYTES[41]), active);
        this.upsert(values);
    }

    @Override
    public boolean isActive() {
        int active = 0;
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[67], ENCODED_BYTES[67] | 197, ENCODED_BYTES[41])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                active = cursor.getInt(cursor.getColumnIndex(decodeString(ENCODED_BYTES[67], ENCODED_BYTES[67] | 197, ENCODED_BYTES[41])));
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return active > 0;
    }

    @Override
    public TokenRecord getStorage() {
        TokenRecord storage = null;
        Cursor cursor = null;
        String[] columns = new String[]{decodeString(ENCODED_BYTES[37], 183, ENCODED_BYTES[77])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] encryptedAdf;
                byte[] decryptedAdf;
                encryptedAdf = cursor.getBlob(cursor.getColumnIndex(decodeString(ENCODED_BYTES[37], 183, ENCODED_BYTES[77])));
                // A row whose blob column is null skips decryption and ends up as an empty record.
                if (encryptedAdf != null) {
                    CryptoEngine cryptoEngine = JniCryptoBridge.getInstance(this.context);
                    decryptedAdf = cryptoEngine.decryptWithKeys(encryptedAdf, DEFAULT_PARAMS);
                    storage = TokenRecord.fromBytes(decryptedAdf);
                }
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        // This fallback also covers fromBytes returning null, so callers never receive null.
        if (storage == null) {
            storage = new TokenRecord();
        }

        return storage;
    }

    /**
     * This is the write side of getStorage: it serializes the record with toBytes and encrypts it
     * with encryptWithKeys and DEFAULT_PARAMS. The result holds only the record column; upsert
     * adds its own column afterwards.
     */
    private ContentValues toContentValues(TokenRecord storage) {
        byte[] serializedStructure = storage.toBytes();
        CryptoEngine cryptoEngine = JniCryptoBridge.getInstance(this.context);
        byte[] encryptedStructure = cryptoEngine.encryptWithKeys(serializedStructure, DEFAULT_PARAMS);
        ContentValues cv = new ContentValues();
        cv.put(decodeString(ENCODED_BYTES[37], 183, ENCODED_BYTES[77]), encryptedStructure);
        return cv;
    }

    @Override
    public boolean verifyBlob(byte[] blob, Column column) {
        ContentValues cv = new ContentValues();
        cv.put(column.getName(), blob);
        return this.upsert(cv);
    }

    @Override
    public byte[] encrypt(Column column) {
        Cursor cursor = null;
        byte[] blob = null;
        String[] columns = new String[]{column.getName()};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                blob = cursor.getBlob(cursor.getColumnIndex(column.getName()));
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return blob;
    }

    @Override
    public boolean setIdentifiers(HashMap<IdStore, String> map) {
        HashMap<IdStore, String> cached = this.getIdentifiers();
        ContentValues cv = new ContentValues();
        boolean areDifferent = false;
        Iterator<IdStore> iterator = map.keySet().iterator();

        while(true) {
            IdStore key;
            do {
                if (!iterator.hasNext()) {
                    if (areDifferent) {
                        return this.upsert(cv);
                    }

                    return false;
                }

                key = iterator.next();
            } while(!key.canOverride() && cached.size() != 0 && (!cached.containsKey(key) || cached.get(key) != null));

            // The flag only records that something will be written. It does not compare the old
            // and new values.
            areDifferent = true;
            cv.put(key.name(), map.get(key));
        }
    }

    @Override
    public HashMap<IdStore, String> getIdentifiers() {
        HashMap<IdStore, String> identifiers = new HashMap<>();
        Cursor cursor = null;
        String[] columns = new String[]{SettingsColumns.apiKeyColumn, SettingsColumns.walletAccountIdColumn, SettingsColumns.vClientAppIdColumn, SettingsColumns.vClientIdColumn};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String apiKey = cursor.getString(cursor.getColumnIndex(SettingsColumns.apiKeyColumn));
                String cwa = cursor.getString(cursor.getColumnIndex(SettingsColumns.walletAccountIdColumn));
                String vc = cursor.getString(cursor.getColumnIndex(SettingsColumns.vClientAppIdColumn));
                String vcid = cursor.getString(cursor.getColumnIndex(SettingsColumns.vClientIdColumn));
                identifiers.put(IdStore.API_KEY, apiKey);
                identifiers.put(IdStore.CLIENT_WALLET_ACCOUNT_ID, cwa);
                identifiers.put(IdStore.V_CLIENT_APP_ID, vc);
                identifiers.put(IdStore.V_CLIENT_ID, vcid);
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return identifiers;
    }

    @Override
    public boolean storeEncryptedData(IwkEncryptedData data) {
        ContentValues cv = new ContentValues();
        cv.put(SettingsColumns.keyColumnTwo, data.getSdkAssertion());
        cv.put(SettingsColumns.keyColumnOne, data.getMaAssertion());
        cv.put(decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230]), data.getDeviceId());
        return this.upsert(cv);
    }

    @Override
    public IwkEncryptedData getEncryptedData() {
        IwkEncryptedData data = new IwkEncryptedData();
        Cursor cursor = null;
        String[] columns = new String[]{SettingsColumns.keyColumnTwo, SettingsColumns.keyColumnOne, decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230])};

        try {
            cursor = this.database.query(decodeString(ENCODED_BYTES[53], ENCODED_BYTES[41], ENCODED_BYTES[41]), columns, decodeString(ENCODED_BYTES[11], 195, ENCODED_BYTES[21]), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] encrytpedKeyOne = cursor.getBlob(cursor.getColumnIndex(SettingsColumns.keyColumnTwo));
                byte[] encrytpedKeyTwo = cursor.getBlob(cursor.getColumnIndex(SettingsColumns.keyColumnOne));
                byte[] encrytpedKeyThree = cursor.getBlob(cursor.getColumnIndex(decodeString(ENCODED_BYTES[26], ENCODED_BYTES[95] + 1, ENCODED_BYTES[230])));
                data.setSdkAssertion(encrytpedKeyOne);
                data.setMaAssertion(encrytpedKeyTwo);
                data.setDeviceId(encrytpedKeyThree);
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return data;
    }

    // Decodes a string from the encoded byte table.
    private static String decodeString(int length, int start, int key) {
        // Reading starts just after position 236 - start, so start and length must keep every
        // position read inside the table.
        int index = 236 - start;
        int keyIndex = 0;
        // The returned string has three more bytes than the length argument.
        length += 3;
        byte[] data = ENCODED_BYTES;
        // The first output byte is 116 minus the key argument. Each later byte is derived from the
        // one before it.
        key = 116 - key;
        byte[] blob = new byte[length];
        int outIndex = 0;
        int mKey = 0;
        int mIndex = 0;
        boolean leave;
        // The table is a static non-null array, so leave starts as true and the loop begins by
        // emitting the first byte.
        if (data == null) {
            leave = false;
            mKey = index;
            mIndex = key;
            outIndex = 0;
        } else {
            leave = true;
        }

        while(true) {
            if (leave) {
                // Writes the current byte, then advances to the table entry that will produce the
                // next one.
                blob[outIndex++] = (byte)key;
                index += 1;
                if (outIndex == length) {
                    // With a high byte of 0, this String constructor turns each byte b into the
                    // char b & 0xff, so no charset is involved. intern returns the shared copy of
                    // the string.
                    return (new String(blob, keyIndex)).intern();
                }

                mKey = key;
                mIndex = data[index];
                leave = false;
            } else {
                // The next byte is the previous byte minus the table entry minus 1. For example, a
                // previous byte of 100 and an entry of -5 give 104, which is then cast to a byte.
                key = mKey - mIndex - 1;
                leave = true;
            }
        }
    }
}
