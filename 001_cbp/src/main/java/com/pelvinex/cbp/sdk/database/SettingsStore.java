/*
 * Declares the persisted settings a caller can read and write: a token id and token key, a user
 * name, a status, a session id, named byte blobs, an encrypted secret, a raw settings blob and a
 * map of id values. It also offers a check for whether settings exist, and SqliteSettingsStore
 * implements it on a database table.
 */
package com.pelvinex.cbp.sdk.database;

import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.token.model.TokenPayload;

import java.util.HashMap;

public interface SettingsStore {
    
	boolean insertTokenKey(TokenKey tokenKey);
	
	TokenKey getTokenKey();
	
	long getTokenId();
    
    void setTokenId(long id);

    String getUserName();

    void setUserName(String userName);

    TokenPayload getSettingsSnapshot();

    void setStatus(int status);

    int getStatus();

    String getSessionId();

    void setSessionId(String sessionId);
    
    boolean saveBlob(byte[] bytes, CryptoKeyNames cryptoKeyName);

    byte[] loadBlob(CryptoKeyNames name);
    
    void saveSecret(String pin);

    void saveSecretWithKey(String pin, byte[] key);
    
	void saveSettingsBlob(byte[] settingsBlob);

    String getSecret();
    
    boolean saveIdStore(HashMap<IdStore, String> idStore);
    
    HashMap<IdStore, String> loadIdStore();

    boolean hasSettings();
}
