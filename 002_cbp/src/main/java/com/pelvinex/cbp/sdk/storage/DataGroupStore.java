/*
 * Stores labelled byte payloads per token in a SQLite table and reads them back through the
 * Database helper. insertSettings writes one row from a TokenPayload. findAllSettings selects rows
 * by token id, and findSettings selects by token id and label; both turn each row into a
 * TokenPayload with readRecord. Every table, column and where-clause name comes from decode over
 * the class's byte table, so a column must be named by the same decode call wherever it is written
 * and read.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.model2.TokenPayload;
import com.pelvinex.cbp.sdk.storage.util.CommonUtils;

import java.util.ArrayList;

public class DataGroupStore implements SettingsDao {
    private static final String TABLE_NAME = "tbl_data_group";
    /**
     * Created from the context in the constructor, one per store instance, and used for every
     * insert and query below.
     */
    private final Database dbHelper;
    private static final String TAG;
    private static final byte[] encodedBytes = {25, -85, 16, 12, -13, -12, 0, -15, -7, -29, 9, 8, -20, 3, -15, -7, -29, 9, -8, -18, -21, -7, -16, -5, -5, -6, -4, -19, 5, -22, -4, -30, 79, -39, 19, -41, 21, -43, -23, 0, 26, -78, -13, -12, 63, -39, 19, -41, -13, -12, -20, -5, -5, -6, -4, -19, 5, -22, -4, -30, -5, -6, -4, -19, 5, -22, -4, -30, 79, -39, 19, -41};
    private static int seed = 20;

    static {
        TAG = DataGroupStore.class.getSimpleName();
    }

    public DataGroupStore(Context context) {
        this.dbHelper = new Database(context);
    }

    @Override
    public long insertSettings(TokenPayload tokenPayload) {
        ContentValues contentValues = new ContentValues();
        // Token id, label and payload are stored under the same decode calls that readRecord uses
        // to look them up. If one call changes without the other, a saved value can no longer be
        // read back.
        contentValues.put(decode(47, encodedBytes[36], -encodedBytes[25]), tokenPayload.getTokenKey().getTokenId());
        contentValues.put(decode(-encodedBytes[37], encodedBytes[28], encodedBytes[6]), tokenPayload.getLabel());
        contentValues.put(decode(encodedBytes[6] - 1, encodedBytes[28], encodedBytes[28]), tokenPayload.getPayload());
        // Passes the return value of Database.insert for the new row straight back to the caller.
        return this.dbHelper.insert(decode(encodedBytes[25] * -1, encodedBytes[36], encodedBytes[3] - 1), contentValues);
    }

    @Override
    public ArrayList<TokenPayload> findAllSettings(TokenKey tokenKey) {
        // Stays null unless the query returns at least one row, so a token with no settings gets
        // null here, not an empty list.
        ArrayList<TokenPayload> arrayList = null;
        Cursor cursor = null;
        String where = decode(seed | 0x23, encodedBytes[36], encodedBytes[36] >>> 1);
        // Binds the where clause's placeholder to the token id as decimal text, for example id 42
        // becomes "42".
        String[] argv = {Long.toString(tokenKey.getTokenId())};
        try {
            cursor = this.dbHelper.query(decode(encodedBytes[25] * -1, encodedBytes[36], encodedBytes[3] - 1), new String[0], where, argv, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    arrayList = new ArrayList<TokenPayload>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        TokenPayload record = readRecord(cursor);
                        arrayList.add(record);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            // Runs on normal return and on exceptions alike, so the cursor is released even if
            // readRecord fails partway through the rows.
            CommonUtils.closeCursor(cursor);
        }
        return arrayList;
    }

    @Override
    public TokenPayload findSettings(TokenKey tokenKey, String label) {
        TokenPayload tokenPayload = null;
        Cursor cursor = null;
        String where = decode(encodedBytes[34], encodedBytes[36], encodedBytes[29] * -1);
        // Bound in this order, token id first and then label, which must match the order of the
        // placeholders in this where clause.
        String[] whereArgs = {Long.toString(tokenKey.getTokenId()), label};
        try {
            cursor = this.dbHelper.query(decode(encodedBytes[25] * -1, encodedBytes[36], encodedBytes[3] - 1), new String[0], where, whereArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first row is converted. If several rows share the token id and
                    // label, the others are ignored.
                    tokenPayload = readRecord(cursor);
                }
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return tokenPayload;
    }

    private TokenPayload readRecord(Cursor cursor) {
        // insertSettings never writes this column, so its value is whatever the stored row already
        // holds.
        long createdAt = cursor.getLong(cursor.getColumnIndex(decode(45, encodedBytes[6], encodedBytes[6])));
        TokenKey tokenKey = new TokenKey(cursor.getLong(cursor.getColumnIndex(decode(47, encodedBytes[36], -encodedBytes[25]))));
        String label = cursor.getString(cursor.getColumnIndex(decode(-encodedBytes[37], encodedBytes[28], encodedBytes[6])));
        byte[] payload = cursor.getBlob(cursor.getColumnIndex(decode(encodedBytes[6] - 1, encodedBytes[28], encodedBytes[28])));
        TokenPayload token_settings = new TokenPayload();
        token_settings.setTimestamp(createdAt);
        token_settings.setTokenKey(tokenKey);
        token_settings.setLabel(label);
        token_settings.setPayload(payload);
        return token_settings;
    }

    // Rebuilds an obfuscated string: each next char is the previous one minus a table byte minus 10.
    private static String decode(int offset, int start, int length) {
        byte[] source = encodedBytes;
        // With the increment at the start of each pass, the first table byte read is at offset +
        // 5.
        offset += 4;
        int value = start + 95;
        // Produces length + 3 characters and reads length + 2 table bytes. For example, length 2
        // gives 5 characters built from bytes offset+5 through offset+8.
        byte[] result = new byte[length + 3];
        int last = result.length - 1;
        for (int index = 0; ; index++) {
            offset++;
            result[index] = (byte) value;
            if (index == last) {
                // intern returns the pooled instance, so decoding the same slice again gives the
                // identical String object.
                return new String(result, 0).intern();
            }
            value = value - source[offset] - 10;
        }
    }
}
