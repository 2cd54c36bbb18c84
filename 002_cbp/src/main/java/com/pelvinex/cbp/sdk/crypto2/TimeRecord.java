/*
 * Holds a string and a long as plain bean fields, and toString renders both between three labels
 * that are rebuilt on each call from the LABELS byte table.
 */
package com.pelvinex.cbp.sdk.crypto2;

public class TimeRecord {
    private String dimensionOfTime;

    private long randomNumber2;

    public String getDimensionOfTime() {
        return dimensionOfTime;
    }

    public void setDimensionOfTime(String dimensionOfTime) {
        this.dimensionOfTime = dimensionOfTime;
    }

    public long getRandomNumber2() {
        return randomNumber2;
    }

    public void setRandomNumber2(long randomNumber2) {
        this.randomNumber2 = randomNumber2;
    }

    @Override
    public String toString() {

        // Each decode call rebuilds its text afresh. The first seed comes from labelKey, so
        // changing labelKey or LABELS changes this output.
        return
            decode(22,-LABELS[13],(labelKey&184)).intern() + dimensionOfTime
            + decode(LABELS[37],LABELS[26],LABELS[32]).intern() + randomNumber2
            + decode(LABELS[32],-LABELS[13],49).intern();

    }

    // Decodes a string of count + 1 characters from LABELS.
    @SuppressWarnings("SpellCheckingInspection")
    private static String decode(int count, int start, int seed) {
        byte[] out = new byte[1+count];
        // Byte 0 is seed+44, and byte k adds LABELS[start+4+k]+6. For example, count 2 with start
        // 0 reads LABELS[5] and LABELS[6]. An index past the table's end throws.
        for (int pos=0, value=seed+44, index=start+4; ;) {
            index++; out[pos++] = (byte)(value); if (pos == 1+count) { return new String(out,0); } value = value+(LABELS[index] + 6);
        }
    }

    // Labels are used for a toString() method to be obfuscated.
    private static final byte[] LABELS =
            {
                    12,33,-111,108,-18,76,-23,7,-16,5,
                    -8,-37,33,-14,-17,-3,7,-70,5,27,
                    -11,-10,-13,-75,53,3,-1,-2,-14,3,
                    -1,-16,0,-7,-37,17,-24,15,-2,-14,
                    -46
            };

    private static int labelKey = 110;
}
