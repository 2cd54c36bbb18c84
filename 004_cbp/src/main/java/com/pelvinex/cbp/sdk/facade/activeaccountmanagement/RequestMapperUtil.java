/*
 * Builds a minimal TokenInfo for a request from one token's stored state. Only HceData.dynParams
 * is filled, with api and sc copied from the TokenState's api and version. Every other field keeps
 * whatever the no-argument constructors set. The key must have stored metadata, because its
 * getters are called without a check.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.HceData;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.storage.TokenStorage;
import com.pelvinex.cbp.sdk.token.model.TokenState;

public class RequestMapperUtil {
    public static TokenInfo trimTokenInfoForRequest(TokenKey tokenKey, TokenStorage tokenStorage) {
        TokenInfo trimTokenInfo = new TokenInfo();
        HceData trimHceData = new HceData();
        DynParams trimDynParams = new DynParams();

        TokenState tokenState = tokenStorage.getTokenMetadata(tokenKey);

        trimDynParams.setApi(tokenState.getApi());
        // sc takes the state's version value, not a field with the same name.
        trimDynParams.setSc(tokenState.getVersion());

        trimHceData.setDynParams(trimDynParams);
        trimTokenInfo.setHceData(trimHceData);

        return trimTokenInfo;
    }
}
