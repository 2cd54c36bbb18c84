/*
 * Holds one lazily built, process-wide map from each Environment constant to its endpoint string.
 * getInstance creates the repo once under a class lock, fills the map through init, and only then
 * publishes it, so getEndpoint always reads a complete map. Each endpoint string is rebuilt at
 * startup by decodeString from the packed byte table, using a start offset, a first character and
 * a length derived from the call's arguments.
 */
package com.pelvinex.cbp.sdk.facade.environment;

import java.util.HashMap;

/**
 * Environment Repo
 */
public class EnvironmentRepo {
    /**
     * Volatile so that a thread seeing a non-null instance in the unlocked check also sees the map
     * that init filled before the assignment.
     */
    protected static volatile EnvironmentRepo instance;
    /**
     * Packed source for all endpoint strings; each string is a contiguous run of deltas read by
     * decodeString, so changing one byte changes every string whose run covers it.
     */
    private static final byte[] encodedEndpoints = new byte[]{59, 91, -112, -8, 13, 1, -3, 4, -56, -10, 1, 59, 6, 7, -69, 68, -15, -50, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 69, -17, 14, -9, -1, 14, 10, -73, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 67, -15, -47, -2, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 54, 2, 18, -67, -3, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 59, 6, 7, -65, -3, 68, -15, -50, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 54, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 59, 6, 7, -69, 55, 2, 18, -71, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 54, 2, 18, -65, -5, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 67, -15, -45, -4, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 54, 2, 18, -66, -4, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 54, 2, 18, -68, -2, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 67, -15, -46, -3, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1, 13, 1, -3, 4, -56, -10, 1, 53, 3, 14, 3, -66, -2, 55, 6, -1, 3, 12, -18, 12, -61, 73, -12, 11, -17, -50, 54, 13, -1};
    /**
     * Written only inside init, before the instance is published; getEndpoint only reads it
     * afterwards.
     */
    private HashMap<Environment, String> endpointMap = new HashMap<Environment, String>();
    private static int decodeKey = 22;

    private EnvironmentRepo() {
    }

    public static EnvironmentRepo getInstance() {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two racing threads from each building a repo.
        if (null == instance) {
            synchronized (EnvironmentRepo.class) {
                if (null == instance) {
                    EnvironmentRepo repo = new EnvironmentRepo();
                    repo.init();
                    // Assigned only after init returns, so no other thread can obtain a repo whose
                    // map is still being filled.
                    instance = repo;
                }
            }
        }
        return instance;
    }

    private void init() {
        // Each put decodes one string: the first argument sets where reading starts in the byte
        // table (343 minus it), the second sets the first character, and the third sets the length
        // (32 minus it).
        endpointMap.put(Environment.DEV1, decodeString(encodedEndpoints[18], encodedEndpoints[5] - 1, encodedEndpoints[21]));
        endpointMap.put(Environment.DEV2, decodeString(251, encodedEndpoints[5] - 1, encodedEndpoints[21]));
        endpointMap.put(Environment.DEV3, decodeString(83, encodedEndpoints[5] - 1, encodedEndpoints[21]));
        endpointMap.put(Environment.DEV4, decodeString(138, encodedEndpoints[5] - 1, encodedEndpoints[21]));
        endpointMap.put(Environment.CERT1, decodeString(encodedEndpoints[5] - 1, encodedEndpoints[5] - 1, encodedEndpoints[100]));
        endpointMap.put(Environment.QA1, decodeString(decodeKey | 0x100, encodedEndpoints[5] - 1, encodedEndpoints[7]));
        endpointMap.put(Environment.QA2, decodeString(decodeKey + 5, encodedEndpoints[5] - 1, encodedEndpoints[7]));
        endpointMap.put(Environment.QA3, decodeString(110, encodedEndpoints[5] - 1, encodedEndpoints[7]));
        endpointMap.put(Environment.QAINT, decodeString(339, encodedEndpoints[5] - 1, encodedEndpoints[5]));
        endpointMap.put(Environment.QAINT2, decodeString(decodeKey | 0xc9, encodedEndpoints[5] - 1, encodedEndpoints[5] - 1));
        endpointMap.put(Environment.DEVINT, decodeString(169, encodedEndpoints[5] - 1, encodedEndpoints[5] - 1));
        endpointMap.put(Environment.SANDBOX, decodeString(309, encodedEndpoints[5] - 1, encodedEndpoints[5] - 1));
        endpointMap.put(Environment.PROD, decodeString(192, encodedEndpoints[5] - 1, -encodedEndpoints[3]));
    }

    /**
     * Returns the endpoint registered for the given environment.
     */
    public String getEndpoint(Environment environment) {
        // Returns null for any environment that init did not register, including a null argument.
        return endpointMap.get(environment);
    }

    // Decodes a string from encodedEndpoints; each next char is the previous one plus a delta minus one.
    private static String decodeString(final int value, final int arrayLength, final int keyIndex) {
        // The first output byte is 104 - 2 * arrayLength, and delta reading begins at index 343 -
        // value, so value 309 starts at index 34.
        int current = 104 - 2 * arrayLength;
        int index = 343 - value;
        byte[] data = encodedEndpoints;
        // The output holds 32 - keyIndex bytes; last is then lowered to the final valid position,
        // and reaching it ends the loop.
        int last = 32 - keyIndex;
        int position = 0;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = index;
            delta = last;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[position] = (byte) current;
                if (position == last) {
                    // The two-argument String constructor takes each byte as a char's low eight
                    // bits with a zero high byte; intern returns the pooled copy, so equal results
                    // share one instance.
                    return new String(out, 0).intern();
                }
                position++;
                previous = current;
                // The delta is read before index advances, so the byte at the starting index
                // produces the second character.
                delta = data[index];
                emit = false;
                continue;
            }
            index++;
            // The next character is previous plus delta minus one: previous 100 with delta 3 gives
            // 102, and a delta of 1 repeats the character.
            current = previous + delta - 1;
            emit = true;
        }
    }
}
