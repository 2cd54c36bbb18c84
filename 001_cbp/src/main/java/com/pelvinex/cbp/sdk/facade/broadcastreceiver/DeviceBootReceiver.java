/*
 * Acts on a broadcast only when its action equals a string decoded from this class's byte table.
 * For that action it first initialises the context helper with the application context, then
 * schedules replenishment with a ten-minute value. Every other action is ignored.
 */
package com.pelvinex.cbp.sdk.facade.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;

/**
 * The Class DeviceBootReceiver.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    /** The Constant TAG. */
    private static final String TAG = DeviceBootReceiver.class.getSimpleName();

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        byte actionSeed = encodedBytes[9];
        // intern() returns the canonical instance, but equals compares content, so the match does
        // not depend on interning.
        if (intent.getAction().equals(decode(actionSeed, actionSeed, actionSeed).intern())) {
            // The returned helper is discarded; only the side effect of the call is needed before
            // scheduling.
            ContextHelper.getInstance(context.getApplicationContext());
            // 10 * MINUTE_IN_MILLIS is 600,000 milliseconds.
            SchedulerUtil.setupReplenishmentScheduler(10 * DateUtils.MINUTE_IN_MILLIS);
        }
    }

    private static final byte[] encodedBytes = {50, 121, 17, -18,
            -18, 5, -19, -2, 1, 0, 49, -64, -10, -11, 10, -14,
            -11, 65, -56, -7, -22, 6, -11, -4, 59, -25, -18, -5,
            -10, -16, 23, -17, -3, -8, -1, 2, -20, 10, -4};
    private static int seed = 131;

    /** Rebuilds a string from the encoded byte table. */
    private static String decode(int indexSeed, int lengthSeed, int valueSeed) {
        int value = 97 - 4 * valueSeed;
        int index = 3 - 2 * indexSeed;
        // Array size is 4 * lengthSeed + 36, e.g. 1 gives 40, and last then becomes the final
        // index, 39.
        int last = 4 * lengthSeed;
        last += 36;
        byte[] source = encodedBytes;
        int position = 0;
        byte[] bytes = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = last;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                bytes[position] = (byte) value;
                index++;
                // The loop stops right after writing the byte at the final index, so exactly last
                // + 1 bytes are produced.
                if (position == last) {
                    return new String(bytes, 0);
                }
                previous = value;
                position++;
                delta = source[index];
                emit = false;
                continue;
            }
            // Next byte = previous - entry - 5, e.g. 100 and an entry of 2 give 93.
            value = previous - delta - 5;
            emit = true;
        }
    }
}
