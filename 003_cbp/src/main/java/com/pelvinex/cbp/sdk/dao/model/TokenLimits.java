package com.pelvinex.cbp.sdk.dao.model;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.storage.TokenRepository;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;

/**
 * Token limits information.
 *
 */
public class TokenLimits {

    private static final String TAG = TokenLimits.class.getSimpleName();

    // Constants
    private final long MILLIS_PER_SECOND = 1000L;

    // Fields
    private Integer sequenceCount = 0;
    private Integer usageCount = 0;
    private Integer maxPmts = 0;
    private String api;
    private Integer sessionCount = 1;
    private Long keyExpTs = 0L;
    /**
     * transient keeps the key out of the Gson JSON, so fromBytes has to put it back from its
     * argument.
     */
    private transient TokenKey tokenKey;

    /**
     * Counters start fresh: the sequence and usage counts at 0 and the session count at 1. Only
     * maxPmts, api and keyExpTs come from the provisioning response.
     */
    public TokenLimits(final ProvisionResponse response) {
        final DynParams dynParams = response.getTokenInfo().getHceData().getDynParams();

        this.sequenceCount = 0;
        this.usageCount = 0;
        this.maxPmts = dynParams.getMaxPmts();
        this.api = dynParams.getApi();
        this.sessionCount = 1;
        this.keyExpTs = dynParams.getKeyExpTS();
    }

    public TokenLimits() {
    }

    /**
     * Deserializes from bytes.
     * @param bytes Byte Array
     * @return Limits.
     */
    public static TokenLimits fromBytes(final byte[] bytes, final TokenKey tokenKey) {
        // Uses the platform default charset, matching toBytes. Changing only one side would
        // corrupt non-ASCII text.
        final String json = new String(bytes);
        final Gson gson = new Gson();
        TokenLimits limits = gson.fromJson(json, TokenLimits.class);
        limits.setTokenKey(tokenKey);
        return limits;
    }

    // Methods
    /**
     * Checks whether the token is active and has either reached its payment
     * limit or its key has expired.
     * @param tokenRepository tokenRepository
     * @param tokenKey tokenKey
     * @return true if the token is active and limited or expired, false otherwise.
     */
    public boolean needsReplenish(final TokenRepository tokenRepository, final TokenKey tokenKey) {

        // Replenishment is needed only when the token is both ACTIVE and either at its payment
        // limit or past its key expiry. The repository is queried only when one of those two
        // holds.
        if((!isLimitReached() && !isExpired()) || !isTokenActive(tokenRepository, tokenKey)) {
            return false;
        }

        return true;
    }

    public boolean isExpired() {
        long currentTimeSeconds = TokenLimits.this.currentTimeSeconds();
        // keyExpTs is in seconds. A key whose expiry equals the current second still counts as
        // valid.
        return currentTimeSeconds > getKeyExpTs();
    }

    public boolean isLimitReached() {
        // Both values are Integer and are unboxed here. A null maxPmts from JSON would throw
        // NullPointerException.
        return this.usageCount >= getMaxPmts();
    }

    public boolean isTokenActive(final TokenRepository tokenRepository, final TokenKey tokenKey) {
        final String tokenStatus = tokenRepository.getStatus(tokenKey);

        if(TokenStatus.ACTIVE.getValue().equals(tokenStatus)) {
            return true;
        }
        return false;
    }

    public long currentTimeSeconds() {
        return System.currentTimeMillis() / MILLIS_PER_SECOND;
    }

    // Getters & Setters
    /**
     * @return the sequenceCount
     */
    public Integer getSequenceCount() {
        return sequenceCount;
    }

    /**
     * @param sequenceCount the sequenceCount to set
     */
    public void setSequenceCount(Integer sequenceCount) {
        this.sequenceCount = sequenceCount;
    }

    /**
     * @return the usageCount
     */
    public Integer getUsageCount() {
        return usageCount;
    }

    /**
     * @param usageCount the usageCount to set
     */
    public void setUsageCount(Integer usageCount) {
        this.usageCount = usageCount;
    }

    /**
     * @return the maxPmts
     */
    public Integer getMaxPmts() {
        return maxPmts;
    }

    /**
     * @param maxPmts the maxPmts to set
     */
    public void setMaxPmts(Integer maxPmts) {
        this.maxPmts = maxPmts;
    }

    /**
     * @return the api
     */
    public String getApi() {
        return api;
    }

    /**
     * @param api the api to set
     */
    public void setApi(String api) {
        this.api = api;
    }

    /**
     * @return the sessionCount
     */
    public Integer getSessionCount() {
        return sessionCount;
    }

    /**
     * @param sessionCount the sessionCount to set
     */
    public void setSessionCount(Integer sessionCount) {
        this.sessionCount = sessionCount;
    }

    /**
     * @return the keyExpTs
     */
    public Long getKeyExpTs() {
        return keyExpTs;
    }

    /**
     * @param keyExpTs the keyExpTs to set
     */
    public void setKeyExpTs(Long keyExpTs) {
        this.keyExpTs = keyExpTs;
    }
    
    // Extra methods for easy use
    /**
     * Increments usage counter.
     */
    public int incrementUsageCount() {
        // Returns the new value after incrementing, not the old one.
        return this.usageCount = this.usageCount + 1;
    }

    /**
     * Increments sequence counter.
     */
    public int incrementSequenceCount() {
        return this.sequenceCount = this.sequenceCount + 1;
    }

    /**
     * Increments session counter.
     */
    public int incrementSessionCount() {
        return this.sessionCount = this.sessionCount + 1;
    }

    /**
     * Serializes token limits.
     * @return JSON serialized bytes
     */
    public byte[] toBytes() {
        final Gson gson = new Gson();
        return gson.toJson(this).getBytes();
    }
    
    /**
     * @return the tokenKey
     */
    public TokenKey getTokenKey() {
        return tokenKey;
    }

    /**
     * @param tokenKey the tokenKey to set
     */
    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }
}
