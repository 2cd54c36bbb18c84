/*
 * Builds a replenishment manager over the token store and asks it for two lists. The first holds
 * tokens whose usage tracker reports eligibility, and the second holds active tokens that the
 * store marks as replenishable. Each non-empty list is sent in its own intent to a service in this
 * app's package, and both intents carry their keys under the same decoded extra name. All action
 * and extra strings are rebuilt by the private decode routine from this class's byte table. Both
 * lists are recomputed on every start command.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinex.cbp.sdk.database.SqliteTokenStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.util.ArrayList;

/**
 * The Class ReplenishmentCheckService.
 */
public class ReplenishmentCheckService extends Service {

    /** The Constant TAG. */
    private static final String TAG = ReplenishmentCheckService.class.getSimpleName();

    /**
     * Instantiates a new replenishment check service.
     */
    public ReplenishmentCheckService() {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service works only through startService.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The returned instance is discarded; the call runs only for its side effect, before the
        // store and manager are created.
        ContextHelper.getInstance(getApplicationContext());
        SqliteTokenStore helper = new SqliteTokenStore(getApplicationContext());
        ReplenishmentCheckManager replenishHelper = new ReplenishmentCheckManager(helper);
        // Walks all token details and keeps a key only when that token's tracker passes
        // isEligible.
        ArrayList<TokenKey> tokenKeyList = replenishHelper.getListOfTokensForReplenishment();
        // An empty result sends no intent.
        if (tokenKeyList.size() > 0) {
            int actionSeed = encodedBytes[22] + 1;
            Intent replenishIntent = new Intent(decode(actionSeed, actionSeed, actionSeed | 0x17).intern());
            int extraSeed = -encodedBytes[22];
            // The arguments are identical to the extra name used for the ODA intent below, so both
            // requests share one extra name.
            replenishIntent.putExtra(decode(extraSeed, extraSeed | 0x24, encodedBytes[22] + 1).intern(), tokenKeyList);
            // Keeps the implicit intent inside this app's package.
            replenishIntent.setPackage(getPackageName());
            startService(replenishIntent);
        }
        // ODA tokens
        ArrayList<TokenKey> odaTokenKeyList = replenishHelper.getListOfODATokensForReplenishment();
        if (odaTokenKeyList.size() > 0) {
            int actionSeed = encodedBytes[22] + 1;
            // Uses the same value seed as the first action but its own index and length seeds.
            Intent replenishIntent = new Intent(decode(actionSeed, actionSeed | 0x20, encodedBytes[31]).intern());
            int extraSeed = -encodedBytes[22];
            replenishIntent.putExtra(decode(extraSeed, extraSeed | 0x24, encodedBytes[22] + 1).intern(), odaTokenKeyList);
            replenishIntent.setPackage(getPackageName());
            startService(replenishIntent);
        }
        // Returns the superclass's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Supplies both the seed entries read above and the per-byte differences consumed by decode.
     */
    private static final byte[] encodedBytes = {124, -59, 77, -104,
            -8, -7, -9, 6, 2, 9, -5, -66, 69, -16,
            7, -21, -54, 50, -4, 11, -69, 48, -1,
            14, -14, 3, -4, -67, 30, -14, -6, 27,
            -16, -16, 8, -7, -10, 6, -8, 7, -14, 9,
            -5, -66, 69, -16, 7, -21, -54, 50, -4,
            11, -69, 48, -1, 14, -14, 3, -4, -67,
            33, -16, 8, -7, -10, 6, -8, 7, -14};
    private static int seed = 185;

    /** Rebuilds a string from the encoded byte table. */
    private static String decode(int valueSeed, int indexSeed, int lengthSeed) {
        // Output length is lengthSeed plus six, e.g. 10 gives 16 bytes; a seed below -6 makes the
        // size negative.
        int length = lengthSeed + 6;
        // Reads start one past 40 - indexSeed, since index is incremented before each lookup.
        int index = 40 - indexSeed;
        int position = 0;
        byte[] source = encodedBytes;
        // The first byte is 99 minus 15 times valueSeed, e.g. a seed of 1 gives 84; the (byte)
        // cast keeps only the low eight bits.
        int value = 99 - valueSeed * 15;
        byte[] bytes = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = length;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                bytes[position++] = (byte) value;
                index++;
                if (position == length) {
                    return new String(bytes, 0);
                }
                previous = value;
                delta = source[index];
                emit = false;
                continue;
            }
            // Each next byte is the previous byte plus the table entry plus 3, e.g. 84 and an
            // entry of -4 give 83.
            value = previous + delta + 3;
            emit = true;
        }
    }
}
