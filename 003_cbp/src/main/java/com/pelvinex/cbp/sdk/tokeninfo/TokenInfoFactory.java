/*
 * Builds a TokenInfo for one token from its stored record by copying the api value and the session
 * count into a DynParams, which is nested in an HceData inside the TokenInfo. No other fields are
 * set here.
 */
package com.pelvinex.cbp.sdk.tokeninfo;

import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.HceData;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.dao.model.TokenLimits;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.storage.TokenRepository;

public class TokenInfoFactory {
	/**
	 * Create TokenInfo object from fetching data from token record
	 * 
	 * @return TokenInfo
	 */
	public static TokenInfo createTokenInfo(final TokenKey tokenKey, final TokenRepository tokenRepository) {
		final TokenInfo tokenInfo = new TokenInfo();
		final HceData hceData = new HceData();
		final DynParams dynParams = new DynParams();
		// A null record for this key makes the next line throw NullPointerException. Nothing here
		// catches it.
		final TokenLimits tokenLimits = tokenRepository.getTokenRecord(tokenKey);
		
		dynParams.setApi(tokenLimits.getApi());
		dynParams.setSc(tokenLimits.getSessionCount());
		
		hceData.setDynParams(dynParams);
		tokenInfo.setHceData(hceData);
		
		return tokenInfo;
	}
    
}
