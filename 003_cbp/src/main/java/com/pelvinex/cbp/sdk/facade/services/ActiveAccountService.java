/*
 * Base class for started Android services. On each start, onStartCommand creates a new Handler and
 * hands the call to the subclass's processCommand, whose return value goes back to the system. The
 * class also sets up shared static state once, when it is first loaded: a date formatter with a
 * fixed pattern and time zone, and a table of three retry delays that subclasses use to schedule
 * retries.
 */
package com.pelvinex.cbp.sdk.facade.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

abstract class ActiveAccountService extends Service {
    protected Handler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A Handler made with no Looper argument binds to the calling thread's looper, here the
        // service's main thread. Every start replaces the field, but runnables that were already
        // posted keep the Handler they were given.
        handler = new Handler();

        return processCommand(intent, flags, startId);
    }

    protected abstract int processCommand(Intent intent, int flags, int startId);

    protected static final DateFormat formatter;

    protected static final long[] delayedTime;

    private static final byte[] STRING_DATA = {0, -92, -92, 87, 8, -8, 9, 9, 9, -67, 41, 9, -23, 64, 9, -59, 49, 9,
            -5, 60, 9, -42, 66, 9};
    private static int stringSeed = 44;

    static {
        formatter = new SimpleDateFormat(decodeString(0, 0, 1).intern());
        // The delays are 30, 60 and 120 seconds in milliseconds. CheckStatusService indexes this
        // table by retry count, so its length is also the maximum number of retries.
        delayedTime = new long[]{
                30 * 1000,
                60 * 1000,
                120 * 1000
        };
        formatter.setTimeZone(TimeZone.getTimeZone(decodeString(1, 1, 0).intern()));
    }

    // Decodes an obfuscated string constant from STRING_DATA
    private static String decodeString(int valueSeed, int indexSeed, int lengthSeed) {
        byte[] data = STRING_DATA;
        int index = 5 - 2 * indexSeed;
        // The output has 16*lengthSeed+3 bytes. The first byte is 121-36*valueSeed, and each later
        // byte adds data[index]-9 to the one before it. The index must stay inside STRING_DATA, or
        // the call throws ArrayIndexOutOfBoundsException.
        int length = (lengthSeed << 4) + 3;
        int value = 121 - valueSeed * 36;
        int pos = 0;
        byte[] bytes = new byte[length];
        int last = length - 1;
        while (true) {
            index++;
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0);
            }
            value = value + data[index] - 9;
            pos++;
        }
    }
}
