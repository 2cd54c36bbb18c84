/*
 * Holds the working state for one token: its key, an SDK configuration record, the TokenInfo
 * received for it and several id strings. Dynamic parameters and status are not stored here but
 * read through the held TokenInfo, so getDynParams, getTokenStatus and resetSequenceCounter need
 * setTokenInfo to have been called first.
 */
package com.pelvinex.cbp.sdk.dao.model;

import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.model.DataRecord;

/**
 * Token context holding the token key, token info and related ids.
 *
 */
public class TokenContext {

	/* Key of the token */
	private TokenKey tokenKey;	
	
	private DataRecord sdkConfig;

	private TokenInfo tokenInfo;
	
	private String tokenId;
	private String panRefId;
	private String walletId;
	private String deviceId;

	public TokenContext() {
	}

    /**
     * Sets sc to 1 on the DynParams reached through the TokenInfo, so the change lands in that
     * object and not in any field of this class.
     */
    public void resetSequenceCounter() {
		getDynParams().setSc(1);
	}

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(final TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public DataRecord getSdkConfig() {
        return sdkConfig;
    }

    public void setSdkConfig(final DataRecord sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(final String tokenId) {
        this.tokenId = tokenId;
    }

    public void setTokenInfo(final TokenInfo info) {
        this.tokenInfo = info;
    }

    public String getPanRefId() {
        return panRefId;
    }

    public void setPanRefId(final String panRefId) {
        this.panRefId = panRefId;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setWalletId(final String walletId) {
        this.walletId = walletId;
    }

    /**
     * Walks TokenInfo to HceData to DynParams on every call; with no TokenInfo set this throws
     * NullPointerException.
     */
    public DynParams getDynParams() {
        return getTokenInfo().getHceData().getDynParams();
    }

    /**
     * Reads the status from the held TokenInfo each time, so it reflects whatever TokenInfo was
     * set last.
     */
    public String getTokenStatus() {
        return getTokenInfo().getTokenStatus();
    }

    public String getDeviceId() {
        return deviceId;
    }
}
