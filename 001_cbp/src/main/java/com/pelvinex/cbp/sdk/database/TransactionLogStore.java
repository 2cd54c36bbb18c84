/*
 * Declares a per-token log of TvlEntry records: read a token's entries, append a TokenRecord,
 * clear by a status value.
 */
package com.pelvinex.cbp.sdk.database;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;

import java.util.List;

public interface TransactionLogStore {

    List<TvlEntry> getEntries(TokenKey tokenKey);
    
    void addEntry(TokenKey tokenKey, TokenRecord tokenRecord);

    void clearOlderThan(int status);
}
