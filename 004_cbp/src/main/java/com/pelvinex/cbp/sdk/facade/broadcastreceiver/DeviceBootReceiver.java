/*
 * Responds to one broadcast action, whose name is rebuilt from the byte table on every receive. On
 * a match it gives ContextHelper the application context and calls SchedulerUtil with 600000L,
 * which is ten minutes if read as milliseconds. Any other action is ignored.
 */
package com.pelvinex.cbp.sdk.facade.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;

// sets up the replenishment scheduler when the expected broadcast action arrives
public class DeviceBootReceiver extends BroadcastReceiver {
    private static final String TAG = DeviceBootReceiver.class.getSimpleName();
    private static final byte[] encodedStrings = {111, 3, 1, -25, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22,
            -6, 11, 4, -59, 25, 18, 5, 10, 16, -23, 17, 3, 8, 1, -2, 20, -10, 4};
    private static int decodeSeed = 37;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A single table entry serves as all three decode factors.
        byte seed = encodedStrings[9];
        // equals is called on the intent's action, so that action must be non-null. The decoded
        // string is only the argument.
        if(intent.getAction().equals(decodeString(seed, seed, seed).intern())){
            ContextHelper.getInstance(context.getApplicationContext());
            // start the scheduler (interval in milliseconds)
            SchedulerUtil.setupReplenishmentScheduler(600000L);
        }
    }

    // Builds a string from the encoded byte table
    private static String decodeString(int lengthFactor, int keyFactor, int offsetFactor) {
        // The key starts at 3*keyFactor+97, the length is 4*lengthFactor+36, and reading starts at
        // entry 4*offsetFactor+4. Each later byte is the previous byte plus the entry minus 5. For
        // example, with all factors 0 this reads entries 4 through 38, which is the last entry of
        // this 39-byte table, so larger factors would read past its end.
        int key = 3 * keyFactor;
        key += 97;
        byte[] source = encodedStrings;
        int length = 4 * lengthFactor;
        length += 36;
        int index = 0;
        int offset = 4 * offsetFactor;
        offset += 4;

        byte[] chars = new byte[length];
        length--;

        int prev = 0;
        int cur = 0;
        boolean flag;
        if (source == null) {
            prev = offset;
            cur = length;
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
                key = prev + cur - 5;
                flag = true;
            }
        }
    }
}
