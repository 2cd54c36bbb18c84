/*
 * Stores TokenEnvelope token ids, payloads and signatures through DatabaseHelper and reads rows
 * back into new TokenEnvelope objects, either by token id alone or by token id plus a name. Every
 * column name, table argument and where clause is rebuilt on each call by decodeString. Each name
 * must therefore be decoded with the same argument triple wherever it is used, as insertSettings
 * and readRecord do.
 */
package com.pelvinex.cbp.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.model.TokenEnvelope;
import com.pelvinex.cbp.sdk.database.util.SdkUtils;

import java.util.ArrayList;

public class TokenDataStore implements SettingsDao{
  private static final String TAG = TokenDataStore.class.getSimpleName();
  private static final String TABLE_NAME = "tbl_data_group";

  /**
   * Besides feeding decodeString, entries of this table serve as decode arguments at call sites,
   * so changing one entry can change several decoded names.
   */
  private static final byte[] encodedData = {20, -76, -56, 29, 5, 6, 4, 19, -5, 22, 4, 30, -79, 39, -19, 41, -21, 43, 23, 0, -26, 78, 13, 12, -63, 39, -19, 41, 13, 12, 0, 15, 7, 29, -9, 13, 12, 5, 6, 4, 19, -5, 22, 4, 30, -8, 20, -3, 15, 7, 29, -9, 8, 18, 21, 7, 16, 5, 5, 6, 4, 19, -5, 22, 4, 30, -79, 39, -19, 41, 20, 5};
  private static int magic = 65;

  private final DatabaseHelper dbHelper;

  public TokenDataStore(final Context context) {
    this.dbHelper = new DatabaseHelper(context);
  }

  @Override
  public long insertSettings(TokenEnvelope tokenEnvelope) {
    final ContentValues values = new ContentValues();
    // encodedData[56] is 16 and encodedData[19] is 0, so this decodes 25 − 16 = 9 bytes from table
    // positions 37 to 44.
    values.put(decodeString(33, encodedData[56], encodedData[19]), tokenEnvelope.getTokenKey().getTokenId());
    values.put(decodeString(encodedData[11] + 1, encodedData[9], encodedData[56]), tokenEnvelope.getPayload());
    values.put(decodeString(encodedData[18] + 1, encodedData[53] - 1, encodedData[56]), tokenEnvelope.getSignature());

    return dbHelper.insert(decodeString(encodedData[15], encodedData[23] - 1, encodedData[19]), values);
  }

  @Override
  public ArrayList<TokenEnvelope> findSettingsByTokenKey(final TokenKey tokenKey) {
    Cursor cursor = null;
    ArrayList<TokenEnvelope> tokenEnvelopes = null;

    final String whereClause = decodeString(54, encodedData[23], encodedData[19]);
    final String[] whereArgs = new String[]{
      Long.toString(tokenKey.getTokenId())
    };

    try {
      cursor = dbHelper.query(decodeString(encodedData[15], encodedData[23] - 1, encodedData[19]), new String[0], whereClause, whereArgs, null);
      // The list exists only when a row matches, so no match or a null cursor returns null, not an
      // empty list.
      if (cursor != null && cursor.getCount() > 0) {
        tokenEnvelopes = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          tokenEnvelopes.add(readRecord(cursor));
          cursor.moveToNext();
        }
      }
    } finally {
      SdkUtils.closeCursor(cursor);
    }

    return tokenEnvelopes;
  }

  @Override
  public TokenEnvelope findSettingByTokenKeyAndName(final TokenKey tokenKey, final String settingsName) {
    Cursor cursor = null;
    TokenEnvelope result = null;

    final byte seed = encodedData[19];
    // With seed 0 this decodes a 25-byte clause from table positions 4 to 27; the where arguments
    // give the token id first and the name second.
    final String whereClause = decodeString(seed, seed, seed);
    final String[] whereArgs = new String[]{
      Long.toString(tokenKey.getTokenId()),
      settingsName
    };

    try {
      cursor = dbHelper.query(decodeString(encodedData[15], encodedData[23] - 1, encodedData[19]), new String[0], whereClause, whereArgs, null);
      // Only the first matching row is read; null is returned when none match.
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        result = readRecord(cursor);
      }
    } finally {
      SdkUtils.closeCursor(cursor);
    }

    return result;
  }

  private TokenEnvelope readRecord(Cursor cursor) {
    // This triple depends on the mutable static magic keeping its value of 65.
    final long timestamp = cursor.getLong(cursor.getColumnIndex(decodeString(magic + 1, encodedData[9], encodedData[54])));

    final int keyIndex = cursor.getColumnIndex(decodeString(33, encodedData[56], encodedData[19]));
    final long key = cursor.getLong(keyIndex);
    final TokenKey tokenKey = new TokenKey(key);

    final String payload = cursor.getString(cursor.getColumnIndex(decodeString(encodedData[11] + 1, encodedData[9], encodedData[56])));
    final byte[] signature = cursor.getBlob(cursor.getColumnIndex(decodeString(encodedData[18] + 1, encodedData[53] - 1, encodedData[56])));

    final TokenEnvelope tokenEnvelope = new TokenEnvelope();
    tokenEnvelope.setTimestamp(timestamp);
    tokenEnvelope.setTokenKey(tokenKey);
    tokenEnvelope.setPayload(payload);
    tokenEnvelope.setSignature(signature);

    return tokenEnvelope;
  }

  // Decodes an obfuscated string constant from the encoded table.
  private static String decodeString(int index, int length, int start) {
    // Builds 25 − length bytes starting from 116 − start, each next byte being the previous one
    // plus data[index] minus 10; the parameter order here is (index, length, start).
    index += 4;
    int current = 116 - start;
    byte[] data = encodedData;
    int last = 25 - length;
    int pos = -1;
    byte[] out = new byte[last];
    last--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (data == null) {
      previous = current;
      delta = last;
      emit = false;
    } else {
      emit = true;
    }

    while (true) {
      if (emit) {
        pos++;
        out[pos] = (byte) current;
        if (pos == last) {
          // The String(byte[], int) constructor puts each byte in a char's low half with a zero
          // high byte.
          return (new String(out, 0)).intern();
        }
        previous = current;
        delta = data[index];
        emit = false;
        continue;
      }
      current = previous + delta - 10;
      index++;
      emit = true;
    }
  }
}
