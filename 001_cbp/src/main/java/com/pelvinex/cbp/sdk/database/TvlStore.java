/*
 * Keeps a per-token log of transaction rows (timestamp, unpredictable number, ATC, transaction
 * type, label, cryptogram) through DatabaseHelper and caps how many rows each token holds.
 * addEntry inserts and trims inside one block locked on TvlStore.class. getEntries reads under the
 * same lock, matching rows by token id and by an API version that loadKey decrypts from a row
 * found with a different table argument. The cap comes from a SqliteSettingsStore, while
 * clearOlderThan walks every token from a SqliteTokenStore and cuts each to a given row count. All
 * SQL names and clauses are rebuilt by decodeString, many from arguments computed with mask.
 */
package com.pelvinex.cbp.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.crypto.CryptoConstants;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.sdk.database.util.SdkUtils;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;

import java.util.ArrayList;
import java.util.List;

public class TvlStore
  implements TransactionLogStore
{
  private static final String TAG = TvlStore.class.getSimpleName();
  private static final String TABLE_NAME = "tbl_tvl";

  private static final byte[] encodedData = {120, -28, 111, -40, -15, -8, 5, 9, -24, 24, -22, -4, 17, -13, 10, -19, 7, -7, 7, -17, 5, 3, 2, 4, -11, 13, -14, 4, -22, 87, -31, 27, -33, 29, -35, -15, 8, 34, -67, -17, 5, 71, -31, 27, -33, 9, -6, 6, -16, -3, 17, -14, -5, 3, 2, 4, -11, 13, -14, 4, -22, -12, 3, 66, -30, -3, 27, 16, -12, 11, -23, -4, 8, -35, -15, 8, 34, -21, 15, -12, 3, 66, -31, 27, -33, -31, 27, 0, 15, -15, -7, 16, -4, -19, 9, -8, -1, 13, -23, -7, 7, 9, 3, 2, 4, -11, 13, -14, 4, -22, 87, -31, 27, -33, -12, 3, -12, 3, 66, -35, -20, 14, -17, -9, 7, -6, 3, 6, -13, 15, -14, 5, -4, -4, 11, -1, -7, 4, -19, 17, -3, -12, 5, 4, -17, -9, 6, 9, -5, -15, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, -12, 3, 66, -31, 27, -10, -45, 12, -9, 5, 0, -19, 50, -79, 2, -7, 68, -57, -12, 3, 57, 7, -40, -14, 1, 0, 43, -86, 16, -12, 11, -23, -4, 8, 65, 7, -35, -15, 8, 34, -86, 3, 2, 4, -11, 13, -14, 4, -22, 87, -31, 27};
  /**
   * Many decode arguments derive from this mutable static: mask >>> 2 = 63 and mask & 47 = 46 give
   * the table triple a 7-byte output read from table position 67 on, so decoded names hold only
   * while it stays 254.
   */
  private static int mask = '\376';

  private final Context context;

  private final DatabaseHelper dbHelper;
  private SettingsStore limits;

  public TvlStore(final Context context) {
    this.dbHelper = new DatabaseHelper(context);
    this.limits = new SqliteSettingsStore(context);
    this.context = context;
  }

  @Override
  public List<TvlEntry> getEntries(final TokenKey tokenKey) {
    List<TvlEntry> result = new ArrayList<>();
    // addEntry inserts and trims under this same lock, so a read here never sees a new row before
    // its trim.
    synchronized (TvlStore.class) {
      String version = this.loadKey(tokenKey);
      // No tracker row means no version to filter by, so an empty list is returned.
      if (version == null) {
        return result;
      }

      String whereClause = decodeString(encodedData[12], encodedData[196], -encodedData[1]);
      String[] whereArgs = new String[]{Long.toString(tokenKey.getTokenId()), version};
      Cursor cursor = null;

      try {
        cursor = this.dbHelper.query(decodeString(mask >>> 2, encodedData[196], mask & 47), null, whereClause, whereArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
          cursor.moveToFirst();

          while (!cursor.isAfterLast()) {
            long timeStamp = cursor.getLong(cursor.getColumnIndex(decodeString(41, encodedData[196], mask & 45)));
            String unpredictableNumber = cursor.getString(cursor.getColumnIndex(decodeString(mask >>> 1, encodedData[87], -encodedData[32])));
            // Each column uses the same argument triple as in addEntry; the label that addEntry
            // writes is not read back.
            int atc = cursor.getInt(cursor.getColumnIndex(decodeString(73, -encodedData[120], encodedData[184])));
            byte seed = encodedData[196];
            String transactionType = cursor.getString(cursor.getColumnIndex(decodeString(83, seed, seed | 36)));
            int cryptogramIndex = mask & 375;
            // mask & 375 is 118 and 118 & 27 is 18.
            String cryptogram = cursor.getString(cursor.getColumnIndex(decodeString(cryptogramIndex, cryptogramIndex & 27, encodedData[198])));
            TvlEntry entry = new TvlEntry();
            entry.setTimeStamp(timeStamp);
            entry.setUnpredictableNumber(unpredictableNumber);
            entry.setAtc(atc);
            entry.setTransactionType(transactionType);
            entry.setCryptogram(cryptogram);
            result.add(entry);
            cursor.moveToNext();
          }
        }
      } finally {
        SdkUtils.closeCursor(cursor);
      }

      return result;
    }
  }

  @Override
  public void addEntry(final TokenKey tokenKey, TokenRecord tokenRecord) {
    ContentValues values = new ContentValues();
    // The stored id comes from tokenRecord, while the trim below counts rows for the tokenKey
    // argument.
    values.put(decodeString(encodedData[184] - 1, encodedData[196], mask & 45), tokenRecord.getTokenKey().getTokenId());
    values.put(decodeString(41, encodedData[196], mask & 45), tokenRecord.getTimeStamp());
    values.put(decodeString(mask >>> 1, encodedData[87], -encodedData[32]), tokenRecord.getUnpredictableNumber());
    values.put(decodeString(73, -encodedData[120], encodedData[184]), tokenRecord.getAtc());
    byte seed = encodedData[196];
    values.put(decodeString(83, seed, seed | 36), tokenRecord.getTransactionType());
    values.put(decodeString(encodedData[78], -encodedData[120], encodedData[184]), tokenRecord.getLabel());
    int cryptogramIndex = mask & 375;
    values.put(decodeString(cryptogramIndex, cryptogramIndex & 27, encodedData[198]), tokenRecord.getCryptogram());
    // Holding the lock across both steps means trimEntries counts the new row.
    synchronized (TvlStore.class) {
      this.dbHelper.insert(decodeString(mask >>> 2, encodedData[196], mask & 47), values);
      this.trimEntries(tokenKey);
    }
  }

  private void trimEntries(final TokenKey tokenKey) {
    // getStatus gives the row limit; with a limit of 10, an eleventh row triggers the delete and a
    // tenth does not.
    int limit = this.limits.getStatus();
    int count = this.countEntries(tokenKey);
    // The token id is appended to the clause text rather than passed as a where argument.
    String whereClause = decodeString(mask & 936, -encodedData[10], encodedData[87]) + tokenKey.getTokenId();

    if (count > limit) {
      this.dbHelper.delete(decodeString(mask >>> 2, encodedData[196], mask & 47), whereClause, null);
    }
  }

  @Override
  public void clearOlderThan(int count) {
    // count acts as a per-token row cap. Tokens with more rows are cut by trimEntriesTo, a null
    // token list does nothing, and none of this takes the class lock.
    List<TokenData> tokenData = (new SqliteTokenStore(this.context)).getAllTokenData();
    if (tokenData != null) {
      for (TokenData temp : tokenData) {
        if (count < this.countEntries(temp.getTokenKey())) {
          this.trimEntriesTo(temp.getTokenKey(), count);
        }
      }
    }
  }

  private int countEntries(TokenKey tokenKey) {
    // Fetches one column of the token's rows only to count them; a null cursor counts as zero.
    String[] columns = new String[]{decodeString(mask & 367, -encodedData[10], encodedData[184])};
    String whereClause = decodeString(mask & 355, encodedData[196], -encodedData[3]);
    String[] whereArgs = new String[]{Long.toString(tokenKey.getTokenId())};
    Cursor cursor = null;
    int count = 0;

    try {
      cursor = this.dbHelper.query(decodeString(mask >>> 2, encodedData[196], mask & 47), columns, whereClause, whereArgs, null);
      if (cursor != null) {
        count = cursor.getCount();
      }
    } finally {
      SdkUtils.closeCursor(cursor);
    }

    return count;
  }

  private void trimEntriesTo(TokenKey tokenKey, int count) {
    String[] columns = new String[]{decodeString(mask & 367, -encodedData[10], encodedData[184])};
    String whereClause = decodeString(mask & 355, encodedData[196], -encodedData[3]);
    String[] whereArgs = new String[]{Long.toString(tokenKey.getTokenId())};
    Cursor cursor = null;

    try {
      // The decoded orderBy argument decides which row sits at each position and so which row
      // supplies the cutoff.
      cursor = this.dbHelper.query(decodeString(mask >>> 2, encodedData[196], mask & 47), columns, whereClause, whereArgs, decodeString(mask & 368, -encodedData[10], mask & 47));
      if (cursor != null && cursor.getCount() > 0) {
        // Recounts with a second query while this cursor stays open.
        int entries = this.countEntries(tokenKey);
        if (count < entries) {
          // With 12 rows and count 10 this moves to position 12 − 10 − 1 = 1; with count 0 it
          // moves to the last row.
          cursor.moveToPosition(entries - count - 1);
          long cutoff = cursor.getLong(cursor.getColumnIndex(decodeString(mask & 367, -encodedData[10], encodedData[184])));
          // The delete clause joins decoded fragments, the cutoff just read, the token id column
          // name and the literal token id, with nothing bound as arguments.
          StringBuilder builder = new StringBuilder().append(decodeString(encodedData[192], -encodedData[10], mask & 47)).append(cutoff);
          int index = encodedData[188] + 1;
          String deleteClause = builder.append(decodeString(index, index | 16, mask & 48))
              .append(decodeString(encodedData[184] - 1, encodedData[196], mask & 45))
              .append(decodeString(81, 85, encodedData[184])).append(tokenKey.getTokenId()).toString();
          this.dbHelper.delete(decodeString(mask >>> 2, encodedData[196], mask & 47), deleteClause, null);
        }
      }
    } finally {
      SdkUtils.closeCursor(cursor);
    }
  }

  private String loadKey(final TokenKey tokenKey) {
    TokenUsageTracker tracker = null;
    Cursor cursor = null;
    String whereClause = decodeString(75, -encodedData[10], mask & 47);
    String[] whereArgs = new String[]{Long.toString(tokenKey.getTokenId())};
    String[] columns = new String[]{decodeString(mask & 367, -encodedData[10], encodedData[184]), decodeString(encodedData[87], -encodedData[15], 37)};

    try {
      cursor = this.dbHelper.query(decodeString(mask & 915, encodedData[196], -encodedData[64]), columns, whereClause, whereArgs, null);
      // Only the first row is used: its blob is decrypted with CryptoConstants.STORAGE_KEY and
      // parsed into a TokenUsageTracker for this token. That tracker's API version is returned, or
      // null when no row matched.
      if (cursor != null && cursor.moveToFirst()) {
        byte[] blob = cursor.getBlob(cursor.getColumnIndex(decodeString(encodedData[87], -encodedData[15], 37)));
        tracker = TokenUsageTracker.fromBytes(CryptoProvider.getInstance(this.context)
            .decrypt(blob, CryptoConstants.STORAGE_KEY), tokenKey);
      }
    } finally {
      SdkUtils.closeCursor(cursor);
    }

    if (tracker != null) {
      return tracker.getApiVersion();
    }
    return null;
  }

  // Decodes an obfuscated string constant from the encoded table.
  private static String decodeString(int index, int start, int length) {
    // Builds 53 − length bytes starting from 117 − start, each next byte being the previous one
    // minus data[index] minus 2, with index starting at the argument plus four.
    index += 4;
    byte[] data = encodedData;
    int pos = 0;
    int last = 53 - length;
    int current = 117 - start;
    byte[] out = new byte[last];
    last--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (data == null) {
      previous = last;
      delta = current;
      emit = false;
    } else {
      emit = true;
    }

    while (true) {
      if (emit) {
        out[pos] = (byte) current;
        // pos is advanced inside the end test, so the test compares the index just written and the
        // method returns once the last slot is filled.
        if (pos++ == last) {
          return (new String(out, 0)).intern();
        }
        previous = current;
        delta = data[index];
        emit = false;
        continue;
      }
      index++;
      current = previous + -delta - 2;
      emit = true;
    }
  }
}
