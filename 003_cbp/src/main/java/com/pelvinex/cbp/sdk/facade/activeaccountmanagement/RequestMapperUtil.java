/*
 * Builds a minimal TokenInfo for a request, carrying only HceData with DynParams copied from the
 * token's stored TokenLimits. Nothing else in the TokenInfo is set.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.HceData;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.dao.model.TokenLimits;
import com.pelvinex.cbp.sdk.storage.TokenRepository;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class RequestMapperUtil {
    public static TokenInfo trimTokenInfoForRequest(TokenKey tokenKey, TokenRepository tokenRepository) {

        TokenInfo tokenInfo = new TokenInfo();
        HceData hceData = new HceData();
        DynParams dynParams = new DynParams();

        // The record is used without a null check, so the key must already have a stored record.
        TokenLimits tokenLimits = tokenRepository.getTokenRecord(tokenKey);

        dynParams.setApi(tokenLimits.getApi());
        dynParams.setSc(tokenLimits.getSessionCount());

        hceData.setDynParams(dynParams);
        tokenInfo.setHceData(hceData);

        return tokenInfo;
    }
}
