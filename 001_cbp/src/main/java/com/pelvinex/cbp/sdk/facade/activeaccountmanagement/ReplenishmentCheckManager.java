package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.token.model.TokenDetails;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.database.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ReplenishmentCheckManager verifies whether the digitalized card is eligible for replenishment.
 */
public class ReplenishmentCheckManager {

    /** The token repository. */
    private TokenRepository tokenDao;

    /**
     * Constructor for class com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckManager.
     *
     * @param tokenDaoImpl
     *            the token dao repository
     */
    public ReplenishmentCheckManager(TokenRepository tokenDaoImpl) {
        tokenDao = tokenDaoImpl;
    }

    /**
     * Determines which tokens are eligible for replenishment.
     *
     * @return List of TokenKeys
     */
    public ArrayList<TokenKey> getListOfTokensForReplenishment() {
        // Starts empty and is returned even when nothing qualifies, so callers can check size()
        // without a null check.
        ArrayList<TokenKey> tokenList = new ArrayList<>();
        List<TokenDetails> tokenDetailsList = tokenDao.getAllTokenInfo();
        if (DeviceUtils.isNotEmpty(tokenDetailsList)) {
            for (TokenDetails tokenDetails : tokenDetailsList) {
                TokenKey tokenKey = tokenDetails.getTokenKey();
                // Each eligibility check needs the stored usage state; a null state for a listed
                // token would throw here.
                TokenUsageTracker usageTracker = tokenDao.getTokenState(tokenKey);
                // Eligibility is decided by the tracker using the repository, so this loop does no
                // rules of its own.
                if (usageTracker.isEligible(tokenDao, tokenKey)) {
                    tokenList.add(tokenKey);
                }
            }
        }
        return tokenList;
    }

    /**
     * Get list of tokens for ODA replenishment
     *
     * @return list of token keys
     */
    public ArrayList<TokenKey> getListOfODATokensForReplenishment() {
        ArrayList<TokenKey> tokenKeyList = new ArrayList<>();
        // Only active tokens are considered for ODA replenishment, unlike the full token list used
        // above.
        List<TokenData> tokenDataList = tokenDao.getActiveTokenData();
        if (DeviceUtils.isNotEmpty(tokenDataList)) {
            for (TokenData tokenData : tokenDataList) {
                TokenKey tokenKey = tokenData.getTokenKey();
                // Keeps only tokens the repository reports as replenishable; order follows the
                // repository list.
                if (tokenDao.isReplenishable(tokenKey)) {
                    tokenKeyList.add(tokenKey);
                }
            }
        }
        return tokenKeyList;
    }
}
