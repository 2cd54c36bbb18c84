/*
 * Opens a SharedPreferences file private to the app, whose name decodeString rebuilds from
 * encodedName at construction, and keeps the handle in a package-visible field for other code in
 * this package.
 */
package com.pelvinex.cbp.sdk.database;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
  private static final byte[] encodedName = {70, -46, -114, 83, 16, -6, 13, -16, -1, 14, 0};
  private static int mask = 255;

  SharedPreferences prefs;

  public PrefsStore(final Context context) {
    // encodedName[10] is zero, so all three decode arguments are zero, giving an 8-byte name built
    // from table positions 4 to 10.
    this.prefs = context.getSharedPreferences(decodeString(encodedName[10], encodedName[10], encodedName[10]).intern(), Context.MODE_PRIVATE);
  }

  // Decodes an obfuscated string constant from the encoded table.
  private static String decodeString(int index, int start, int length) {
    // Output is 8 − 3·length bytes starting from 115 + 4·start; each next byte is the previous one
    // minus the table entry at offset, plus one.
    int pos = -1;
    byte[] data = encodedName;
    int current = 4 * start;
    current += 115;
    int last = 8 - 3 * length;
    int offset = 4 * index;
    offset += 4;
    byte[] out = new byte[last];
    last--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (data == null) {
      previous = offset;
      delta = current;
      emit = false;
    } else {
      emit = true;
    }

    while (true) {
      if (emit) {
        pos++;
        out[pos] = (byte) current;
        if (pos == last) {
          return new String(out, 0);
        }
        previous = current;
        delta = data[offset];
        emit = false;
        continue;
      }
      offset++;
      current = previous - delta + 1;
      emit = true;
    }
  }
}
