/*
 * Opens a SharedPreferences file whose name is decoded from a small static byte table when the
 * store is built, and keeps the handle in prefs for use within the package.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore
{
    private static final byte[] encodedBytes;
    private static int seed;
    /**
     * Package-visible handle, set once in the constructor.
     */
    SharedPreferences prefs;
    
    static {
        byte[] encodedBytes2 = {81, 103, 25, 23, -16, 6, -13, 16, 1, -14, 0};
        encodedBytes = encodedBytes2;
        seed = 50;
    }
    
    public PreferenceStore(final Context context) {
        final byte b = PreferenceStore.encodedBytes[10];
        // All three decode arguments come from the same table byte. Mode 0 is
        // Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences(decode(b, b, b).intern(), 0);
    }
    
    // Rebuilds an obfuscated string from the encoded byte table.
    private static String decode(final int charSeed, final int lengthSeed, final int indexSeed) {
        // Writes 3 * lengthSeed + 8 bytes, starting with 115 - 3 * charSeed. Each next byte is the
        // previous byte plus the next table byte plus 1, with reads from index 3 * indexSeed + 4
        // upward. For example, a lengthSeed of 1 gives 11 characters. This method does not intern
        // the result; the constructor does.
        int sourceIndex = 3 * indexSeed;
        sourceIndex += 4;
        int current = 115 - 3 * charSeed;
        int last = 3 * lengthSeed;
        last += 8;
        int outIndex = 0;
        final byte[] source = PreferenceStore.encodedBytes;
        final byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = current;
            delta = last;
            emit = false;
        }
        else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[outIndex] = (byte) current;
                if (outIndex == last) {
                    return new String(out, 0);
                }
                previous = current;
                outIndex++;
                delta = source[sourceIndex];
                emit = false;
                continue;
            }
            sourceIndex++;
            current = previous + delta + 1;
            emit = true;
        }
    }
}
