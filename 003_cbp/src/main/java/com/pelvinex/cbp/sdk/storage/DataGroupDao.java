/*
 * Stores and reads per-token payload records (token id, label, byte payload) through a
 * DatabaseHelper, as the TokenRecordStore implementation. insert fills ContentValues and hands
 * them to the helper, while the two finders query the same table by token id (and by label for the
 * single-record lookup) and map rows through readRecord. Table and column names are not literals
 * but are rebuilt at run time by decodeString from the STRING_DATA table. Every cursor is closed
 * in a finally block, so no finder leaves one open on error.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.sdk.dao.model.TokenPayload;
import com.pelvinex.cbp.sdk.util.CommonUtils;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

public class DataGroupDao implements TokenRecordStore {

    private static final String TAG = DataGroupDao.class.getSimpleName();
    private static final String dataGroupTable = "tbl_data_group";

    /**
     * Each DAO instance builds its own DatabaseHelper from the context it is given.
     */
    private final DatabaseHelper dbHelper;

    public DataGroupDao(Context appContext) {
        this.dbHelper = new DatabaseHelper(appContext);
    }

    @Override
    public long insert(TokenPayload tokenPayload) {
        ContentValues contentValues = new ContentValues();
        // Token id, label and payload go under the same decodeString names that readRecord later
        // uses to look the columns up, so changing either side's arguments breaks the round trip.
        contentValues.put(decodeString(STRING_DATA[36], STRING_DATA[11], -STRING_DATA[25]), Long.valueOf(tokenPayload.getTokenKey().getTokenId()));
        contentValues.put(decodeString(STRING_DATA[28], -STRING_DATA[5], STRING_DATA[6]), tokenPayload.getLabel());
        contentValues.put(decodeString(STRING_DATA[28], 56, STRING_DATA[28]), tokenPayload.getPayload());
        // The result is whatever DatabaseHelper.insert returns for this row.
        return this.dbHelper.insert(decodeString(STRING_DATA[36], 49, 11), contentValues);
    }

    @Override
    public ArrayList<TokenPayload> findAllByTokenKey(TokenKey tokenKey) {
        // Stays null when nothing matches, so callers get null rather than an empty list.
        ArrayList<TokenPayload> payloads = null;
        Cursor cursor = null;
        try {
            String selection = decodeString(STRING_DATA[36], STRING_DATA[6], STRING_DATA[6] | 0xa);
            String[] selectionArgs = new String[]{
                    Long.toString(tokenKey.getTokenId())
            };
            cursor = dbHelper.query(decodeString(STRING_DATA[36], 49, 11), new String[]{}, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                payloads = new ArrayList<>();
                // Walks from the first row until past the last, mapping each row in cursor order.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    payloads.add(this.readRecord(cursor));
                }
            }
        } finally {
            // Runs even if readRecord throws, so the cursor is released on every path.
            CommonUtils.closeCursor(cursor);
        }
        return payloads;
    }

    @Override
    public TokenPayload findByTokenKeyAndName(TokenKey tokenKey, String label) {
        // Null when no row matches; when several match, only the first row in cursor order is
        // returned.
        TokenPayload payload = null;
        Cursor cursor = null;
        try {
            String selection = decodeString(STRING_DATA[36], 36, -STRING_DATA[29]);
            String[] selectionArgs = new String[]{
                    Long.toString(tokenKey.getTokenId()),
                    label
            };
            cursor = dbHelper.query(decodeString(STRING_DATA[36], 49, 11), new String[]{}, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                payload = this.readRecord(cursor);
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return payload;
    }

    /**
     * Expects the cursor to already sit on a row, and reads each column by name through
     * getColumnIndex into a fresh TokenPayload.
     */
    private TokenPayload readRecord(Cursor cursor) {
        TokenPayload tokenPayload;
        long timeStamp = cursor.getLong(cursor.getColumnIndex(decodeString(STRING_DATA[6], STRING_DATA[6] | 0xa, STRING_DATA[6])));
        long tokenId = cursor.getLong(cursor.getColumnIndex(decodeString(STRING_DATA[36], STRING_DATA[11], -STRING_DATA[25])));
        TokenKey tokenKey = new TokenKey (tokenId);
        String label = cursor.getString(cursor.getColumnIndex(decodeString(STRING_DATA[28], -STRING_DATA[5], STRING_DATA[6])));
        byte[] payload = cursor.getBlob(cursor.getColumnIndex(decodeString(STRING_DATA[28], 56, STRING_DATA[28])));
        tokenPayload = new TokenPayload();
        tokenPayload.setTimestamp(timeStamp);
        tokenPayload.setTokenKey(tokenKey);
        tokenPayload.setLabel(label);
        tokenPayload.setPayload(payload);
        return tokenPayload;
    }

    // Rebuilds an obfuscated string; each next character is derived from the previous one and the next table byte.
    private static String decodeString(int seed, int offset, int length) {
        // The first character is seed + 95, the table read starts at 60 - offset, and the output
        // is length + 3 bytes long; with length 2 the buffer holds 5 bytes and consumes four table
        // bytes.
        int value = seed + 95;
        int position = 60 - offset;
        byte[] buffer = new byte[length + 3];
        int index = 0;
        while (true) {
            buffer[index++] = (byte) value;
            if (index == buffer.length) {
                // The hibyte constructor puts 0 in each char's high byte, so each byte maps to one
                // char from 0 to 255; intern makes repeated calls share one instance.
                return new String(buffer, 0).intern();
            }
            // Each step subtracts the next table byte and 10, and the byte cast wraps the result
            // modulo 256.
            value = value - STRING_DATA[position] - 10;
            position++;
        }
    }

    /**
     * Supplies both the per-step bytes and, through indexed reads at the call sites, the seed,
     * offset and length arguments.
     */
    private static final byte[] STRING_DATA = {
        32, 87, -113, 120, -13, -12, 0, -15, -7, -29, 9, 8, -20, 3, -15, -7, -29, 9, -8,
        -18, -21, -7, -16, -5, -5, -6, -4, -19, 5, -22, -4, -30, 79, -39, 19, -41, 21, -43, -23, 0, 26, -78, -13,
        -12, 63, -39, 19, -41, -13, -12, -20, -5, -5, -6, -4, -19, 5, -22, -4, -30, -5, -6, -4, -19, 5, -22, -4,
        -30, 79, -39, 19, -41
    };

    private static int decodeSeed = 82;
}
