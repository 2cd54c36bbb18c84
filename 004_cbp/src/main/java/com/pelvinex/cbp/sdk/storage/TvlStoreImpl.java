/*
 * Keeps a per-token log of transaction entries in a database table and reads it back filtered by
 * the token's stored state. insert writes one row and then trims that token's rows, all under a
 * class-wide lock. findTvlEntries takes the same lock, so it cannot run between an insert and its
 * trim. A read first calls loadKeyValue, which passes the token's stored state blob through
 * NativeCryptoProvider and uses the getApi value as a second filter. trimAll walks every token
 * from TokenDbStore and prunes any token whose row count exceeds a given limit.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.crypto.NativeCryptoProvider;
import com.pelvinex.cbp.sdk.token.model.TokenState;
import com.pelvinex.cbp.sdk.storage.util.MiscUtils2;
import com.pelvinex.cbp.sdk.token.TokenEntry;
import com.pelvinex.cbp.sdk.crypto.CryptoAlgorithm;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

import java.util.ArrayList;
import java.util.List;

public class TvlStoreImpl
{
    /**
     * Input for decodeString. Single entries are also read by index and used as decode arguments.
     */
    private static final byte[] encodedBytes;
    /**
     * Set to 6 and ORed with constants to build decode arguments. For example, 6 | 0x28 is 46,
     * which gives the 7-character table name.
     */
    private static int seed;
    private static final String TAG;
    private static final String TVL_TABLE = "tbl_tvl";
    private final Context context;
    private final DatabaseHelper database;
    /**
     * getLifecycleState from these settings supplies the threshold that trimEntries compares
     * against.
     */
    private SettingsStorage settings;
    
    static {
        byte[] encodedBytes2 = { 31, -25, -56, 19, 15, 8, -5, -9, 24, -24, 22, 4, -17, 13, -10, 19, -7, 7, -7, 17, -5, -3, -2, -4, 11, -13, 14, -4, 22, -87, 31, -27, 33, -29, 35, 15, -8, -34, 67, 17, -5, -71, 31, -27, 33, -9, 6, -6, 16, 3, -17, 14, 5, -3, -2, -4, 11, -13, 14, -4, 22, 12, -3, -66, 30, 3, -27, -16, 12, -11, 23, 4, -8, 35, 15, -8, -34, 21, -15, 12, -3, -66, 31, -27, 33, 31, -27, 0, -15, 15, 7, -16, 4, 19, -9, 8, 1, -13, 23, 7, -7, -9, -3, -2, -4, 11, -13, 14, -4, 22, -87, 31, -27, 33, 12, -3, 12, -3, -66, 35, 20, -14, 17, 9, -7, 6, -3, -6, 13, -15, 14, -5, 4, 4, -11, 1, 7, -4, 19, -17, 3, 12, -5, -4, 17, 9, -6, -9, 5, 15, -16, 12, -11, 8, 11, -4, -5, 15, -9, 4, 1, -3, 23, -3, -2, -4, 11, -13, 12, 7, -6, 11, 12, -3, -66, 31, -27, 10, 45, -12, 9, -5, 0, 19, -50, 79, -2, 7, -68, 57, 12, -3, -57, -7, 40, 14, -1, 0, -43, 86, -16, 12, -11, 23, 4, -8, -65, -7, 35, 15, -8, -34, 86, -3, -2, -4, 11, -13, 14, -4, 22, -87, 31, -27 };
        encodedBytes = encodedBytes2;
        TvlStoreImpl.seed = 6;
        TAG = TvlStoreImpl.class.getSimpleName();
    }
    
    public TvlStoreImpl(final Context context) {
        this.database = DatabaseHelper.getInstance(context);
        this.settings = new SqliteSettingsStorage(context);
        this.context = context;
    }
    
    // Rebuilds an obfuscated string from the encoded byte table.
    private static String decodeString(int current, final int indexSeed, final int lengthSeed) {
        // Writes 53 - lengthSeed bytes. The first byte is the incoming current plus 32, and each
        // next byte is the previous byte plus the next table byte minus 2. Reads start at index
        // 172 - indexSeed. For example, decodeString(84, 127, 44) gives 9 characters. The result
        // is interned.
        final int length = 53 - lengthSeed;
        int sourceIndex = 171 - indexSeed;
        current += 32;
        int outIndex = 0;
        final byte[] source = TvlStoreImpl.encodedBytes;
        final byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = length;
            delta = sourceIndex;
            emit = false;
        }
        else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[outIndex++] = (byte) current;
                sourceIndex++;
                // The method returns as soon as the last byte is written, before any further table
                // read.
                if (outIndex == length) {
                    return new String(out, 0).intern();
                }
                previous = current;
                delta = source[sourceIndex];
                emit = false;
                continue;
            }
            current = previous + delta - 2;
            emit = true;
        }
    }
    
    public List<TvlEntry> findTvlEntries(final TokenKey tokenKey) {
        final List<TvlEntry> list = new ArrayList<TvlEntry>();
        // Locks the class object that insert also locks, so the state lookup and the query never
        // overlap an insert and its trim.
        synchronized (TvlStoreImpl.class) {
            final String keyValue = this.loadKeyValue(tokenKey);
            // When the token has no usable stored state, an empty, non-null list is returned and
            // no query runs.
            if (keyValue == null) {
                return list;
            }
            final String selection = decodeString(84, TvlStoreImpl.seed | 0x91, 28);
            // Both filters are bound arguments: the token id as decimal text and the value from
            // the token state.
            final String[] selectionArgs = { Long.toString(tokenKey.getTokenId()), keyValue };
            Cursor cursor = null;
            try {
                // A null projection returns all columns, so every column read below is present in
                // the cursor whenever it exists in the table.
                cursor = this.database.query(decodeString(84, 105, TvlStoreImpl.seed | 0x28), null, selection, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        final long timeStamp = cursor.getLong(cursor.getColumnIndex(decodeString(84, 127, 44)));
                        final String unpredictableNumber = cursor.getString(cursor.getColumnIndex(decodeString(TvlStoreImpl.encodedBytes[199] - 1, TvlStoreImpl.encodedBytes[194] + 1, TvlStoreImpl.encodedBytes[32])));
                        final int atc = cursor.getInt(cursor.getColumnIndex(decodeString(-TvlStoreImpl.encodedBytes[206], -TvlStoreImpl.encodedBytes[206] | 0x1E, -TvlStoreImpl.encodedBytes[184])));
                        final String transactionType = cursor.getString(cursor.getColumnIndex(decodeString(84, 85, 37)));
                        final String cryptogram = cursor.getString(cursor.getColumnIndex(decodeString(TvlStoreImpl.encodedBytes[38], -TvlStoreImpl.encodedBytes[184], -TvlStoreImpl.encodedBytes[198])));
                        // Each row becomes a new TvlEntry with five fields set from the columns
                        // above.
                        final TvlEntry tvlEntry = new TvlEntry();
                        tvlEntry.setTimeStamp(timeStamp);
                        tvlEntry.setUnpredictableNumber(unpredictableNumber);
                        tvlEntry.setAtc(atc);
                        tvlEntry.setTransactionType(transactionType);
                        tvlEntry.setCryptogram(cryptogram);
                        list.add(tvlEntry);
                    }
                }
            }
            finally {
                MiscUtils2.closeQuietly(cursor);
            }
            return list;
        }
    }
    
    public void insert(final TokenKey tokenKey, final TokenEntry tokenEntry) {
        // The values are assembled outside the lock; only the write and the trim are serialized.
        final ContentValues contentValues = new ContentValues();
        // The row's token id comes from the entry's own key, but the trim below counts rows for
        // the tokenKey argument. The two must name the same token for the new row to be counted.
        contentValues.put(decodeString(84, 119, TvlStoreImpl.encodedBytes[178] - 1), tokenEntry.getTokenKey().getTokenId());
        contentValues.put(decodeString(84, 127, 44), tokenEntry.getTimeStamp());
        contentValues.put(decodeString(TvlStoreImpl.encodedBytes[199] - 1, TvlStoreImpl.encodedBytes[194] + 1, TvlStoreImpl.encodedBytes[32]), tokenEntry.getUnpredictableNumber());
        contentValues.put(decodeString(-TvlStoreImpl.encodedBytes[206], -TvlStoreImpl.encodedBytes[206] | 0x1E, -TvlStoreImpl.encodedBytes[184]), tokenEntry.getAtc());
        contentValues.put(decodeString(84, 85, 37), tokenEntry.getTransactionType());
        contentValues.put(decodeString(-TvlStoreImpl.encodedBytes[206], 153, -TvlStoreImpl.encodedBytes[184]), tokenEntry.getDescription());
        contentValues.put(decodeString(TvlStoreImpl.encodedBytes[38], -TvlStoreImpl.encodedBytes[184], -TvlStoreImpl.encodedBytes[198]), tokenEntry.getCryptogram());
        synchronized (TvlStoreImpl.class) {
            this.database.insert(decodeString(84, 105, TvlStoreImpl.seed | 0x28), contentValues);
            // Trimming right after the write, inside the same lock, means the count checked
            // includes the row just added.
            this.trimEntries(tokenKey);
        }
    }
    
    private void trimEntries(final TokenKey tokenKey) {
        // The lifecycle state acts as the per-token limit. With a limit of 5, a sixth row makes
        // the count 6, which is greater than 5, and triggers the delete.
        final int lifecycleState = this.settings.getLifecycleState();
        final int countEntries = this.countEntries(tokenKey);
        // The clause is a decoded prefix with the token id appended as text, not as a bound
        // argument. It is built even when no delete follows.
        final String whereClause = new StringBuilder().append(decodeString(TvlStoreImpl.seed | 0x39, TvlStoreImpl.encodedBytes[87], TvlStoreImpl.encodedBytes[87])).append(tokenKey.getTokenId()).toString();
        if (countEntries > lifecycleState) {
            // Rows matched by that clause are deleted. Nothing is removed while the count is at or
            // below the limit.
            this.database.delete(decodeString(84, 105, TvlStoreImpl.seed | 0x28), whereClause, null);
        }
    }
    
    public void trimAll(final int maxEntries) {
        // A new TokenDbStore supplies all tokens. A null list means nothing is trimmed.
        final List<TokenData> allTokens = new TokenDbStore(this.context).getAllTokenData();
        if (allTokens != null) {
            for (final TokenData tokenData : allTokens) {
                // Only tokens with more rows than maxEntries are passed on. For example, 8 rows
                // against a limit of 5 calls deleteOldest.
                if (maxEntries < this.countEntries(tokenData.getTokenKey())) {
                    this.deleteOldest(tokenData.getTokenKey(), maxEntries);
                }
            }
        }
    }
    
    private int countEntries(final TokenKey tokenKey) {
        // One column is enough here, because only the number of rows returned is used.
        final String[] columns = { decodeString(TvlStoreImpl.seed | 0x39, (TvlStoreImpl.seed | 0x39) - 5, -TvlStoreImpl.encodedBytes[184]) };
        final String selection = decodeString(84, TvlStoreImpl.seed | 0x40, TvlStoreImpl.encodedBytes[194]);
        final String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = this.database.query(decodeString(84, 105, TvlStoreImpl.seed | 0x28), columns, selection, selectionArgs, null);
            if (cursor != null) {
                // A null cursor leaves the count at 0, which never triggers trimming in
                // trimEntries or trimAll.
                count = cursor.getCount();
            }
        }
        finally {
            MiscUtils2.closeQuietly(cursor);
        }
        return count;
    }
    
    private void deleteOldest(final TokenKey tokenKey, final int maxEntries) {
        final String[] columns = { decodeString(TvlStoreImpl.seed | 0x39, (TvlStoreImpl.seed | 0x39) - 5, -TvlStoreImpl.encodedBytes[184]) };
        final String selection = decodeString(84, TvlStoreImpl.seed | 0x40, TvlStoreImpl.encodedBytes[194]);
        final String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };
        Cursor cursor = null;
        try {
            // This is the same single-column query as countEntries, plus a decoded ordering
            // clause, so cursor positions follow that order.
            cursor = this.database.query(decodeString(84, 105, TvlStoreImpl.seed | 0x28), columns, selection, selectionArgs, decodeString(TvlStoreImpl.seed | 0x39, -TvlStoreImpl.encodedBytes[2], TvlStoreImpl.seed | 0x28));
            if (cursor != null && cursor.getCount() > 0) {
                // The count is taken again with a second query instead of from this cursor. The
                // cursor then moves to index countEntries - maxEntries - 1: with 10 rows and a
                // limit of 6, that is index 3, the fourth row in the cursor's order.
                final int countEntries = this.countEntries(tokenKey);
                if (maxEntries < countEntries) {
                    cursor.moveToPosition(countEntries - maxEntries - 1);
                    final long rowId = cursor.getLong(cursor.getColumnIndex(decodeString(TvlStoreImpl.seed | 0x39, (TvlStoreImpl.seed | 0x39) - 5, -TvlStoreImpl.encodedBytes[184])));
                    // The delete clause joins several decoded fragments with that row's rowId and
                    // the token id, all as literal text. Which rows it removes depends on those
                    // fragments.
                    this.database.delete(decodeString(84, 105, TvlStoreImpl.seed | 0x28), new StringBuilder().append(decodeString(TvlStoreImpl.seed | 0x39, TvlStoreImpl.seed | 0x69, (TvlStoreImpl.seed | 0x69) & 0xBE)).append(rowId).append(decodeString(TvlStoreImpl.encodedBytes[87], TvlStoreImpl.encodedBytes[87] | 0x63, 48)).append(decodeString(84, 119, TvlStoreImpl.encodedBytes[178] - 1)).append(decodeString(TvlStoreImpl.encodedBytes[87], -TvlStoreImpl.encodedBytes[29], -TvlStoreImpl.encodedBytes[184])).append(tokenKey.getTokenId()).toString(), null);
                }
            }
        }
        finally {
            MiscUtils2.closeQuietly(cursor);
        }
    }
    
    /**
     * Returns null when no row is found or when TokenState.fromBytes gives null. Otherwise returns
     * getApi of the stored state.
     */
    private String loadKeyValue(final TokenKey tokenKey) {
        TokenState tokenState = null;
        Cursor cursor = null;
        // Matches on the token id alone. Two columns are fetched, one of them the encrypted state
        // blob read below.
        final String selection = decodeString(TvlStoreImpl.seed | 0x39, 93, 46);
        final String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };
        final String[] columns = { decodeString(TvlStoreImpl.seed | 0x39, (TvlStoreImpl.seed | 0x39) - 5, -TvlStoreImpl.encodedBytes[184]), decodeString(-TvlStoreImpl.encodedBytes[63], 168, 37) };
        try {
            cursor = this.database.query(decodeString(84, TvlStoreImpl.encodedBytes[10], TvlStoreImpl.encodedBytes[64]), columns, selection, selectionArgs, null);
            // Only the first matching row is used. The stored blob goes through
            // transformWithHandler with CryptoAlgorithm.DEFAULT before it is read back.
            if (cursor != null && cursor.moveToFirst()) {
                tokenState = TokenState.fromBytes(NativeCryptoProvider.getInstance().transformWithHandler(this.context, cursor.getBlob(cursor.getColumnIndex(decodeString(-TvlStoreImpl.encodedBytes[63], 168, 37))), CryptoAlgorithm.DEFAULT), tokenKey);
            }
        }
        finally {
            MiscUtils2.closeQuietly(cursor);
        }
        // Both a missing row and an unparsable state end here as null, which makes findTvlEntries
        // return an empty list.
        if (tokenState != null) {
            return tokenState.getApi();
        }
        return null;
    }
}
