/*
 * A storage contract for TokenPayload records. insert returns a long, and lookups select by
 * TokenKey, with an optional narrowing by name.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.dao.model.TokenPayload;

import java.util.ArrayList;

public interface TokenRecordStore {
    long insert(TokenPayload info);
    
    ArrayList<TokenPayload> findAllByTokenKey(TokenKey tokenKey);

    TokenPayload findByTokenKeyAndName(TokenKey tokenKey, String name);
}
