/*
 * Holds a token's version and timestamp; toString joins a label that decode rebuilds from the
 * static byte table with the version, and leaves the timestamp out.
 */
package com.pelvinex.cbp.sdk.token.model;

public class TokenCounter
{
    private int version;
    private long timestamp;
    private static final byte[] encodedStrings = {72, 37, -18, -119, -13, -11, -13, -25, -11, 20, -38, -7, -5, -20,
            34, -46, -29, 20, -21, -28, -7, -6, -16, -4, 12, -32, -24, 4, -13, -20, -17, 47, 15};
    private static int encodingSeed = 216;

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        return decode(0, 0, 0).intern() + version;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Decodes an obfuscated string from encodedStrings.
     */
    private static String decode(int indexSeed, int lengthSeed, int charSeed)
    {
        // The first byte is 2 * charSeed + 97. Each later byte is the previous one minus
        // data[index] minus 11, with index starting at 4 * indexSeed + 4 and rising by one after
        // each read.
        int position = 0;
        byte[] data = encodedStrings;
        int current = 2 * charSeed;
        current += 97;
        int index = 4 * indexSeed;
        index += 4;
        int length;
        // The size is 30 - 3 * lengthSeed, so a seed of 0 gives 30 bytes; a seed of 10 or more
        // leaves no room and throws.
        byte[] out = new byte[length = 30 - 3 * lengthSeed];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null)
        {
            previous = index;
            delta = current;
            emit = false;
        } else
        {
            emit = true;
        }
        while (true)
        {
            if (emit)
            {
                out[position] = (byte) current;
                if (position == length)
                {
                    // With hibyte 0, each byte becomes the char of its unsigned value.
                    return new String(out, 0);
                }
                position++;
                previous = current;
                delta = data[index];
                emit = false;
                continue;
            }
            index++;
            current = previous - delta - 11;
            emit = true;
        }
    }
}
