/*
 * Keeps a per-token log of transaction entries (timestamp, unpredictable number, ATC, type, extra,
 * cryptogram) in a table reached through DatabaseHelper. saveTvl inserts a row and then trims,
 * under a lock on TvlDao.class that getTvlEntries also holds. getTvlEntries first reads a value
 * from a second table by decrypting a stored blob into TokenLimits, then selects entries matching
 * both token id and that value. deleteTvl walks every token listed by TokenStore and trims those
 * above a cap, cutting at a timestamp found through a sorted query. Table names, column names and
 * clauses are rebuilt at run time by decodeString.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.bridge.CryptoBridge;
import com.pelvinex.cbp.sdk.crypto.CryptoKeys;
import com.pelvinex.cbp.sdk.dao.model.TokenLimits;
import com.pelvinex.cbp.sdk.util.CommonUtils;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

import java.util.ArrayList;
import java.util.List;

public class TvlDao implements TvlRepository {

    private static final String TAG = TvlDao.class.getSimpleName();
    private static final String tvlTable = "tbl_tvl";

    private final DatabaseHelper dbHelper;
    /**
     * A SettingsStore, read only for its PIN try counter, which trimEntries uses as the cap.
     */
    private TokenRecord tokenRecords;
    /**
     * Kept so deleteTvl can build a TokenStore and findTokenValue can reach CryptoBridge.
     */
    private final Context appContext;

    public TvlDao(Context appContext) {
        this.dbHelper = new DatabaseHelper(appContext);
        this.tokenRecords = new SettingsStore(appContext);
        this.appContext = appContext;
    }

    @Override
    public List<TvlEntry> getTvlEntries(TokenKey tokenKey) {
        String api;
        List<TvlEntry> entries = new ArrayList<TvlEntry>();
        // The lock is the class object, so every instance shares it, and reads are serialized with
        // saveTvl's insert-and-trim.
        synchronized (TvlDao.class) {
            // With no stored value for the token, an empty list is returned rather than null.
            if ((api = findTokenValue(tokenKey)) == null) {
                return entries;
            }

            Cursor cursor = null;
            try {
                String whereClause = decodeString(STRING_DATA[22], decodeSeed | 0x16, STRING_DATA[92]);
                // Two bound arguments, token id then the looked-up value, in the order the clause
                // expects.
                String[] whereArgs = new String[]{
                        Long.toString(tokenKey.getTokenId()),
                        api
                };
                cursor = this.dbHelper.query(decodeString(STRING_DATA[22], 180, STRING_DATA[18]), null, whereClause, whereArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // These column names match the ones saveTvl writes; the extra column is
                        // not read, so returned entries carry no extra value.
                        long localTvl = cursor.getLong(cursor.getColumnIndex(decodeString(STRING_DATA[22], STRING_DATA[194], STRING_DATA[7])));
                        String localNumber = cursor.getString(cursor.getColumnIndex(decodeString(STRING_DATA[13], STRING_DATA[13] | 0xc9, STRING_DATA[4])));
                        int localAtc = cursor.getInt(cursor.getColumnIndex(decodeString(STRING_DATA[128], STRING_DATA[128] | 0x62, STRING_DATA[13])));
                        String localType = cursor.getString(cursor.getColumnIndex(decodeString(STRING_DATA[22], STRING_DATA[5], STRING_DATA[10])));
                        String localCrypt = cursor.getString(cursor.getColumnIndex(decodeString(decodeSeed >>> 2, STRING_DATA[13], STRING_DATA[16])));

                        TvlEntry entry = new TvlEntry();
                        entry.setTimeStamp(localTvl);
                        entry.setUnpredictableNumber(localNumber);
                        entry.setAtc(localAtc);
                        entry.setTransactionType(localType);
                        entry.setCryptogram(localCrypt);
                        entries.add(entry);
                        cursor.moveToNext();
                    }
                }
            } finally {
                CommonUtils.closeCursor(cursor);
            }
            return entries;
        }
    }

    @Override
    public void saveTvl(TokenKey tokenKey, TvlRecord record) {
        // The values are built outside the lock; only the insert and trim are synchronized.
        ContentValues contentValues = new ContentValues();
        // The stored id comes from the record's own TokenKey, while the trim below counts rows for
        // the tokenKey argument.
        contentValues.put(decodeString(STRING_DATA[22], 128, STRING_DATA[7]), Long.valueOf(record.getTokenKey().getTokenId()));
        contentValues.put(decodeString(STRING_DATA[22], STRING_DATA[194], STRING_DATA[7]), Long.valueOf(record.getTimeStamp()));
        contentValues.put(decodeString(STRING_DATA[13], STRING_DATA[13] | 0xc9, STRING_DATA[4]), record.getUnpredictableNumber());
        contentValues.put(decodeString(STRING_DATA[128], STRING_DATA[128] | 0x62, STRING_DATA[13]), Integer.valueOf(record.getAtc()));
        contentValues.put(decodeString(STRING_DATA[22], STRING_DATA[5], STRING_DATA[10]), record.getTransactionType());
        contentValues.put(decodeString(STRING_DATA[128], STRING_DATA[128] | 0x48, STRING_DATA[13]), record.getExtra());
        contentValues.put(decodeString(decodeSeed >>> 2, STRING_DATA[13], STRING_DATA[16]), record.getCryptogram());
        synchronized (TvlDao.class) {
            this.dbHelper.insert(decodeString(STRING_DATA[22], 180, STRING_DATA[18]), contentValues);
            // Trimming after the insert lets the new row count toward the cap.
            this.trimEntries(tokenKey);
        }
    }

    private void trimEntries(TokenKey tokenKey) {
        // The cap comes from the shared settings store with no token argument, so one value
        // applies to every token.
        int limit = this.tokenRecords.getPinTryCounter();
        int initialCount = this.countEntries(tokenKey);
        // Unlike trimEntriesTo, this clause holds only the token id concatenated onto a fixed
        // prefix, with no timestamp cutoff. With a cap of 3, a count of 4 runs the delete and a
        // count of 3 does not.
        String whereClause = decodeString(STRING_DATA[92], STRING_DATA[66], -STRING_DATA[56]) + tokenKey.getTokenId();
        if (initialCount > limit) {
            this.dbHelper.delete(decodeString(STRING_DATA[22], 180, STRING_DATA[18]), whereClause, null);
        }
    }

    @Override
    public void deleteTvl(int maxItemCount) {
        // A new TokenStore is built on each call; a null list means nothing is trimmed.
        List<TokenData> listTokenData = new TokenStore(this.appContext).listTokenData();
        if (listTokenData != null) {
            for (TokenData td : listTokenData) {
                // Only tokens holding more entries than maxItemCount are trimmed, and
                // trimEntriesTo counts again itself.
                if (maxItemCount < this.countEntries(td.getTokenKey())) {
                    this.trimEntriesTo(td.getTokenKey(), maxItemCount);
                }
            }
        }
    }

    /**
     * Counts rows by running a one-column query filtered on token id and taking the cursor's size;
     * a null cursor counts as 0.
     */
    private int countEntries(TokenKey tokenKey) {
        int recordCount = 0;
        Cursor cursor = null;
        try {
            String[] columns = new String[]{
                    decodeString(STRING_DATA[92], 38, STRING_DATA[13])
            };
            String whereClause = decodeString(STRING_DATA[22], 142, STRING_DATA[49]);
            String[] whereArgs = new String[]{
                    Long.toString(tokenKey.getTokenId())
            };
            cursor = this.dbHelper.query(decodeString(STRING_DATA[22], 180, STRING_DATA[18]), columns, whereClause, whereArgs, null);
            if (cursor != null){
                recordCount = cursor.getCount();
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return recordCount;
    }

    private void trimEntriesTo(TokenKey tokenKey, int maxItemCount) {
        long oldestTimestamp;
        Cursor cursor = null;
        try {
            String[] trimColumns = new String[]{
                    decodeString(STRING_DATA[92], 38, STRING_DATA[13])
            };
            String whereClause = decodeString(STRING_DATA[22], 142, STRING_DATA[49]);
            String[] whereArgs = new String[]{
                    Long.toString(tokenKey.getTokenId())
            };
            String sortClause = decodeString(STRING_DATA[92], decodeSeed | 0x30, STRING_DATA[18]);
            // Same filter as countEntries, plus a sort clause, so the row order fixes which
            // timestamp becomes the cutoff.
            cursor = this.dbHelper.query(decodeString(STRING_DATA[22], 180, STRING_DATA[18]), trimColumns, whereClause, whereArgs, sortClause);
            if (cursor != null && cursor.getCount() > 0) {
                int initialCount = this.countEntries(tokenKey);
                if (maxItemCount < initialCount) {
                    // Moves to the row at count - max - 1; with 10 rows and a cap of 4 that is
                    // position 5, the sixth row in sort order.
                    cursor.moveToPosition(initialCount - maxItemCount - 1);
                    oldestTimestamp = cursor.getLong(cursor.getColumnIndex(decodeString(STRING_DATA[92], 38, STRING_DATA[13])));
                    // The cutoff and token id are concatenated into the clause text, which is why
                    // delete is given null selection args.
                    String deleteClause = decodeString(STRING_DATA[92], 136, STRING_DATA[18]) + oldestTimestamp
                                    + decodeString(STRING_DATA[71] - 1, 176, -STRING_DATA[58]) + decodeString(STRING_DATA[22], 128, STRING_DATA[7])
                                    + decodeString(STRING_DATA[71] - 1, decodeSeed | 0x36, STRING_DATA[13]) + tokenKey.getTokenId();
                    this.dbHelper.delete(decodeString(STRING_DATA[22], 180, STRING_DATA[18]), deleteClause, null);
                }
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
    }

    /**
     * Reads the first row for the token from a second table, decrypts its blob with
     * CryptoKeys.DEFAULT_KEY, parses it with TokenLimits.fromBytes and returns getApi. It returns
     * null when there is no row or no limits.
     */
    private String findTokenValue(TokenKey tokenKey) {
        TokenLimits limits = null;
        String api;
        Cursor cursor = null;
        try {
            String whereClause = decodeString(STRING_DATA[92], STRING_DATA[41] - 1, STRING_DATA[18]);
            String[] whereArgs = new String[]{
                    Long.toString(tokenKey.getTokenId())
            };
            String[] columns = new String[]{
                    decodeString(STRING_DATA[92], 38, STRING_DATA[13]),
                    decodeString(STRING_DATA[19], 186, STRING_DATA[10])
            };
            cursor = this.dbHelper.query(decodeString(STRING_DATA[22], 154, STRING_DATA[128]), columns, whereClause, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] payload = cursor.getBlob(cursor.getColumnIndex(decodeString(STRING_DATA[19], 186, STRING_DATA[10])));
                limits = TokenLimits.fromBytes(CryptoBridge.getInstance(appContext).decrypt(payload, CryptoKeys.DEFAULT_KEY), tokenKey);
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        if (limits != null) {
            api = limits.getApi();
        } else {
            api = null;
        }
        return api;
    }

    // Rebuilds an obfuscated string; each next character is derived from the previous one and the next table byte.
    private static String decodeString(int seed, int position, int length) {
        // Output is length + 3 bytes, the first character is 117 - seed, and reads start at
        // position + 4. With length 1 there are 4 bytes, built from table bytes at position + 4
        // through position + 6.
        length += 3;
        int index = 0;
        position += 4;
        int value = 117 - seed;
        byte[] buffer = new byte[length];
        length--;

        while (true) {
            buffer[index] = (byte) value;
            if (index++ == length) {
                return new String(buffer, 0).intern();
            }
            // Each step adds the next table byte and subtracts 2, wrapping through the byte cast.
            value = value + STRING_DATA[position] - 2;
            position++;
        }
    }

    /**
     * Supplies both the per-step bytes and many of the decodeString arguments read at the call
     * sites.
     */
    private static final byte[] STRING_DATA = {
        73, 104, -79, -87, 17, 9, -7, 6, -3, -6, 13, -15, 14, 0, -15, 15, 7, -16, 4, 19,
        -9, 8, 1, -13, 23, 7, -7, -9, -9, 6, -6, 16, 3, -17, 14, 5, 12, -3, -66, 31, -27, 33, 12, -3, 12, -3, -66,
        31, -27, 10, 45, -12, 9, -5, 0, 19, -50, 79, -2, 7, -68, 57, 12, -3, -57, -7, 40, 14, -1, 0, -43, 86, -16,
        12, -11, 23, 4, -8, -65, -7, 35, 15, -8, -34, 86, -3, -2, -4, 11, -13, 14, -4, 22, -87, 31, -27, 17, -5, -3,
        -2, -4, 11, -13, 14, -4, 22, -87, 31, -27, 33, -29, 35, 15, -8, -34, 67, 17, -5, -71, 31, -27, 33, 21, -15,
        12, -3, -66, 35, 20, -14, 31, -27, -3, -2, -4, 11, -13, 14, -4, 22, 12, -3, -66, 30, 3, -27, -3, -2, -4, 11,
        -13, 14, -4, 22, -87, 31, -27, 33, -16, 12, -11, 8, 11, -4, -5, 15, -9, 4, 1, -3, 23, -3, -2, -4, 11, -13,
        12, 7, -6, 11, 35, 15, -8, -34, -16, 12, -11, 23, 4, -8, 15, 8, -5, -9, 24, -24, 22, 4, -17, 13, -10, 19,
        -7, 7, -7, -5, 4, 4, -11, 1, 7, -4, 19, -17, 3, 12, -5, -4, 17, 9, -6, -9, 5, 15
    };

    /**
     * Read as an argument source by several decodeString calls; nothing in this class assigns it.
     */
    private static int decodeSeed = 72;
}
