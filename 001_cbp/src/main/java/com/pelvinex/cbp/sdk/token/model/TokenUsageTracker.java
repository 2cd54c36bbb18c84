/*
 * Tracks how one key is used: counts of uses, payment attempts and sessions, a payment cap, an API
 * version and a key expiry in seconds. The DynParams constructor seeds it and the increment
 * methods advance the counters. isEligible combines the local limit and expiry checks with a
 * status lookup through TokenRepository. toBytes and fromBytes persist it as Gson JSON; tokenKey
 * is transient, so it is not stored, and fromBytes attaches the key passed in.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.exception.SDKUnrecoverableException;

public class TokenUsageTracker
{
    private static final String className = TokenUsageTracker.class.getSimpleName();
    /**
     * Number of times the key has been used.
     */
    private Integer usedCount = 0;
    /**
     * Payment attempts using this token.
     */
    private Integer attemptCount = 0;

    /**
     * Max payments allowed to be used with this key.
     */
    private Integer maxPmts = 0;

    /**
     * API version processed with this key.
     */
    private String apiVersion;

    /**
     * Session count.
     */
    private Integer sessionCount = 1;

    /**
     * Key expiry timestamp in seconds.
     */
    private Long keyExpTs = 0L;

    /**
     * All the DynParams above belongs to the key indicated by this pointer.
     */
    private transient TokenKey tokenKey;

    private final long msPerSecond = 1000L;

    private static final byte[] encodedStrings = {109, -121, 51, 100, -16, -7, 21, 61, -73, 86, -48, 18, -4, 46, -66,
            -6, 14, -9, -3, 10, -3, 18, -10, 16, 4, 71, -62, -10, 81, -82, 10, -1, 16, 5, -9, -4, 20, -10, 20, 2, -7,
            10, 72, -66, -16, 24, 1, -8, -1, 14, -3, 4, 67, 17, -45, -25, 10, 7, -15, 17, 72, -82, 10, 8, -2, -2, 2,
            22, -8, 3, 79, -62, -10, 13, 71, -79, 16, -1, -2, -2, 2, 22, -8, 3, 79, -86, 13, -3, 6, 85, -62, -12, 3, 7,
            6, 9, 5, -16, 14, -3, 4};
    private static int encodingSeed = 187;

    public TokenUsageTracker()
    {

    }

    /**
     * Resets the usage counters to 0 and the session count to 1, and copies the cap, API version
     * and expiry from dynParams; tokenKey is left null.
     */
    public TokenUsageTracker(DynParams dynParams)
    {
        this.usedCount = 0;
        this.attemptCount = 0;
        this.maxPmts = dynParams.getMaxPmts();
        this.apiVersion = dynParams.getApi();
        this.sessionCount = 1;
        this.keyExpTs = dynParams.getKeyExpTS();
    }

    public boolean isEligible(TokenRepository tokenRepository, TokenKey tokenKey)
    {
        boolean limitsReachedOrExpired = false;
        // The repository is consulted only after the local checks, so a call that stops at the
        // first test touches no storage.
        if (isPmtLimitReached() || isExpired())
        {
            limitsReachedOrExpired = true;
        }
        if (!limitsReachedOrExpired)
        {
            return false;
        }

        if (!isStatusActive(tokenRepository, tokenKey))
        {
            return false;
        }

        return true;
    }

    public boolean isExpired()
    {
        long now = getCurrentTime();
        // The test is strictly greater, so a key whose expiry equals the current second is not yet
        // expired, while the default keyExpTs of 0 counts as expired.
        return now > getKeyExpTs();
    }

    public boolean isPmtLimitReached()
    {
        // With maxPmts 5, an attemptCount of 5 counts as reached and 4 does not; the default cap
        // of 0 is reached at once. Both Integer fields are unboxed, so a null read from JSON
        // throws NullPointerException.
        return this.attemptCount >= getMaxPmts();
    }

    public boolean isStatusActive(TokenRepository tokenRepository, TokenKey tokenKey)
    {
        String tokenStatus = tokenRepository.getTokenLabel(tokenKey);
        // Comparing from the constant side makes a null status return false rather than throw.
        return TokenStatus.ACTIVE.getValue().equals(tokenStatus);
    }

    public long getCurrentTime()
    {
        // Integer division truncates; for example, 1999 ms gives 1 second.
        return System.currentTimeMillis() / msPerSecond;
    }

    public static TokenUsageTracker fromBytes(byte[] jsonBytes, TokenKey tokenKey)
    {
        try
        {
            String jsonString = new String(jsonBytes);
            TokenUsageTracker tokenUsageTracker = new Gson().fromJson(jsonString, TokenUsageTracker.class);
            // Gson returns null for empty input, so this line throws NullPointerException in that
            // case, and the catch below does not handle it.
            tokenUsageTracker.setTokenKey(tokenKey);
            return tokenUsageTracker;
        } catch (JsonSyntaxException jse)
        {
            int seed = encodedStrings[46] - 1;
            throw new SDKUnrecoverableException(decode(seed, seed, seed).intern());
        }
    }

    public Integer getUsedCount()
    {
        return usedCount;
    }

    public void setUsedCount(Integer usedCount)
    {
        this.usedCount = usedCount;
    }

    public Integer getAttemptCount()
    {
        return attemptCount;
    }

    public void setAttemptCount(Integer exposedCount)
    {
        this.attemptCount = exposedCount;
    }

    public Integer getMaxPmts()
    {
        return maxPmts;
    }

    public void setMaxPmts(Integer maxPmts)
    {
        this.maxPmts = maxPmts;
    }

    public String getApiVersion()
    {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion)
    {
        this.apiVersion = apiVersion;
    }

    public Integer getSessionCount()
    {
        return sessionCount;
    }

    public void setSessionCount(Integer sessionCount)
    {
        this.sessionCount = sessionCount;
    }

    public Long getKeyExpTs()
    {
        return keyExpTs;
    }

    public void setKeyExpTs(Long keyExpTs)
    {
        this.keyExpTs = keyExpTs;
    }

    public int incrementAttemptCount()
    {
        // Pre-increment returns the new value: an attemptCount of 2 becomes 3 and 3 is returned.
        return ++this.attemptCount;
    }

    public int incrementUsedCount()
    {
        return ++this.usedCount;
    }

    public int incrementSessionCount()
    {
        return ++this.sessionCount;
    }

    public byte[] toBytes()
    {
        String jsonString = new Gson().toJson(this);

        return jsonString.getBytes();
    }

    public TokenKey getTokenKey()
    {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey)
    {
        this.tokenKey = tokenKey;
    }

    /**
     * Decodes an obfuscated string from encodedStrings.
     */
    private static String decode(int lengthSeed, int charSeed, int indexSeed)
    {
        // Writes 3 * lengthSeed + 98 bytes. The first is 86 - 2 * charSeed and each next is the
        // previous byte minus data[index] plus 3, with index starting at 3 - 4 * indexSeed and
        // advanced before each read.
        int index = 3 - 4 * indexSeed;
        int length = 3 * lengthSeed;
        length += 98;
        int position = 0;
        byte[] data = encodedStrings;
        int current = 86 - 2 * charSeed;
        byte[] out = new byte[length];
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
                index++;
                out[position] = (byte) current;
                // position is compared before it is incremented, so the loop stops right after the
                // byte at the last index is written.
                if (position++ == length)
                {
                    return new String(out, 0);
                }
                previous = current;
                delta = data[index];
                emit = false;
                continue;
            }
            current = previous - delta + 3;
            emit = true;
        }
    }
}
