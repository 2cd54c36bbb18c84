/*
 * Keeps the settings in one row of a table reached through the shared DatabaseHelper. Every write
 * builds ContentValues for saveValues, which adds the value 1 under a decoded column, updates the
 * rows matching rowSelection and inserts when none changed, under a lock on DatabaseHelper.class.
 * Getters query that row and fall back to a default such as -1, null or a new object when no row
 * exists. Table and column names come from decodeString at run time; the secure value and session
 * data are encrypted with NativeCryptoProvider on write and transformed back on read.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.crypto.NativeCryptoProvider;
import com.pelvinex.cbp.sdk.crypto.CryptoAlgorithm;
import com.pelvinex.cbp.sdk.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.data.storage.ByteArrayUtil;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;
import com.pelvinex.cbp.sdk.storage.database.util.StorageUtils;
import com.pelvinex.cbp.sdk.token.model.SessionData;
import com.pelvinex.cbp.sdk.token.model.StorageKey;

import java.util.HashMap;

public class SqliteSettingsStorage implements SettingsStorage {
    private static final String TAG = SqliteSettingsStorage.class.getSimpleName();
    private static final String TABLE_NAME = "tbl_settings";
    private static final String ID_COLUMN = "_id";

    /**
     * Process-wide helper from DatabaseHelper.getInstance; every query, update and insert in this
     * class goes through it.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Passed to each NativeCryptoProvider call and to the TvlStoreImpl built in setLifecycleState.
     */
    private final Context context;
    /**
     * Delta table that decodeString walks; several calls also read single entries as seeds, so
     * editing any byte changes the names they produce.
     */
    private static final byte[] encodedStrings = {7, -111, 123, -86, 30, 23, 10, 6, 39, -9, 19, 25, 26, 15, 13, 6, 30, 8, 22, 14, 15, 25, 5, 37, 18, -2, 36, 18, 15, -3, 34, 6, 30, 8, 23, 6, 18, 34, 4, 11, 19, 11, 27, 12, 36, 8, 20, 51, 8, 23, 20, 8, 28, 22, -28, 46, 27, 18, -1, 27, 4, 37, 3, 32, 17, 6, 22, 10, 29, 27, 12, -51, 46, -12, 34, 5, 40, -8, 38, 19, 7, 27, 12, 3, 24, 10, 15, 34, -4, 21, 15, 34, 3, 19, 12, 6, 30, 30, 7, 15, 3, 30, 30, -13, 19, 17, 19, 31, 17, 29, -9, 36, 2, 27, 18, 16, 26, 25, 4, 26, 14, 16, 16, 9, 26, 23};

    /**
     * Seed base that calls offset by 3 or 5; it is never reassigned in this class.
     */
    private static int decodeOffset = 30;

    /**
     * Rebuilds a name of 24 - lengthSeed bytes: the first is charCode + 67, and each later one is
     * the previous byte plus the next encodedStrings entry, starting at index 116 - positionSeed,
     * minus 17.
     */
    private static String decodeString(int positionSeed, int lengthSeed, int charCode) {
        charCode += 67;
        byte[] dataArray = encodedStrings;
        int arrayPos = 116 - positionSeed;
        int i = 0;
        byte[] data = new byte[24 - lengthSeed];
        int dataLength = data.length;
        int previous = 0;
        int delta = 0;
        int emit;
        if (dataArray == null) {
            previous = arrayPos;
            delta = charCode;
            emit = 0;
        } else {
            emit = 1;
        }

        while (true) {
            if (emit != 0) {
                data[i] = (byte) charCode;
                // The pre-increment makes i the count already written, so the loop stops as soon
                // as data.length bytes are filled.
                if (++i == dataLength) {
                    // Hibyte 0 keeps each byte's low eight bits as a char; intern lets repeated
                    // calls for the same name share one String.
                    return new String(data, 0).intern();
                }
                previous = charCode;
                delta = dataArray[arrayPos];
                emit = 0;
                continue;
            }
            arrayPos++;
            charCode = previous + delta - 17;
            emit = 1;
        }
    }

    /**
     * rowSelection is already set when this body runs, since instance field initialisers execute
     * before constructor code.
     */
    public SqliteSettingsStorage(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    @Override
    public boolean saveTokenKey(TokenKey tokenKey) {
        // A null key returns false without touching the database; only the numeric token id is
        // stored.
        if (tokenKey != null) {
            long value = tokenKey.getTokenId();
            ContentValues values = new ContentValues();
            String columnName = decodeString(decodeOffset+3, encodedStrings[14], 48);
            values.put(columnName, value);
            return saveValues(values);
        }
        return false;
    }

    @Override
    public TokenKey getTokenKey() {
        // Returned unchanged, with id -1, when no row exists.
        TokenKey result = new TokenKey(-1L);
        Cursor results = null;
        String columnName = decodeString(decodeOffset+3, encodedStrings[14], 48);
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            // Every query, update and insert in this class uses this same decoded table name with
            // rowSelection as the WHERE clause.
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    long tokenId = results.getLong(columnIndex);
                    result.setTokenId(tokenId);
                }
            }
        } finally {
            // closeQuietly runs in finally, so the cursor is closed even when a read throws.
            StorageUtils.closeQuietly(results);
        }
        return result;
    }

    @Override
    public long getLastUpdateTime() {
        // Stays -1 when no row exists.
        long result = -1;
        String lastUpdateTimestampColumnName = decodeString(98, encodedStrings[22], encodedStrings[63]);
        String[] columns = {lastUpdateTimestampColumnName};
        String selection = rowSelection;
        Cursor results = null;
        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(lastUpdateTimestampColumnName);
                    result = results.getLong(columnIndex);
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        return result;
    }

    @Override
    public void setLastUpdateTime(long timestamp) {
        ContentValues values = new ContentValues();
        String lastUpdateTimestampColumnName = decodeString(98, encodedStrings[22], encodedStrings[63]);
        values.put(lastUpdateTimestampColumnName, timestamp);
        saveValues(values);
    }

    @Override
    public String getSettingsValue() {
        String result = null;
        // getSettings never returns null, so a missing row yields the session id of a fresh
        // SessionData.
        SessionData settings = getSettings();
        result = settings.getSessionId();
        return result;
    }

    @Override
    public void setSettingsValue(String value) {
        // Read-modify-write: the other SessionData fields are kept and the whole object is
        // re-encrypted into its column.
        SessionData settings = getSettings();
        settings.setSessionId(value);
        ContentValues values = toContentValues(settings);
        saveValues(values);
    }

    @Override
    public void setEncryptedBytes(byte[] value) {
        ContentValues values = new ContentValues();
        String columnName = decodeString(80, encodedStrings[13], decodeOffset+3);
        values.put(columnName, value);
        saveValues(values);
    }

    @Override
    public void setSecureValue(String value) {
        // A null challenge makes encryptAndStore use the two-argument encryptData.
        encryptAndStore(value, null);
    }

    @Override
    public void encryptAndStore(String value, byte[] challenge) {
        CryptoProvider crypto = NativeCryptoProvider.getInstance();
        // Uses the platform default charset, as does new String(data) in getSecureValue, so the
        // round trip matches on one device; a null value throws NullPointerException.
        byte[] input = value.getBytes();
        byte[] output = null;
        if (challenge != null) {
            output = crypto.encryptData(context, input, challenge);
        } else {
            output = crypto.encryptData(context, input);
        }
        setEncryptedBytes(output);
    }

    @Override
    public String getSecureValue() {
        String result = null;
        Cursor results = null;
        String columnName = decodeString(80, encodedStrings[13], decodeOffset+3);
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    byte[] bytes = results.getBlob(columnIndex);
                    if (bytes != null) {
                        // Reverses the encryptData output written by encryptAndStore; a null blob,
                        // or no row, leaves the result null.
                        byte[] data = NativeCryptoProvider.getInstance().transformWithHandler(context, bytes, CryptoAlgorithm.DEFAULT);
                        result = new String(data);
                    }
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        return result;
    }

    @Override
    public boolean hasEncryptedData() {
        byte[] bytes = null;
        Cursor results = null;
        String columnName = decodeString(80, encodedStrings[13], decodeOffset+3);
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    bytes = results.getBlob(columnIndex);
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        return (bytes != null);
    }

    @Override
    public boolean saveCvmPriority(CVMPriority priority) {
        ContentValues values = new ContentValues();
        String columnName = decodeString(72, encodedStrings[123], encodedStrings[58]+1);
        // Stores getValue() as text, which getCvmPriority later hands to CVMPriority.valueOf; a
        // null priority throws NullPointerException here.
        values.put(columnName, priority.getValue());
        boolean result = saveValues(values);
        return result;
    }

    @Override
    public CVMPriority getCvmPriority() {
        // Defaults to OCS when no row or no stored priority exists. A stored value that matches no
        // constant name makes valueOf throw IllegalArgumentException.
        CVMPriority result = null;
        // OCS's own getValue() is the fallback, so a missing row or null column still passes
        // through valueOf.
        String value = CVMPriority.OCS.getValue();
        Cursor results = null;
        String columnName = decodeString(72, encodedStrings[123], encodedStrings[58]+1);
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    // A SQL NULL keeps the OCS fallback.
                    if (!results.isNull(columnIndex)) {
                        value = results.getString(columnIndex);
                    }
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        result = CVMPriority.valueOf(value);
        return result;
    }

    /**
     * Writes values into the settings row: it first updates rows matching rowSelection and, if the
     * update reports no rows, inserts one; true means the update or the insert returned a positive
     * value.
     */
    private boolean saveValues(ContentValues values) {
        boolean result = false;
        int idValue = 1;
        String columnName = decodeString(decodeOffset+5, encodedStrings[89], encodedStrings[52]);
        // Every write carries the value 1 under this decoded column, so an inserted row always
        // gets that same value.
        values.put(columnName, idValue);
        // The lock spans the update and the fallback insert, so two callers in this process that
        // both lock DatabaseHelper.class cannot both see zero updated rows and both insert.
        synchronized (DatabaseHelper.class) {
            long res = dbHelper.update(decodeString(58, encodedStrings[43], 49), values, rowSelection, null);
            if (res <= 0) {
                res = dbHelper.insert(decodeString(58, encodedStrings[43], 49), values);
            }
            // For example, an update that changed 1 row gives true at once; an update of 0 rows
            // followed by an insert reporting 0 or less gives false.
            result = (res > 0);
        }
        return result;
    }

    @Override
    public void setLifecycleState(int value) {
        ContentValues values = new ContentValues();
        String columnName = decodeString(encodedStrings[76]+1, encodedStrings[64], 42);
        values.put(columnName, value);
        saveValues(values);
        // Runs after the save whatever its result: a new TvlStoreImpl is given the new state
        // through trimAll.
        TvlStoreImpl tvlStore = new TvlStoreImpl(context);
        tvlStore.trimAll(value);
    }

    @Override
    public int getLifecycleState() {
        // Stays -1 when no row exists.
        int result = -1;
        Cursor results = null;
        String columnName = decodeString(encodedStrings[76]+1, encodedStrings[64], 42);
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    result = results.getInt(columnIndex);
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        return result;
    }

    @Override
    public String getSessionKey() {
        String result = null;
        Cursor results = null;
        String columnName = decodeString(encodedStrings[58]+1, encodedStrings[14], encodedStrings[30]);
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    result = results.getString(columnIndex);
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        return result;
    }

    @Override
    public void setSessionKey(String value) {
        String key = decodeString(encodedStrings[5], encodedStrings[58]+1, encodedStrings[115]);
        // A true preference under the decoded key skips the write silently, leaving any stored
        // session key unchanged.
        boolean preferenceFlag = UtilityFunctions.retrieveBooleanFromPreference(key);
        if (!preferenceFlag) {
            ContentValues values = new ContentValues();
            String columnName = decodeString(encodedStrings[58]+1, encodedStrings[14], encodedStrings[30]);
            values.put(columnName, value);
            saveValues(values);
        }
    }

    @Override
    public SessionData getSettings() {
        SessionData result = null;
        Cursor results = null;
        // Same column that toContentValues writes, holding encrypted SessionData bytes.
        String columnName = decodeString(112, encodedStrings[123], encodedStrings[107]);
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);

            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    byte[] value = results.getBlob(columnIndex);
                    if (value != null) {
                        byte[] data = NativeCryptoProvider.getInstance().transformWithHandler(context, value, CryptoAlgorithm.DEFAULT);
                        // The blob is transformed back before SessionData.fromBytes parses it.
                        result = SessionData.fromBytes(data);
                    }
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        //if empty, create a new object
        if (result == null) {
            result = new SessionData();
        }
        return result;
    }

    /**
     * Uses encryptData on the serialised bytes, matching the write path used by setSecureValue,
     * which getSettings reverses with transformWithHandler.
     */
    private ContentValues toContentValues(SessionData settings) {
        byte[] bytes = settings.toBytes();
        byte[] data = NativeCryptoProvider.getInstance().encryptData(context, bytes);
        ContentValues values = new ContentValues();
        String columnName = decodeString(112, encodedStrings[123], encodedStrings[107]);
        values.put(columnName, data);
        return values;
    }

    @Override
    public boolean saveBlob(byte[] data, StorageKey key) {
        ContentValues values = new ContentValues();
        // The key's name is used directly as the column, so it must match a column of the settings
        // table.
        String columnName = key.getName();
        values.put(columnName, data);
        boolean result = saveValues(values);
        return result;
    }

    @Override
    public byte[] getBlob(StorageKey key) {
        byte[] result = null;
        Cursor results = null;
        String columnName = key.getName();
        String[] columns = {columnName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    int columnIndex = results.getColumnIndex(columnName);
                    // Null when no row exists.
                    result = results.getBlob(columnIndex);
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        return result;
    }

    @Override
    public boolean saveIds(HashMap<IdStore, String> ids) {
        boolean result = false;
        // The stored ids decide which keys that cannot override may still be written.
        HashMap<IdStore, String> tmpIds = getIds();
        ContentValues values = new ContentValues();
        // For example, if API_KEY reports canOverride() false and the stored row holds a non-null
        // API_KEY, it is skipped; if the stored value is null, or no row exists, it is written.
        for (IdStore key : ids.keySet()) {
            boolean exists = tmpIds.containsKey(key);
            String existingValue = tmpIds.get(key);
            // ids that may not be overridden are only written when no record exists
            // or the stored record has no value for them
            if (!key.canOverride() && tmpIds.size() != 0 && (!exists || existingValue != null)) {
                continue;
            }
            result = true;
            String name = key.name();
            String value = ids.get(key);
            // Columns are named by the enum constant's name().
            values.put(name, value);
        }
        // result is set once any key passes, so an empty map, or one where every key is skipped,
        // returns false without a database write.
        if (result) {
            result = saveValues(values);
        }
        return result;
    }

    @Override
    public HashMap<IdStore, String> getIds() {
        // Empty when no row exists; otherwise it holds all four keys, with null values for columns
        // that are SQL NULL.
        HashMap<IdStore, String> result = new HashMap<IdStore, String>();
        Cursor results = null;
        String[] columns = {ByteArrayUtil.SettingsTable.SettingsColumns.apiKeyName, ByteArrayUtil.SettingsTable.SettingsColumns.clientWalletAccountIdName, ByteArrayUtil.SettingsTable.SettingsColumns.clientAppIdName, ByteArrayUtil.SettingsTable.SettingsColumns.clientIdName};
        String selection = rowSelection;

        try {
            results = dbHelper.query(decodeString(58, encodedStrings[43], 49), columns, selection, null, null);
            if (results != null) {
                if (results.moveToFirst()) {
                    String apiKey = results.getString(results.getColumnIndex(ByteArrayUtil.SettingsTable.SettingsColumns.apiKeyName));
                    String clientWalletAccountId = results.getString(results.getColumnIndex(ByteArrayUtil.SettingsTable.SettingsColumns.clientWalletAccountIdName));
                    String clientAppId = results.getString(results.getColumnIndex(ByteArrayUtil.SettingsTable.SettingsColumns.clientAppIdName));
                    String clientId = results.getString(results.getColumnIndex(ByteArrayUtil.SettingsTable.SettingsColumns.clientIdName));
                    result.put(IdStore.API_KEY, apiKey);
                    result.put(IdStore.CLIENT_WALLET_ACCOUNT_ID, clientWalletAccountId);
                    result.put(IdStore.V_CLIENT_APP_ID, clientAppId);
                    result.put(IdStore.V_CLIENT_ID, clientId);
                }
            }
        } finally {
            StorageUtils.closeQuietly(results);
        }
        return result;
    }

    /**
     * Instance field built once per object; each query, update and insert uses it as the WHERE
     * clause for the settings row.
     */
    private final String rowSelection = decodeString(encodedStrings[55]+1, encodedStrings[64], encodedStrings[52]);

}
