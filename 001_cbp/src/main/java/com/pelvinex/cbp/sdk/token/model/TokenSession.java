/*
 * Per-session token context: a key, a SettingsRecord, a TokenInfo and some identifying strings.
 * markScActive and the two derived getters reach through tokenInfo, so setTokenInfo must come
 * first or they throw NullPointerException.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.config.SettingsRecord;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class TokenSession
{
    private TokenKey tokenKey;
    private SettingsRecord sessionContext;
    private TokenInfo tokenInfo;
    private String requestorName;
    private String sessionId;
    private String clientVersion;

    public void markScActive()
    {
        // Sets sc to 1 on the DynParams found under getHceData(); a missing HCE data object also
        // throws here.
        DynParams dynParams = getDynParams();
        dynParams.setSc(1);
    }

    public TokenKey getTokenKey()
    {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey)
    {
        this.tokenKey = tokenKey;
    }

    public SettingsRecord getSessionContext()
    {
        return sessionContext;
    }

    public void setSessionContext(SettingsRecord sessionContext)
    {
        this.sessionContext = sessionContext;
    }

    public TokenInfo getTokenInfo()
    {
        return tokenInfo;
    }

    public String getRequestorName()
    {
        return requestorName;
    }

    public void setRequestorName(String requestorName)
    {
        this.requestorName = requestorName;
    }

    public void setTokenInfo(TokenInfo tokenInfo)
    {
        this.tokenInfo = tokenInfo;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getClientVersion()
    {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
    }

    public DynParams getDynParams()
    {
        // Chains two calls with no null checks, so any missing link in the chain fails here.
        return tokenInfo.getHceData().getDynParams();
    }

    public String getTokenStatus()
    {
        // Reads the status from TokenInfo on each call rather than caching it.
        return getTokenInfo().getTokenStatus();
    }
}
