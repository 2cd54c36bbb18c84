/*
 * Keeps only the tokens, from those the repository lists, whose stored TokenLimits record reports
 * them usable. Their keys are returned in listing order.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import com.pelvinex.cbp.sdk.dao.model.TokenDetails;
import com.pelvinex.cbp.sdk.dao.model.TokenLimits;
import com.pelvinex.cbp.sdk.storage.TokenRepository;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplenishmentCheckManager {
    private TokenRepository tokenDao;

    public ReplenishmentCheckManager(TokenRepository tokenDao) {
        this.tokenDao = tokenDao;
    }

    public ArrayList<TokenKey> getListOfTokensForReplenishment() {
        ArrayList<TokenKey> tokenList = new ArrayList<>();

        List<TokenDetails> activeTokenList = tokenDao.listTokenInfos();
        // When MiscUtils.isNotEmptyList rejects the listing, the loop is skipped and an empty
        // list, never null, is returned.
        if (MiscUtils.isNotEmptyList(activeTokenList)) {
            for (final TokenDetails tokenDetails : activeTokenList) {
                TokenKey tokenKey = tokenDetails.getTokenKey();
                TokenLimits tokenRecord = tokenDao.getTokenRecord(tokenKey);
                // The record itself decides usability from the repository and key, so the filter
                // rule lives in TokenLimits.isUsable.
                boolean isTokenUsable = tokenRecord.isUsable(tokenDao, tokenKey);

                if (isTokenUsable) {
                    // Token is currently usable
                    // add it to the list of tokens with replenishment check

                    tokenList.add(tokenKey);
                }
            }
        }

        return tokenList;
    }
}
