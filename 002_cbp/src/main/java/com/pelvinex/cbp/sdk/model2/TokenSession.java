/*
 * Groups the parts of one token's session: its key, a DataRecord, a TokenInfo and several
 * identifier strings, all set through setters with no checks. resetSc and the DynParams and status
 * lookups read through tokenInfo instead of keeping fields of their own.
 */
package com.pelvinex.cbp.sdk.model2;

import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.model.DataRecord;

public class TokenSession {

    private TokenKey tokenKey;

    private DataRecord session;

    /**
     * Token Information
     */
    private TokenInfo tokenInfo;

    private String reference;

    private String tokenRefId;

    private String appId;

    private String lastDigits;

    /**
     * Reset the SC to 1
     */
    public void resetSc() {
        this.getDynParams2().setSc(1);
    }

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public DataRecord getSession() {
        return session;
    }

    public void setSession(DataRecord session) {
        this.session = session;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public String getTokenRefId() {
        return tokenRefId;
    }

    public void setTokenRefId(String tokenRefId) {
        this.tokenRefId = tokenRefId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public DynParams getDynParams2() {
        // Chains through tokenInfo and its HCE data with no null checks, so setTokenInfo must come
        // first; without it, this method, resetSc and getTokenStatus2 throw NullPointerException.
        return tokenInfo.getHceData().getDynParams();
    }

    /**
     * @return the tokenStatus
     */
    public String getTokenStatus2() {
        // Reads the status from tokenInfo on each call; nothing is cached here.
        return getTokenInfo().getTokenStatus();
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public void setLastDigits(String lastDigits) {
        this.lastDigits = lastDigits;
    }
}
