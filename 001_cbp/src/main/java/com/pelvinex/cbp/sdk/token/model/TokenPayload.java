/*
 * Token payload fields that travel as JSON: toBytes serializes the object with Gson and fromBytes
 * parses bytes back into a new instance. Both convert between bytes and String with the platform
 * default charset, so writer and reader must share that default for non-ASCII text to survive. A
 * parse failure becomes an SDKUnrecoverableException whose message decode rebuilds from the static
 * byte table.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvinex.cbp.sdk.facade.exception.SDKUnrecoverableException;

public class TokenPayload
{
    private static final String className = TokenPayload.class.getSimpleName();
    private String tokenId;
    private String tokenRef;
    /**
     * expiry and lastUpdate are plain longs with no unit fixed by this class; a value missing from
     * the JSON stays at the default of 0.
     */
    private long expiry;
    private String appId;
    private String walletId;
    private String deviceId;
    private long lastUpdate;
    private static final byte[] encodedStrings = {89, -19, -5, 70, 16, 7, -21, -61, 73, -86, 48, -18, 4, -46, 66, 6,
            -14, 9, 3, -10, 3, -18, 10, -16, -4, -71, 62, 10, -81, 82, -10, 1, -16, -5, 9, 4, -20, 10, -20, -2, 7, -10,
            -72, 66, 16, -24, -1, 8, 1, -14, 3, -4, -67, -17, 45, 25, -10, -7, 15, -17, -72, 82, -10, -8, 2, 2, -2, -22,
            8, -3, -79, 62, 10, -13, -71, 79, -16, 1, 2, 2, -2, -22, 8, -3, -79, 86, -13, 3, -6, -85, 62, 12, -3, -7,
            -6, -9, -5, 16, -14, 3, -4};
    private static int encodingSeed = 218;

    public String getTokenId()
    {
        return tokenId;
    }

    public void setTokenId(String tokenId)
    {
        this.tokenId = tokenId;
    }

    public String getTokenRef()
    {
        return tokenRef;
    }

    public void setTokenRef(String tokenRef)
    {
        this.tokenRef = tokenRef;
    }

    public long getExpiry()
    {
        return expiry;
    }

    public void setExpiry(long expiry)
    {
        this.expiry = expiry;
    }

    public String getAppId()
    {
        return appId;
    }

    /**
     * The parameter name differs from the field, but the value is stored in appId, which is also
     * the JSON key Gson uses.
     */
    public void setAppId(String appInstanceId)
    {
        this.appId = appInstanceId;
    }

    public String getWalletId()
    {
        return walletId;
    }

    public void setWalletId(String walletId)
    {
        this.walletId = walletId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdateTime)
    {
        this.lastUpdate = lastUpdateTime;
    }

    public static TokenPayload fromBytes(byte[] jsonBytes)
    {
        try
        {
            // Empty input makes Gson return null instead of throwing, and null bytes throw
            // NullPointerException here without being caught.
            String jsonString = new String(jsonBytes);
            return new Gson().fromJson(jsonString, TokenPayload.class);
        } catch (JsonSyntaxException jse)
        {
            int seed = encodedStrings[31] - 1;
            throw new SDKUnrecoverableException(decode(seed, seed, seed).intern());
        }
    }

    public byte[] toBytes()
    {
        String jsonString = new Gson().toJson(this);

        return jsonString.getBytes();
    }

    /**
     * Decodes an obfuscated string from encodedStrings.
     */
    private static String decode(int indexSeed, int lengthSeed, int charSeed)
    {
        // Output is 4 * lengthSeed + 98 bytes. The first is 4 * charSeed + 86 and each next is the
        // previous byte plus data[index] plus 3, where index starts at 4 - 3 * indexSeed and moves
        // on after each read.
        int index = 4 - 3 * indexSeed;
        int length = 4 * lengthSeed;
        length += 98;
        byte[] data = encodedStrings;
        // position starts at -1 because it is incremented before each write, so the first byte
        // lands at index 0.
        int position = -1;
        int current = 4 * charSeed;
        current += 86;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null)
        {
            previous = length;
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
                position++;
                out[position] = (byte) current;
                if (position == length)
                {
                    return new String(out, 0);
                }
                previous = current;
                delta = data[index];
                emit = false;
                continue;
            }
            index++;
            current = previous + delta + 3;
            emit = true;
        }
    }
}
