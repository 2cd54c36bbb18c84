/*
 * Tracks a token's usage against its current key parameters: transaction and payment counts, the
 * payment limit, api, a version and the key expiry in epoch seconds. It is seeded from DynParams,
 * stored as Gson JSON by toBytes and rebuilt by fromBytes. fromBytes reattaches the TokenKey,
 * because that field is transient and never written. isEligible combines the limit and expiry
 * checks with an active check through TokenStorage. The increment methods and resetCounters change
 * only the in-memory state until toBytes is called again.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.exception.SDKUnrecoverableException;
import com.pelvinex.cbp.sdk.storage.TokenStorage;

public class TokenState {

    private static final String simpleName = TokenState.class.getSimpleName();

    /**
     * Divides System.currentTimeMillis down to seconds so that times compare directly with
     * keyExpTS.
     */
    private final long millisPerSecond = 1000L;

    /**
     * When Gson builds the object through the no-arg constructor these initializers run, so keys
     * missing from the JSON keep these starting values.
     */
    private Integer txCount = 0;
    private Integer pmtCount = 0;
    private Integer maxPmts = 0;
    private String api;
    private Integer version = 1;
    private Long keyExpTS = 0L;
    /**
     * Being transient, it is skipped by Gson both when writing and when reading.
     */
    private transient TokenKey tokenKey;

    private static final byte[] ENCODED_STRINGS = {36, -80, 109, 13, 16, 7, -21, -61, 73, -86, 48, -18, 4, -46, 66, 6,
            -14, 9, 3, -10, 3, -18, 10, -16, -4, -71, 62, 10, -81, 82, -10, 1, -16, -5, 9, 4, -20, 10, -20, -2, 7, -10,
            -72, 66, 16, -24, -1, 8, 1, -14, 3, -4, -67, -17, 45, 25, -10, -7, 15, -17, -72, 82, -10, -8, 2, 2, -2, -22,
            8, -3, -79, 62, 10, -13, -71, 79, -16, 1, 2, 2, -2, -22, 8, -3, -79, 86, -13, 3, -6, -85, 62, 12, -3, -7,
            -6, -9, -5, 16, -14, 3, -4};
    private static int encodingSeed = 65;

    /**
     * Counters always start at 0 and version at 1; only the limit, api and key expiry are taken
     * from the params.
     */
    public TokenState(DynParams dynParams) {
        this.txCount = 0;
        this.pmtCount = 0;
        this.maxPmts = dynParams.getMaxPmts();
        this.api = dynParams.getApi();
        this.version = 1;
        this.keyExpTS = dynParams.getKeyExpTS();
    }

    public TokenState() {
    }

    public static TokenState fromBytes(byte[] tokenStateBytes, TokenKey tokenKey) {
        String tokenStateJson = new String(tokenStateBytes);

        try {
            TokenState tokenState = new Gson().fromJson(tokenStateJson, TokenState.class);
            // The key was never serialised, so it must be supplied again here before the state is
            // used.
            tokenState.setTokenKey(tokenKey);
            return tokenState;
        } catch (JsonSyntaxException e) {
            // One table entry minus one is used for all three seeds of the parse-error message.
            int seed = ENCODED_STRINGS[31] - 1;
            throw new SDKUnrecoverableException(decode(seed, seed, seed).intern());
        }
    }

    // True only for an active token whose payment limit is reached or whose key has expired.
    public boolean isEligible(TokenStorage tokenStorage, TokenKey tokenKey) {
        boolean usable = false;

        // Short-circuit evaluation skips the expiry check when the limit is already reached, and
        // storage is only queried when one of the two holds.
        if (isPmtLimitReached() || isExpired()) {
            if (isTokenActive(tokenStorage, tokenKey)) {
                usable = true;
            }
        }

        return usable;
    }

    public boolean isExpired() {
        boolean result = false;

        long now = currentTimeSeconds();

        // The comparison is strict: with keyExpTS 1000, a time of 1000 is not yet expired but 1001
        // is. The default of 0 counts as expired at once.
        if (now > getKeyExpTS()) {
            result = true;
        }

        return result;
    }

    public boolean isPmtLimitReached() {
        boolean result = false;

        // With maxPmts 2, counts 0 and 1 are under the limit and 2 reaches it; with the default
        // maxPmts of 0 the limit counts as reached from the start.
        if (pmtCount >= getMaxPmts()) {
            result = true;
        }

        return result;
    }

    public boolean isTokenActive(TokenStorage tokenStorage, TokenKey tokenKey) {
        String status = tokenStorage.getTokenReference(tokenKey);
        // Calling equals on the constant means a null answer from storage yields false rather than
        // an exception.
        return TokenStatus.ACTIVE.getValue().equals(status);
    }

    public long currentTimeSeconds() {
        return System.currentTimeMillis() / millisPerSecond;
    }

    public Integer getTxCount() {
        return txCount;
    }

    public void setTxCount(Integer txCount) {
        this.txCount = txCount;
    }

    public Integer getPmtCount() {
        return pmtCount;
    }

    public void setPmtCount(Integer pmtCount) {
        this.pmtCount = pmtCount;
    }

    public Integer getMaxPmts() {
        return maxPmts;
    }

    public void setMaxPmts(Integer maxPmts) {
        this.maxPmts = maxPmts;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getKeyExpTS() {
        return keyExpTS;
    }

    public void setKeyExpTS(Long keyExpTS) {
        this.keyExpTS = keyExpTS;
    }

    public int incrementPmtCount() {
        // Returns the value after the increment, so a count of 3 becomes and returns 4; the same
        // holds for the two methods below.
        pmtCount++;
        return pmtCount;
    }

    public int incrementTxCount() {
        txCount++;
        return txCount;
    }

    public int incrementVersion() {
        version++;
        return version;
    }

    // New key parameters start with no transactions and no payments counted against them.
    public void resetCounters() {
        // Leaves maxPmts, keyExpTS and version unchanged.
        txCount = 0;
        pmtCount = 0;
    }

    public byte[] toBytes() {
        // Writes the counters, limit, api, version and expiry; the transient tokenKey is left out.
        String tokenStateJson = new Gson().toJson(this);
        return tokenStateJson.getBytes();
    }

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one.
    private static String decode(int indexSeed, int valueSeed, int lengthSeed) {
        byte[] encoded = ENCODED_STRINGS;
        int value = 86 - 2 * valueSeed;
        int pos = 0;
        // The index starts at 3 - 4 * indexSeed and is advanced before each read; with indexSeed 0
        // the first entry used is 4.
        int index = 3 - 4 * indexSeed;
        // With lengthSeed 0 the string is 98 bytes long and starts at the value 86 - 2 *
        // valueSeed.
        int length = 2 * lengthSeed + 98;
        byte[] decoded = new byte[length];
        while (true) {
            index++;
            decoded[pos++] = (byte) value;
            if (pos == length) {
                return new String(decoded, 0);
            }
            value = value + encoded[index] + 3;
        }
    }
}
