/*
 * Stores encrypted token payloads in a database table, reached through the shared DatabaseHelper
 * instance, and reads them back by token id. Every table name, column name and selection clause
 * comes from decodeString at call time. The same arguments always give the same string, which is
 * how insert and readRecord agree on a column. insert writes the token id, reference and payload.
 * Both finders run a query and pass each row to readRecord, which also reads an expiry value and
 * attaches it to the record.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.sdk.token.model.EncryptedTokenPayload;
import com.pelvinex.cbp.sdk.storage.util.MiscUtils2;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

public class DataGroupStore implements ApduResponses {
    private static final String DATA_GROUP_TABLE = "tbl_data_group";
    /**
     * Source bytes for decodeString, assigned once in the static block. Single entries are also
     * read by index and used as arguments to decode calls.
     */
    private static final byte[] encodedBytes;
    /**
     * Read only in findAllByToken, where 59 & 206 gives a length argument of 10, so the selection
     * string has 13 characters.
     */
    private static int seed;
    /**
     * Obtained through DatabaseHelper.getInstance rather than constructed here.
     */
    private final DatabaseHelper database;
    
    static {
        byte[] encodedBytes2 = {41, -121, -124, 83, -5, -6, -4, -19, 5, -22, -4, -30, 79, -39, 19, -41, 21, -43, -23, 0, 26, -78, -13, -12, 63, -39, 19, -41, -13, -12, 0, -15, -7, -29, 9, -13, -12, -5, -6, -4, -19, 5, -22, -4, -30, 8, -20, 3, -15, -7, -29, 9, -8, -18, -21, -7, -16, -5, -5, -6, -4, -19, 5, -22, -4, -30, 79, -39, 19, -41, -20, -5};
        encodedBytes = encodedBytes2;
        seed = 206;
    }
    
    public DataGroupStore(final Context context) {
        this.database = DatabaseHelper.getInstance(context);
    }
    
    // Rebuilds an obfuscated string from the encoded byte table.
    private static String decodeString(int length, final int charSeed, final int indexSeed) {
        // Writes length + 3 bytes. The first byte is 116 - charSeed, and each later byte is the
        // previous byte minus the next table byte minus 10. Table reads start at index 70 -
        // indexSeed. For example, a length argument of 11 gives a 14-character string. Each byte
        // becomes one char with a zero high byte, and the result is interned, so repeated calls
        // return the same String instance.
        int current = 116 - charSeed;
        length += 3;
        final byte[] source = DataGroupStore.encodedBytes;
        int outIndex = 0;
        int sourceIndex = 69 - indexSeed;
        final byte[] out = new byte[length];
        // From here on, length holds the last output index and serves as the stop test.
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = length;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                sourceIndex++;
                out[outIndex] = (byte) current;
                // The method stops right after writing the final byte, before another table byte
                // is read, so reads stay within the needed range.
                if (outIndex == length) {
                    return new String(out, 0).intern();
                }
                previous = current;
                outIndex++;
                delta = source[sourceIndex];
                emit = false;
                continue;
            }
            current = previous - delta - 10;
            emit = true;
        }
    }
    
    @Override
    public long insert(final EncryptedTokenPayload encryptedTokenPayload) {
        final ContentValues contentValues = new ContentValues();
        // These decode arguments must match the ones in readRecord exactly, so that the column
        // written here is the one read back.
        contentValues.put(decodeString(-DataGroupStore.encodedBytes[5], DataGroupStore.encodedBytes[19], DataGroupStore.encodedBytes[19] | 0x21), encryptedTokenPayload.getTokenKey().getTokenId());
        contentValues.put(decodeString(DataGroupStore.encodedBytes[19], -DataGroupStore.encodedBytes[56], 35), encryptedTokenPayload.getReference());
        contentValues.put(decodeString(DataGroupStore.encodedBytes[8], -DataGroupStore.encodedBytes[56], DataGroupStore.encodedBytes[0] + 1), encryptedTokenPayload.getPayload());
        // The table name call with length 11 is the same one both finders use, and the return
        // value is whatever DatabaseHelper.insert reports.
        return this.database.insert(decodeString(11, DataGroupStore.encodedBytes[19], DataGroupStore.encodedBytes[19] | 0x19), contentValues);
    }
    
    @Override
    public ArrayList<EncryptedTokenPayload> findAllByToken(final TokenKey tokenKey) {
        // The clause takes one bound argument: the token id written as decimal text.
        final String selection = decodeString(59 & DataGroupStore.seed, DataGroupStore.encodedBytes[19], -DataGroupStore.encodedBytes[23]);
        final String[] selectionArgs = { Long.toString(tokenKey.getTokenId()) };
        Cursor cursor = null;
        ArrayList<EncryptedTokenPayload> list = null;
        try {
            cursor = this.database.query(decodeString(11, DataGroupStore.encodedBytes[19], DataGroupStore.encodedBytes[19] | 0x19), new String[0], selection, selectionArgs, null);
            // A null or empty cursor leaves list as null, so callers get null rather than an empty
            // list when the token has no rows.
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(this.readRecord(cursor));
                    cursor.moveToNext();
                }
            }
        }
        finally {
            // Closing in finally releases the cursor even if readRecord throws partway through the
            // rows.
            MiscUtils2.closeQuietly(cursor);
        }
        return list;
    }
    
    @Override
    public EncryptedTokenPayload findByTokenAndValue(final TokenKey tokenKey, final String value) {
        // The clause takes two bound arguments: the token id as decimal text, then value as given.
        final String selection = decodeString(-DataGroupStore.encodedBytes[9], DataGroupStore.encodedBytes[19], DataGroupStore.encodedBytes[19] | 0x42);
        final String[] selectionArgs = { Long.toString(tokenKey.getTokenId()), value };
        Cursor cursor = null;
        EncryptedTokenPayload record = null;
        try {
            cursor = this.database.query(decodeString(11, DataGroupStore.encodedBytes[19], DataGroupStore.encodedBytes[19] | 0x19), new String[0], selection, selectionArgs, null);
            // Only the first matching row becomes the result. Later matches are ignored, and no
            // match gives null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                record = this.readRecord(cursor);
            }
        }
        finally {
            MiscUtils2.closeQuietly(cursor);
        }
        return record;
    }
    
    private EncryptedTokenPayload readRecord(final Cursor cursor) {
        final long expiry = cursor.getLong(cursor.getColumnIndex(decodeString(DataGroupStore.encodedBytes[19], DataGroupStore.encodedBytes[16], DataGroupStore.encodedBytes[19])));
        final TokenKey tokenKey = new TokenKey(cursor.getLong(cursor.getColumnIndex(decodeString(-DataGroupStore.encodedBytes[5], DataGroupStore.encodedBytes[19], DataGroupStore.encodedBytes[19] | 0x21))));
        final String reference = cursor.getString(cursor.getColumnIndex(decodeString(DataGroupStore.encodedBytes[19], -DataGroupStore.encodedBytes[56], 35)));
        final byte[] blob = cursor.getBlob(cursor.getColumnIndex(decodeString(DataGroupStore.encodedBytes[8], -DataGroupStore.encodedBytes[56], DataGroupStore.encodedBytes[0] + 1)));
        // The constructor takes only the token key, reference and blob, so the expiry read above
        // is attached afterwards through setExpiry.
        final EncryptedTokenPayload encryptedTokenPayload = new EncryptedTokenPayload(tokenKey, reference, blob);
        encryptedTokenPayload.setExpiry(expiry);
        return encryptedTokenPayload;
    }
}
