/*
 * Keeps a token's state: a TokenCounter, a sequence number, the key, label, region, locale, an
 * active flag and a retry count. toString starts from the counter's own text and then puts a label
 * before each field. decode rebuilds each label from the static byte table, with seeds taken from
 * table entries and encodingSeed.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class TokenStateInfo
{
    private TokenCounter tokenCounter;
    private int sequence;
    private TokenKey tokenKey;
    private String label;
    private String region;
    private String locale;
    private boolean active;
    private int retryCount;
    private static final byte[] encodedStrings = {53, -68, 99, 30, -92, 92, -35, -51, 9, 40, -41, -6, 11, -11, -5,
            63, 26, -92, 92, -41, -42, 29, -15, -13, 9, 3, -3, 4, 1, 42, 26, -92, 92, -77, 12, -23, 36, -34, 10, 50, 26,
            92, -51, -18, -7, 7, 2, -17, 15, 1, 33, -30, -17, 14, 16, -27, 4, 6, -9, 35, -26, -20, 63, 26, -92, 92, -37,
            -41, -8, 13, -9, 3, 1, 1, 8, -9, -6, 58, 26, -92, 92, -35, -37, 3, 2, -8, 24, -33, 19, -19, -1, 2, 35, -21,
            -13, 9, -6, 11, 42, 26, -92, 92, -35, -51, 9, 25, -37, 9, 11, 43, 26};
    /**
     * toString passes this to decode as an argument. Because it is static and not final, changing
     * it changes that label for every instance.
     */
    private static int encodingSeed = 56;

    public TokenCounter getTokenCounter()
    {
        return tokenCounter;
    }

    public void setTokenCounter(TokenCounter tokenCounter)
    {
        this.tokenCounter = tokenCounter;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public TokenKey getTokenKey()
    {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey)
    {
        this.tokenKey = tokenKey;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getLocale()
    {
        return locale;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    @Override
    public String toString()
    {
        // Throws NullPointerException when no TokenCounter has been set; a null tokenKey, label,
        // region or locale prints as "null" instead.
        StringBuilder builder = new StringBuilder().append(tokenCounter.toString());
        int indexSeed = -encodedStrings[93];
        byte seed = encodedStrings[46];
        // Seven labels are decoded on every call. Editing a table entry used as a seed changes
        // both where a label is read from and its length.
        return builder.append(decode(indexSeed, seed, seed - 2)).append(sequence)
                .append(decode(encodingSeed + 3, encodedStrings[28] - 1, encodedStrings[28])).append(tokenKey)
                .append(decode(96, encodedStrings[38], encodedStrings[28] - 1)).append(label)
                .append(decode(encodedStrings[28] - 1, encodedStrings[34], encodedStrings[28] - 1)).append(region)
                .append(decode(encodedStrings[36], encodedStrings[74], encodedStrings[28] - 1)).append(locale)
                .append(decode(83, encodedStrings[8], encodedStrings[28] - 1)).append(active)
                .append(decode(69, encodedStrings[69], encodedStrings[28] - 1)).append(retryCount).toString();
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    /**
     * Decodes an obfuscated string from encodedStrings.
     */
    private static String decode(int indexSeed, int lengthSeed, int charSeed)
    {
        int written = 0;
        // Writes 24 - lengthSeed bytes. The first is 92 * charSeed + 32 and each next is the
        // previous byte minus data[index], where index starts at 99 - indexSeed and is advanced
        // before each read.
        int index = 99 - indexSeed;
        // lengthSeed must stay below 24. At 24 the array is empty and the first write throws;
        // above 24 the size is negative.
        int length = 24 - lengthSeed;
        byte[] data = encodedStrings;
        int current = charSeed * 92;
        current += 32;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null)
        {
            previous = length;
            delta = index;
            emit = false;
        } else
        {
            emit = true;
        }
        while (true)
        {
            if (emit)
            {
                int position = written;
                index++;
                written++;
                // The cast keeps only the low 8 bits. For example, 92 * 2 + 32 = 216 is stored as
                // -40, which new String maps back to char 216.
                out[position] = (byte) current;
                if (written == length)
                {
                    return new String(out, 0).intern();
                }
                previous = current;
                delta = data[index];
                emit = false;
                continue;
            }
            current = previous - delta;
            emit = true;
        }
    }
}
