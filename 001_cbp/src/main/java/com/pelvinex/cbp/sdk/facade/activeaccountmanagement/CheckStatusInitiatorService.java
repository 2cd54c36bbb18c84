/*
 * Reads every token from the SQLite token store, collects their keys and, when there is at least
 * one, logs a decoded message and starts a service in this app's package with the keys attached.
 * The intent action, the extra name and the log text are all rebuilt at run time by the private
 * decode routine from one shared byte table. The seeds passed to decode choose which string comes
 * back. Binding is refused, so the service is used only by starting it.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.database.SqliteTokenStore;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CheckStatusInitiatorService collects the keys of all stored tokens
 * and starts the check status service for them.
 *
 */
public class CheckStatusInitiatorService extends Service {

    /** The Constant TAG. */
    private static final String TAG = CheckStatusInitiatorService.class.getSimpleName();

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind.
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SqliteTokenStore helper = new SqliteTokenStore(getApplicationContext());
        // Keys are collected from whatever getAllTokenData returns, with no filtering here.
        List<TokenData> eligibleTokenList = helper.getAllTokenData();
        ArrayList<TokenKey> tokenKeys = new ArrayList<>();
        for (TokenData tokenData : eligibleTokenList) {
            tokenKeys.add(tokenData.getTokenKey());
        }
        // An empty store starts nothing, so no intent is sent with an empty key list.
        if (tokenKeys.size() > 0) {
            // Seeds come from fixed entries of the byte table, so editing any table entry changes
            // the strings decoded here.
            byte logSeed = encodedBytes[13];
            SdkLogger.logError(TAG, decode(logSeed, logSeed | 0x1c, encodedBytes[13] - 1).intern());
            int actionSeed = encodedBytes[13] - 1;
            Intent checkStatusIntent = new Intent(decode(actionSeed, actionSeed, actionSeed | 0x38).intern());
            byte extraSeed = encodedBytes[13];
            checkStatusIntent.putExtra(decode(extraSeed, extraSeed | 0xe, encodedBytes[44]).intern(), tokenKeys);
            // Limiting the intent to this app's own package lets a service be started by action
            // alone.
            checkStatusIntent.setPackage(getPackageName());
            startService(checkStatusIntent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by every decode call: some entries also supply seeds, and the others are successive
     * differences between output bytes.
     */
    private static final byte[] encodedBytes = {21, 67, -47, 36, -12, 2, 63, -72, 13, -10,
            18, 51, -53, 1, -14, 66, -51, -2, -17, 11, -6, 1, 64, -21,
            -5, 3, 2, -8, -20, 12, -1, 19, -19, -1, 2, 5, 4, 6, -9,
            -17, 20, 6, -20, -6, 25, -9, -3, -13, 28, -5, 3, 2,
            -8, -20, 12, -1, 19, -19, -1, 2, -35, -9, 9, -5,
            7, 71, -33, -2, -17, 11, -6, 1, -17, 28, -5, 3, 2, -8,
            -20, 12, -1, 19, -19, -1, 2};
    private static int seed = 195;

    /** Rebuilds a string from the encoded byte table. */
    private static String decode(int lengthSeed, int valueSeed, int indexSeed) {
        int value = 99 - valueSeed;
        // Length falls by six for each unit of lengthSeed, e.g. 1 gives 26 bytes; a seed above 5
        // makes the size negative and throws NegativeArraySizeException.
        int length = 32 - lengthSeed * 6;
        int position = 0;
        byte[] source = encodedBytes;
        // Table reads begin one past 59 - indexSeed, because index is incremented before each
        // lookup.
        int index = 59 - indexSeed;
        byte[] bytes = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = index;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                // The first byte is the seed-derived value itself; only later bytes come from the
                // table.
                bytes[position++] = (byte) value;
                index++;
                if (position == length) {
                    // String(byte[], int) with a high byte of 0 maps each byte to the char with
                    // the same low eight bits, so no charset is involved.
                    return new String(bytes, 0);
                }
                previous = value;
                delta = source[index];
                emit = false;
                continue;
            }
            // Each following byte is the previous byte minus the next table entry, e.g. 100 and an
            // entry of 3 give 97.
            value = previous - delta;
            emit = true;
        }
    }
}
