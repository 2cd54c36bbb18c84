/*
 * Reads every stored token through TokenDbStore, collects each TokenKey, and when at least one key
 * exists logs a message and starts a service in this package with the key list as an extra. The
 * log text, the intent action and the extra name are all rebuilt at run time by decodeString from
 * the static byte table, using seeds that are also read from that table. The table and the call
 * arguments must therefore change together. The service returns the superclass start result and
 * does not support binding.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.storage.TokenDbStore;

import java.util.ArrayList;
import java.util.List;

// Collects the keys of all stored tokens and, if there are any,
// hands them over to another service of this package
public class CheckStatusInitiatorService extends Service {
    private static final String TAG = CheckStatusInitiatorService.class.getSimpleName();
    /**
     * The byte table is read in two ways: decodeString uses its entries as consecutive deltas, and
     * onStartCommand reads entries 13 and 24 as seeds. Changing any entry alters every string
     * built across it, and may also change those seeds.
     */
    private static final byte[] encodedStrings = {122, -99, -88, 100, -5, -4, -6, 9, 17, -20, -6, 20, 6, -25, 9, 3, 13, -28, 5, -3,
            -2, 8, 20, -12, 1, -19, 19, 1, -2, 12, -2, -63, 72, -13, 10, -18, -51, 53, -1, 14, -66, 51, 2, 17, -11, 6,
            -1, -64, 21, 5, -3, -2, 8, 20, -12, 1, -19, 19, 1, -2, 35, 9, -9, 5, -7, -71, 33, 2, 17, -11, 6, -1, 17,
            -28, 5, -3, -2, 8, 20, -12, 1, -19, 19, 1, -2};
    private static int decodeSeed = 212;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command loads all tokens again, and an empty store skips the hand-off
        // entirely.
        final List<TokenData> tokens = new TokenDbStore(getApplicationContext()).getAllTokens();
        ArrayList<TokenKey> tokenKeyList = new ArrayList<>();
        for(TokenData tokenData : tokens){
            tokenKeyList.add(tokenData.getTokenKey());
        }
        // Only a non-empty key list is forwarded, so the receiving service is never started with
        // nothing to process.
        if(tokenKeyList.size() > 0) {
            int logSeed = encodedStrings[24] - 1;
            SdkLogger.log(TAG, decodeString(56, logSeed, logSeed | 0x1d).intern());
            int actionOffset = -encodedStrings[13];
            byte actionSeed = encodedStrings[24];
            Intent i = new Intent(decodeString(actionOffset, actionSeed, actionSeed - 1).intern());
            int extraSeed = encodedStrings[24] - 1;
            i.putExtra(decodeString(extraSeed, extraSeed, extraSeed | 0xf).intern(), tokenKeyList);
            // setPackage limits intent resolution to components of this app's own package.
            i.setPackage(getPackageName());
            startService(i);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    // Builds a string from the encoded byte table
    private static String decodeString(int offset, int lengthFactor, int keySeed) {
        // The output is lengthFactor*6+26 bytes long, and its first byte is 99-keySeed. Each later
        // byte is the previous byte plus the next table entry, and reading starts at entry
        // offset+4. For example, lengthFactor 1 gives 32 bytes and consumes 31 consecutive
        // entries, so the range must stay inside the table.
        int length = lengthFactor * 6;
        length += 26;
        int key = 99 - keySeed;
        int index = 0;
        byte[] source = encodedStrings;
        offset += 4;

        byte[] chars = new byte[length];
        length--;

        int prev = 0;
        int cur = 0;
        boolean flag;
        // encodedStrings always refers to a non-null array, so the flag starts true and the first
        // byte written is the initial key.
        if (source == null) {
            prev = length;
            cur = key;
            flag = false;
        } else
            flag = true;

        while (true) {
            if (flag) {
                chars[index] = (byte) key;
                if (index == length)
                    return new String(chars, 0);
                prev = key;
                index++;
                cur = source[offset];
                flag = false;
            } else {
                offset++;
                key = prev + cur;
                flag = true;
            }
        }
    }
}
