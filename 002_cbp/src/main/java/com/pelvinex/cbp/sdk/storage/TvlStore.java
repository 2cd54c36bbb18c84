/*
 * Keeps a per-token log of transaction records in a SQLite table and limits its size. saveTvl
 * inserts a record and then trims the log against the PIN try counter read from SettingsStore.
 * deleteTvl trims every token listed by SqlTokenRepository down to a given maximum. getTvlEntries
 * first decrypts the token's stored details from a second table to get an api string, then returns
 * the rows matching the token id and that string. All table, column and clause names come from
 * decode over the byte table.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.crypto.JniCryptoBridge;
import com.pelvinex.cbp.sdk.crypto.CryptoParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.model2.TokenState;
import com.pelvinex.cbp.sdk.storage.util.CommonUtils;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;

import java.util.ArrayList;
import java.util.List;

public class TvlStore implements TvlRepository {
    private static final String TABLE_NAME = "tbl_tvl";
    private final Database dbHelper;
    /**
     * Used only by trimOldEntries, to read the PIN try counter that serves as the cap after each
     * insert.
     */
    private TokenRecord tokenState;
    private final Context context;
    private static final String TAG;

    private static final byte[] encodedBytes = {20, -34, -64, -108, -17, -9, 7, -6, 3, 6, -13, 15, -14, 0, 15, -15, -7, 16, -4, -19, 9, -8, -1, 13, -23, -7, 7, 9, 9, -6, 6, -16, -3, 17, -14, -5, -12, 3, 66, -31, 27, -33, -12, 3, -12, 3, 66, -31, 27, -10, -45, 12, -9, 5, 0, -19, 50, -79, 2, -7, 68, -57, -12, 3, 57, 7, -40, -14, 1, 0, 43, -86, 16, -12, 11, -23, -4, 8, 65, 7, -35, -15, 8, 34, -86, 3, 2, 4, -11, 13, -14, 4, -22, 87, -31, 27, -17, 5, 3, 2, 4, -11, 13, -14, 4, -22, 87, -31, 27, -33, 29, -35, -15, 8, 34, -67, -17, 5, 71, -31, 27, -33, -21, 15, -12, 3, 66, -35, -20, 14, -31, 27, 3, 2, 4, -11, 13, -14, 4, -22, -12, 3, 66, -30, -3, 27, 3, 2, 4, -11, 13, -14, 4, -22, 87, -31, 27, -33, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, -35, -15, 8, 34, 16, -12, 11, -23, -4, 8, -15, -8, 5, 9, -24, 24, -22, -4, 17, -13, 10, -19, 7, -7, 7, 5, -4, -4, 11, -1, -7, 4, -19, 17, -3, -12, 5, 4, -17, -9, 6, 9, -5, -15};
    private static int seed = 87;

    static {
        TAG = TvlStore.class.getSimpleName();
    }

    /**
     * Each instance creates its own Database and SettingsStore. The context is kept for
     * SqlTokenRepository in deleteTvl and for JniCryptoBridge in loadCvmMode.
     */
    public TvlStore(Context context) {
        this.dbHelper = new Database(context);
        this.tokenState = new SettingsStore(context);
        this.context = context;
    }

    @Override
    public List<TvlEntry> getTvlEntries(TokenKey tokenKey) {
        // Returned empty, never null, when the token has no stored details or no matching rows.
        List<TvlEntry> tvlEntries = new ArrayList<TvlEntry>();
        // The lock is the class object, so it is shared by every instance in the process. The
        // insert-and-trim step in saveTvl takes the same lock, so a reader here never runs between
        // those two steps. deleteTvl runs without it.
        synchronized (TvlStore.class) {
            String api = this.loadCvmMode(tokenKey);
            if (api == null) {
                return tvlEntries;
            }
            // Two placeholders, bound below in order: token id, then the api string.
            String where = decode(93, -encodedBytes[92], seed - 3);
            String[] whereArgs = {Long.toString(tokenKey.getTokenId()), api};
            Cursor cursor = null;
            try {
                cursor = this.dbHelper.query(decode(179, encodedBytes[87], encodedBytes[87] | 0x50), null, where, whereArgs, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // These column names must match the decode calls used in saveTvl. The
                            // extra value that saveTvl writes is not read back here.
                            long timeStamp = cursor.getLong(cursor.getColumnIndex(decode(-encodedBytes[24], encodedBytes[9], seed - 3)));
                            String unpredictableNumber = cursor.getString(cursor.getColumnIndex(decode(200, encodedBytes[33], encodedBytes[33] | 0x44)));
                            int atc = cursor.getInt(cursor.getColumnIndex(decode(117, encodedBytes[13], encodedBytes[78])));
                            String transactionType = cursor.getString(cursor.getColumnIndex(decode(encodedBytes[77], encodedBytes[23], seed - 3)));
                            String cryptogram = cursor.getString(cursor.getColumnIndex(decode(encodedBytes[22], encodedBytes[6], -encodedBytes[115])));
                            TvlEntry tvlEntry = new TvlEntry();
                            tvlEntry.setTimeStamp(timeStamp);
                            tvlEntry.setUnpredictableNumber(unpredictableNumber);
                            tvlEntry.setAtc(atc);
                            tvlEntry.setTransactionType(transactionType);
                            tvlEntry.setCryptogram(cryptogram);
                            tvlEntries.add(tvlEntry);
                            cursor.moveToNext();
                        }
                    }
                }
            } finally {
                CommonUtils.closeCursor(cursor);
            }
            return tvlEntries;
        }
    }

    @Override
    public void saveTvl(TokenKey tokenKey, TvlRecord tvlEntry) {
        ContentValues contentValues = new ContentValues();
        // The token column is filled from the record's own TokenKey, but the trim after the insert
        // uses the tokenKey argument.
        contentValues.put(decode(seed | 0x28, encodedBytes[9], seed - 3), tvlEntry.getTokenKey().getTokenId());
        contentValues.put(decode(-encodedBytes[24], encodedBytes[9], seed - 3), tvlEntry.getTimeStamp());
        contentValues.put(decode(200, encodedBytes[33], encodedBytes[33] | 0x44), tvlEntry.getUnpredictableNumber());
        contentValues.put(decode(117, encodedBytes[13], encodedBytes[78]), tvlEntry.getAtc());
        contentValues.put(decode(encodedBytes[77], encodedBytes[23], seed - 3), tvlEntry.getTransactionType());
        contentValues.put(decode(seed + 4, encodedBytes[13], encodedBytes[78]), tvlEntry.getExtra());
        contentValues.put(decode(encodedBytes[22], encodedBytes[6], -encodedBytes[115]), tvlEntry.getCryptogram());
        // Building the ContentValues needs no lock; only the database insert and trim run under
        // the class lock.
        synchronized (TvlStore.class) {
            this.dbHelper.insert(decode(179, encodedBytes[87], encodedBytes[87] | 0x50), contentValues);
            this.trimOldEntries(tokenKey);
        }
    }

    private void trimOldEntries(TokenKey tokenKey) {
        // The cap comes from the PIN try counter stored in SettingsStore. With a cap of 3, a
        // fourth entry triggers the delete below, while 3 entries trigger nothing.
        int attempts = this.tokenState.getPinTryCounter();
        int entryCount = this.countEntries(tokenKey);
        // The token id is concatenated into the clause as a number, not bound as an argument.
        String where = decode(39, encodedBytes[56], encodedBytes[56] | 0xd) + tokenKey.getTokenId();
        if (entryCount > attempts) {
            // All rows selected by this clause are removed in one call. No boundary row is
            // computed here, unlike in trimEntries.
            this.dbHelper.delete(decode(179, encodedBytes[87], encodedBytes[87] | 0x50), where, null);
        }
    }

    @Override
    public void deleteTvl(int max_records_per_token) {
        // A null token list means nothing is trimmed. Otherwise each token with more entries than
        // the maximum is trimmed, for example 12 entries against a maximum of 10.
        List<TokenData> allTokenData = new SqlTokenRepository(this.context).getAllTokenData();
        if (allTokenData != null) {
            for (TokenData token_data : allTokenData) {
                if (max_records_per_token < this.countEntries(token_data.getTokenKey())) {
                    this.trimEntries(token_data.getTokenKey(), max_records_per_token);
                }
            }
        }

    }

    /**
     * Counts the rows for one token by selecting a single column and taking the cursor's row
     * count. Returns 0 when the query gives no cursor.
     */
    private int countEntries(TokenKey tokenKey) {
        String[] projection = {decode(37, encodedBytes[13], encodedBytes[13] | 0x3f)};
        String select = decode(141, encodedBytes[200], seed - 3);
        String[] selectArgs = {Long.toString(tokenKey.getTokenId())};
        Cursor cursor = null;
        int recordCount = 0;
        try {
            cursor = this.dbHelper.query(decode(179, encodedBytes[87], encodedBytes[87] | 0x50), projection, select, selectArgs, null);
            if (cursor != null) {
                recordCount = cursor.getCount();
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return recordCount;
    }

    /**
     * Loads the token's rows in the order given by the last decode argument. It then locates a
     * boundary row so the delete keeps max_records_per_token rows.
     */
    private void trimEntries(TokenKey tokenKey, int max_records_per_token) {
        String[] projection = {decode(37, encodedBytes[13], encodedBytes[13] | 0x3f)};
        String selection = decode(141, encodedBytes[200], seed - 3);
        String[] args = {Long.toString(tokenKey.getTokenId())};
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.query(decode(179, encodedBytes[87], encodedBytes[87] | 0x50), projection, selection, args, decode(seed | 0x20, encodedBytes[87], encodedBytes[87] | 0x3b));
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Recounted with a separate query over the same selection, so this normally
                    // equals cursor.getCount().
                    int entryCount = this.countEntries(tokenKey);
                    if (max_records_per_token < entryCount) {
                        // Because entryCount is larger than the maximum, position is at least 0
                        // and below entryCount. With 12 entries and a maximum of 10, position is
                        // 1, the second row in the cursor's order.
                        int position = entryCount - max_records_per_token - 1;
                        cursor.moveToPosition(position);
                        long boundaryId = cursor.getLong(cursor.getColumnIndex(decode(37, encodedBytes[13], encodedBytes[13] | 0x3f)));
                        // Builds the delete clause from the boundary row's id and the token id.
                        // Which side of the boundary is removed depends on the comparison and
                        // order that the decode strings encode.
                        this.dbHelper.delete(decode(179, encodedBytes[87], encodedBytes[87] | 0x50), decode(135, encodedBytes[87], encodedBytes[87] | 0x3b) + boundaryId + decode(175, encodedBytes[58], encodedBytes[13]) + decode(seed | 0x28, encodedBytes[9], seed - 3) + decode(125, encodedBytes[13], encodedBytes[13]) + tokenKey.getTokenId(), null);
                    }
                }
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
    }

    /**
     * Looks up the token's row in the second table and reads one encrypted blob. It decrypts the
     * blob through JniCryptoBridge with CryptoParams.DEFAULT, parses the result as TokenState for
     * this key and returns its api string.
     */
    private String loadCvmMode(TokenKey tokenKey) {
        TokenState tokenDetails = null;
        Cursor cursor = null;
        String selection = decode(-encodedBytes[39], encodedBytes[87], encodedBytes[87] | 0x3b);
        String[] args = {Long.toString(tokenKey.getTokenId())};
        String[] projection = {decode(37, encodedBytes[13], encodedBytes[13] | 0x3f), decode(185, encodedBytes[23], encodedBytes[38])};
        try {
            cursor = this.dbHelper.query(decode(153, encodedBytes[0], encodedBytes[0] | 0x40), projection, selection, args, null);
            if (cursor != null) {
                // moveToFirst is false on an empty result, so tokenDetails stays null and the
                // method returns null.
                if (cursor.moveToFirst()) {
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex(decode(185, encodedBytes[23], encodedBytes[38])));
                    byte[] decryptWithKeys = JniCryptoBridge.getInstance(this.context).decryptWithKeys(blob, CryptoParams.DEFAULT);
                    tokenDetails = TokenState.fromBytes(decryptWithKeys, tokenKey);
                }
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        String string = null;
        if (tokenDetails != null) {
            string = tokenDetails.getApi();
        }
        return string;
    }

    // Rebuilds an obfuscated string: each next char is the previous one minus a table byte minus 2.
    private static String decode(int offset, int length, int start) {
        byte[] source = encodedBytes;
        // With the increment at the start of each pass, reading starts at offset + 5 and takes
        // length + 2 bytes. The result has length + 3 characters, so length 1 gives 4 characters
        // from bytes offset+5 through offset+7.
        offset += 4;
        int value = start + 32;
        byte[] result = new byte[length + 3];
        int last = result.length - 1;
        for (int index = 0; ; index++) {
            offset++;
            result[index] = (byte) value;
            if (index == last) {
                // Interned, so repeated decodes of the same table name or column name return one
                // shared String instance.
                return new String(result, 0).intern();
            }
            value = value - source[offset] - 2;
        }
    }
}
