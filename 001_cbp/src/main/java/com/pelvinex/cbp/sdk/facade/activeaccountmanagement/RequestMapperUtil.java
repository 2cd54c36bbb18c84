package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.HceData;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

/**
 * The Class RequestMapperUtil maps the token details to the request pojo.
 */
public class RequestMapperUtil {

    /**
     * This method gets the trimmedToken information for the request
     *
     * @param tokenKey
     *            the token key
     * @param tokenDao
     *            the tokendao repository
     * @return the trimmed token info
     */
    public static TokenInfo trimTokenInfoForRequest(TokenKey tokenKey, TokenRepository tokenDao) {
        // Only the API version and session count are copied into the request; the other TokenInfo
        // fields stay unset.
        TokenInfo tokenInfo = new TokenInfo();
        HceData hceData = new HceData();
        DynParams params = new DynParams();
        // The usage state must exist for this key; a null result would throw on the next line.
        TokenUsageTracker usageTracker = tokenDao.getTokenState(tokenKey);
        params.setApi(usageTracker.getApiVersion());
        params.setSc(usageTracker.getSessionCount());
        hceData.setDynParams(params);
        tokenInfo.setHceData(hceData);
        return tokenInfo;
    }

}
