/*
 * Selects token keys from a TokenStorage using two separate checks. The first filters all token
 * records with each record's TokenState.isEligible, and the second filters active token data with
 * isTokenReady. Both methods build a fresh list, keep the order returned by storage, and return an
 * empty list rather than null when storage yields nothing.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;
import com.pelvinex.cbp.sdk.storage.TokenStorage;
import com.pelvinex.cbp.sdk.token.model.TokenRecord;
import com.pelvinex.cbp.sdk.token.model.TokenState;

import java.util.ArrayList;
import java.util.List;

// Returns the keys of the tokens that need replenishment
public class ReplenishmentCheckManager {

    /**
     * The caller supplies this storage, and every query in both methods goes through it, including
     * the per-token checks.
     */
    private TokenStorage tokenDao;

    public ReplenishmentCheckManager(TokenStorage tokenDao){
        this.tokenDao = tokenDao;
    }

    public ArrayList<TokenKey> getListOfTokensForReplenishment(){
        // Get all the tokens in the database
        List<TokenRecord> tokens = tokenDao.getAllTokenRecords();
        ArrayList<TokenKey> tokenKeyList = new ArrayList<>();
        TokenKey tokenKey;
        // When there are no records the loop is skipped and the empty list is returned.
        if(MiscUtils.isNotEmptyList(tokens)){
            for(TokenRecord tokenRecord : tokens){
                // go through each token, get its metadata and keep the
                // token key if the metadata check passes
                tokenKey = tokenRecord.getTokenKey();
                // Metadata is looked up separately for each key, so every stored record must have
                // a matching TokenState. isEligible also receives the storage, so it can make
                // further queries.
                TokenState tokenMetadata = tokenDao.getTokenMetadata(tokenKey);
                if(tokenMetadata.isEligible(tokenDao, tokenKey)){
                    tokenKeyList.add(tokenKey);
                }
            }
        }
        return tokenKeyList;
    }

    /**
     * This starts from active token data rather than all records and uses isTokenReady instead of
     * the metadata check, so a given key may appear in either list, both or neither.
     */
    public ArrayList<TokenKey> getListOfODATokensForReplenishment(){
        List<TokenData> tokens = tokenDao.getActiveTokenData();
        ArrayList<TokenKey> tokenKeyList = new ArrayList<>();
        if(MiscUtils.isNotEmptyList(tokens)){
            for (TokenData token : tokens) {
                TokenKey tokenKey = token.getTokenKey();
                if (tokenDao.isTokenReady(tokenKey)) {
                    tokenKeyList.add(tokenKey);
                }
            }
        }
        return tokenKeyList;
    }
}
