/*
 * A storage contract for TVL data keyed by TokenKey. It lists TvlEntry items, saves a TvlRecord
 * update and deletes an entry by integer id.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;

import java.util.List;

public interface TvlRepository {
    void deleteById(int id);
    
    List<TvlEntry> listTvlEntries(TokenKey tokenKey);
    
    void saveTokenUpdate(TokenKey tokenKey, TvlRecord tvlRecord);
}
