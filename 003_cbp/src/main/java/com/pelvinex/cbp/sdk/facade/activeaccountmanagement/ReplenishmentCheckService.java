/*
 * Runs as an Android service that, on each start, asks ReplenishmentCheckManager for the keys of
 * usable tokens in TokenStore. When any exist, it starts another service in this app's package
 * with that list attached as an extra.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinex.cbp.sdk.storage.TokenStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

public class ReplenishmentCheckService extends Service {

    private static final String TAG = ReplenishmentCheckService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        TokenStore tokenStore = new TokenStore(this.getApplicationContext());
        ArrayList<TokenKey> tokens = new ReplenishmentCheckManager(tokenStore).getListOfTokensForReplenishment();

        // An empty list starts nothing.
        if (tokens.size() > 0) {
            Intent service = new Intent(decodeString(stringTable[17] + 1, stringTable[17] + 1, -stringTable[17]).intern());
            service.putExtra(decodeString(-stringTable[17], -stringTable[17], -stringTable[17] - 1).intern(), tokens);
            service.setPackage(getPackageName());
            startService(service);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private static int tableSeed = 203;

    private static final byte[] stringTable = {
            0x1d,-70,107,-94,9,-5,-66,69,-16,7,-21,-54,50,-4,11,-69,0x30,-1,0x0e,-14,
            3,-4,-67,0x21,-16,8,-7,-10,6,-8,7,-14,-8,-7,-9,0x06,2,
    };

    /**
     * The buffer holds 23 times lengthFactor plus 6 bytes, so lengthFactor 0 gives 6 bytes and 1
     * gives 29. The first byte is 99 minus 15 times valueFactor, and each later byte adds the next
     * table entry plus 3. Reading starts at 28 times indexFactor plus 4.
     */
    private static String decodeString(int indexFactor , int valueFactor , int lengthFactor) {

        int realLen =lengthFactor *23  + 6 ;
        int j = 0;
        byte [] buf = new byte [ realLen ];
        int tableIndex = indexFactor * 28 + 4;
        int value = 99 - valueFactor * 15;

        while (true) {
            buf[j] = (byte) value;
            // The post-increment compares j before bumping it, so the loop stops right after the
            // last index is written.
            if (j++ == realLen - 1) break;
            value = value + stringTable[tableIndex] + 3;
            tableIndex++;
        }

        return new String(buf, 0);
    }

}
