/*
 * Wraps a TokenKey, a string payload and a signature byte array, plus a timestamp that only its
 * setter fills in. toString joins these with labels that decode rebuilds from the static byte
 * table, and it reads the token id through the key.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class TokenEnvelope
{
    private long timestamp;
    private TokenKey tokenKey;
    private String payload;
    private byte[] signature;
    private static final byte[] encodedStrings = {72, -92, -23, 88, 68, -60, -27, -26, 17, -60, -53, -43, -5, 15, 68,
            -60, -27, -26, -9, -51, -20, -18, -33, 54, -67, -50, -44, 39, 2};
    private static int encodingSeed = 148;

    /**
     * Leaves every field null or zero, so toString throws on the null tokenKey until setTokenKey
     * is called.
     */
    @Deprecated
    public TokenEnvelope()
    {
    }

    /**
     * Stores the caller's signature array itself, so later changes to that array show here;
     * timestamp stays 0.
     */
    public TokenEnvelope(TokenKey tokenKey, String payload, byte[] signature)
    {
        this.tokenKey = tokenKey;
        this.payload = payload;
        this.signature = signature;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public TokenKey getTokenKey()
    {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey)
    {
        this.tokenKey = tokenKey;
    }

    public String getPayload()
    {
        return payload;
    }

    public void setPayload(String payload)
    {
        this.payload = payload;
    }

    public byte[] getSignature()
    {
        return signature;
    }

    public void setSignature(byte[] signature)
    {
        this.signature = signature;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        int charSeed = encodedStrings[28] - 1;
        int seed = charSeed - 1;
        // append(byte[]) goes through Object.toString, so the signature shows as an array type and
        // hash code, not its bytes.
        return sb.append(decode(charSeed, seed, seed).intern())
                .append(tokenKey.getTokenId())
                .append(decode(0, 1, 1).intern())
                .append(payload)
                .append(decode(0, 3, 0).intern())
                .append(signature)
                .toString();
    }

    /**
     * Decodes an obfuscated string from encodedStrings.
     */
    private static String decode(int charSeed, int indexSeed, int lengthSeed)
    {
        // Writes 11 - 5 * lengthSeed bytes. The first is 124 - 40 * charSeed, and each next is the
        // previous byte minus data[index] minus 24, where index starts at 18 - 5 * indexSeed and
        // is advanced before every read.
        int index = 18 - 5 * indexSeed;
        int position = 0;
        byte[] data = encodedStrings;
        int current = 124 - charSeed * 40;
        int length;
        // A lengthSeed of 1 gives 6 bytes and 0 gives 11; 3 or more makes the size negative and
        // the allocation throws.
        byte[] out = new byte[length = 11 - 5 * lengthSeed];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null)
        {
            previous = current;
            delta = length;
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
                    return new String(out, 0);
                }
                previous = current;
                index++;
                position++;
                delta = data[index];
                emit = false;
                continue;
            }
            current = previous - delta - 24;
            emit = true;
        }
    }
}
