package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.sdk.model2.TokenPayload;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

/**
 * Declares lookup by token key, with or without an environment, and insertion of settings records
 * as TokenPayload objects.
 */
public interface SettingsDao {

    TokenPayload findSettings(TokenKey tokenKey,  String environment);

    ArrayList<TokenPayload> findAllSettings(TokenKey tokenKey);
    
    long insertSettings(TokenPayload keys); 
}
