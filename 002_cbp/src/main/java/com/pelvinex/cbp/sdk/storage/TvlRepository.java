/*
 * Declares reading, saving and deleting tvl entries, which are grouped by token key and deleted by
 * numeric id.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.sdk.tvl.TvlRecord;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

import java.util.List;

public interface TvlRepository {

    List<TvlEntry> getTvlEntries(TokenKey tokenKey);

    void saveTvl(TokenKey tokenKey, TvlRecord dataEntry);

    void deleteTvl(int tvlId);
}
