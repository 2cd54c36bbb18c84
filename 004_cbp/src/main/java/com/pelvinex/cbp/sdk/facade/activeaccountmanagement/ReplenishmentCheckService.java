/*
 * Runs both checks of ReplenishmentCheckManager against a TokenDbStore. For each non-empty result,
 * it starts a service in this package whose action and extra name are decoded from the byte table.
 * The two lists go out under different decoded actions but the same extra name. ContextHelper is
 * given the application context before storage is opened.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.storage.TokenDbStore;

import java.util.ArrayList;

// Scans the database for tokens that need replenishment and, if there are any,
// sends their keys to other services of this package
public class ReplenishmentCheckService extends Service {
    private static final String TAG = ReplenishmentCheckService.class.getSimpleName();
    private static final byte[] encodedStrings = {0, -92, -92, 87, 8, 7, 9, -6, -2, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69,
            -48, 1, -14, 14, -3, 4, 67, -30, 14, 6, -27, 16, 16, -8, 7, 10, -6, 8, -7, 14, -9, 5, 66, -69, 16, -7, 21,
            54, -50, 4, -11, 69, -48, 1, -14, 14, -3, 4, 67, -33, 16, -8, 7, 10, -6, 8, -7, 14};
    private static int decodeSeed = 50;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The returned instance is discarded, so the call is kept only for what getInstance does
        // with the application context.
        ContextHelper.getInstance(getApplicationContext());
        final TokenDbStore tokenDao = new TokenDbStore(getApplicationContext());

        final ReplenishmentCheckManager replenishmentCheckManager = new ReplenishmentCheckManager(tokenDao);
        final ArrayList<TokenKey> tokenKeyList = replenishmentCheckManager.getListOfTokensForReplenishment();
        if(tokenKeyList.size() > 0) {
            // The action is decoded with offset 36 and two table entries as seeds. The second
            // intent below passes a different offset, so it gets a different action string.
            Intent i = new Intent(decodeString(36, encodedStrings[18], encodedStrings[0]).intern());
            // The extra name is decoded with the same arguments as in the second intent, so both
            // receivers read their list under one key.
            i.putExtra(decodeString(-encodedStrings[22], -encodedStrings[31], encodedStrings[22]).intern(), tokenKeyList);
            i.setPackage(getPackageName());
            startService(i);
        }

        // The second check runs even when the first list was empty, so the two dispatches are
        // independent.
        final ArrayList<TokenKey> odaTokenKeyList = replenishmentCheckManager.getListOfODATokensForReplenishment();
        if(odaTokenKeyList.size() > 0) {
            Intent i = new Intent(decodeString(encodedStrings[18], encodedStrings[0], encodedStrings[0]).intern());
            i.putExtra(decodeString(-encodedStrings[22], -encodedStrings[31], encodedStrings[22]).intern(), odaTokenKeyList);
            i.setPackage(getPackageName());
            startService(i);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Builds a string from the encoded byte table
    private static String decodeString(int offset, int lengthSeed, int keyFactor) {
        // The output is 33-lengthSeed bytes long, and its first byte is 99-15*keyFactor. Each
        // later byte is the previous byte minus the next table entry plus 3. Because offset is
        // incremented before each read, reading starts at entry offset+5. For example, lengthSeed
        // 30 yields 3 bytes from two entries.
        int index = 0;
        int key = 99 - keyFactor * 15;
        byte[] source = encodedStrings;
        int length = 33 - lengthSeed;
        offset += 4;

        byte[] chars = new byte[length];
        length--;

        int prev = 0;
        int cur = 0;
        boolean flag;
        if (source == null) {
            prev = offset;
            cur = key;
            flag = false;
        } else
            flag = true;

        while (true) {
            if (flag) {
                chars[index] = (byte) key;
                // index++ compares the old index, so the method returns just after writing the
                // last slot of the array.
                if (index++ == length)
                    return new String(chars, 0);
                prev = key;
                offset++;
                cur = source[offset];
                flag = false;
            } else {
                key = prev - cur + 3;
                flag = true;
            }
        }
    }
}
