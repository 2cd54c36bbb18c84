/*
 * Tracks per-token usage counters, a payment limit, a sequence number, an api string and a key
 * expiry in seconds. An instance is seeded from a provisioning response or restored from JSON, and
 * isEligible combines the limit and expiry checks with the token's status from a TokenManager.
 */
package com.pelvinex.cbp.sdk.model2;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.storage.TokenManager;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;

public class TokenState {

	private final long MILLIS_PER_SECOND = 1000L;
	private static final String TAG = TokenState.class.getSimpleName();

	/**
	 * These defaults keep the increment methods from unboxing null on an instance made by the
	 * no-argument constructor.
	 */
	private Integer usageCount = 0;
	
	private Integer pmtCount = 0;
	
	private Integer maxPmts = 0;
	
	private String api;
	
	private Integer sequence = 1;
	
	private Long keyExpiryTs = 0L;
	
	/**
	 * Transient, so Gson leaves it out of toBytes, and fromBytes sets it from its argument.
	 */
	private transient TokenKey tokenKey;

	public TokenState() {
	}

	/**
	 * The counters restart at 0 and the sequence at 1 whatever the response holds; only the limit,
	 * api and expiry are copied from its DynParams.
	 */
	public TokenState(ProvisionResponse provisionResponse) {
		
		DynParams dynParams = provisionResponse.getTokenInfo().getHceData().getDynParams();

		usageCount = 0;
		pmtCount = 0;
		maxPmts = dynParams.getMaxPmts();
		api = dynParams.getApi();
		sequence = 1;
		keyExpiryTs = dynParams.getKeyExpTS();

	}

	public static TokenState fromBytes(byte[] bytes, TokenKey tokenKey) {
		// From JSON
		TokenState tokenState = new Gson().fromJson(new String(bytes), TokenState.class);
		
		// Set the TokenKey
		tokenState.setTokenKey(tokenKey);

		return tokenState;
	}

	public boolean isEligible(TokenManager tokenManager, TokenKey tokenKey) {
		// Needs either the limit reached or the key expired, and also the token active; an
		// inactive token is never eligible.
		return ((isMaxPmtsReached() || isExpired()) && isActive(tokenManager, tokenKey)) ? true : false;
	}

	/**
	 * The key counts as expired only once now is strictly past keyExpiryTs: with an expiry of 1000
	 * s, now 1000 is not expired and 1001 is, and the default of 0 counts as expired.
	 */
	public boolean isExpired() {
		// Expiration timestamp should be before that of nowSeconds
		return (nowSeconds() > getKeyExpiryTs()) ? true : false;
	}

	/**
	 * With the default maxPmts of 0 this is already true at pmtCount 0; with maxPmts 5 it turns
	 * true once pmtCount reaches 5.
	 */
	public boolean isMaxPmtsReached(){
		// Should not be greater than or equal to the number of maximum allowed transactions (maxPmts)
		return (pmtCount >= getMaxPmts()) ? true : false;
	}

	/**
	 * Compares the string returned by TokenManager.getTokenRef with the ACTIVE value; a null
	 * result counts as inactive.
	 */
	public boolean isActive(TokenManager tokenManager, TokenKey tokenKey) {
		// Get the tokenStatus from the token manager
		String tokenStatus = tokenManager.getTokenRef(tokenKey);

		// Return true if equal, false otherwise
		return TokenStatus.ACTIVE.getValue().equals(tokenStatus);
	}

	public long nowSeconds() {
		return (System.currentTimeMillis() / MILLIS_PER_SECOND);
	}
	
	public Integer getUsageCount() {
		return usageCount;
	}

	public void setUsageCount(Integer usageCount) {
		this.usageCount = usageCount;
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

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Long getKeyExpiryTs() {
		return keyExpiryTs;
	}

	public void setKeyExpiryTs(Long keyExpiryTs) {
		this.keyExpiryTs = keyExpiryTs;
	}
	
	public int incrementPmtCount() {
		pmtCount = pmtCount + 1;
		return pmtCount;
	}

	public int incrementUsageCount() {
		usageCount = usageCount + 1;
		return usageCount;
	}
	
	public int incrementSequence() {
		sequence = sequence + 1;
		return sequence;
	}
	
	public byte[] toBytes() {
		return new Gson().toJson(this).getBytes();
	}

	public TokenKey getTokenKey() {
		return tokenKey;
	}

	public void setTokenKey(TokenKey tokenKey) {
		this.tokenKey = tokenKey;
	}
}
