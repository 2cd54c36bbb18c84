/*
 * Runs as a start-only Android service that, on each start, collects every stored token's key
 * through TokenStore. When at least one key exists, it logs a message and starts another service
 * in this app's package with the keys attached. The intent action, the extra name and the log text
 * are all built at runtime by decodeString.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.storage.TokenStore;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;
import java.util.List;

public class CheckStatusInitiatorService extends Service {

    private static final String TAG = CheckStatusInitiatorService.class.getSimpleName();


    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind, so the service is reached only through
        // startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        TokenStore tokenStore = new TokenStore(this.getApplicationContext());

        ArrayList<TokenKey> checkLiveStatusTokens = new ArrayList<>();


        List<TokenData> tokenDataList = tokenStore.listTokenData();

        // Every listed token is collected whatever its status, unlike the usable-only filter in
        // ReplenishmentCheckManager.
        for (TokenData tokenData : tokenDataList) {
            TokenKey tokenKey = tokenData.getTokenKey();
            checkLiveStatusTokens.add(tokenKey);
        }

        if (checkLiveStatusTokens.size() > 0) {

            Log.log(TAG, decodeString(stringTable[13] - 1, stringTable[2], stringTable[13]).intern());

            // setPackage restricts delivery to this app, and the ArrayList travels through the
            // Serializable putExtra overload.
            Intent service = new Intent(decodeString(stringTable[48] + 1, stringTable[30], stringTable[30] + 1).intern());
            service.putExtra(decodeString(-stringTable[14], -stringTable[14] | 0x10, stringTable[13]).intern(), checkLiveStatusTokens);
            service.setPackage(getPackageName());
            startService(service);
        }


        return super.onStartCommand(intent, flags, startId);
    }

    private static int tableSeed = 227;

    private static final byte[] stringTable = {
            0x40, 0x6c, 0x37, -16, -12, 0x02, 0x3f, -72, 0x0d, -10, 0x12, 0x33, -53, 0x01, -14, 0x42, // 0
            -51, -2, -17, 0x0b, -6, 0x01, 0x40, -21, -5, 0x03, 0x02, -8, -20, 0x0c, -1, 0x13, -19, // 16
            -1, 0x02, 0x05, 0x04, 0x06, -9, -17, 0x14, 0x06, -20, -6, 0x19, -9, -3, -13, 0x1c, -5, // 33
            0x03, 0x02, -8, -20, 0x0c, -1, 0x13, -19, -1, 0x02, -35, -9, 0x09, -5, 0x07, 0x47, -33, // 50
            -2, -17, 0x0b, -6, 0x01, -17, 0x1c, -5, 0x03, 0x02, -8, -20, 0x0c, -1, 0x13, -19, -1, // 67
            0x02, // 84
    };

    /**
     * The first byte is value plus 70, and each later byte subtracts the next table entry. The
     * output length is 32 minus 6 times lengthFactor, so lengthFactor 5 gives 2 bytes and 6 or
     * more throws.
     */
    private static String decodeString(int value, int tableIndex, int lengthFactor) {

        value += 70;
        int realLen = 32 - lengthFactor * 6;
        int j = 0;
        byte[] table = stringTable;
        // tableIndex is raised by 4 here and again before each read, so the first entry used is at
        // the argument plus 5.
        tableIndex += 4;
        byte[] buf = new byte[realLen];

        while (true) {
            buf[j] = (byte) value;
            if (j == realLen - 1) break;
            tableIndex++;

            value = value - table[tableIndex];
            j++;
        }

        // This version does not intern its result, so each caller interns it itself.
        return new String(buf, 0);
    }

}
