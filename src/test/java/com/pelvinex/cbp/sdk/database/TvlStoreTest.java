/*
 * Checks the transaction log with two tokens provisioned from the same response. The log maximum
 * is set through the settings store's setStatus, then five entries go to one token and two to the
 * other. Reads return only the newest entries within the maximum, and only those labelled with the
 * token's current API version. Lowering the maximum afterwards shrinks both tokens' reads.
 */
package com.pelvinex.cbp.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The transaction log: entries are kept per token and for the token's current API version, and
 * the log never holds more than the maximum kept in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TvlStoreTest {

    @Test
    public void entriesArePerTokenAndTrimmedToTheConfiguredMaximum() {
        Context context = RuntimeEnvironment.getApplication();
        CryptoApi crypto = SqliteTokenStoreTest.onboard(context);
        SqliteTokenStore tokens = new SqliteTokenStore(context);
        ProvisionResponse response = new Gson().fromJson(SqliteTokenStoreTest.PROVISION_RESPONSE, ProvisionResponse.class);
        TokenKey first = SqliteTokenStoreTest.provision(tokens, crypto, response, "enrollment-1");
        TokenKey second = SqliteTokenStoreTest.provision(tokens, crypto, response, "enrollment-2");
        // setStatus holds the log maximum here. With 3, the five entries of the first token read
        // back as ATCs 3, 4 and 5.
        new SqliteSettingsStore(context).setStatus(3);
        TvlStore log = new TvlStore(context);

        for (int atc = 1; atc <= 5; atc++) {
            log.addEntry(first, record(first, atc, "api-1"));
        }
        // ATC 40 is labelled with the current version api-1, so it counts.
        log.addEntry(second, record(second, 40, "api-1"));
        // An entry made under an older key version is not part of the token's log.
        log.addEntry(second, record(second, 41, "api-0"));

        // The kept entries come back oldest first.
        assertEquals(List.of(3, 4, 5), atcs(log.getEntries(first)));
        assertEquals(List.of(40), atcs(log.getEntries(second)));
        TvlEntry entry = log.getEntries(first).get(0);
        // The oldest kept entry has ATC 3, so record gives it timestamp 1000 + 3 = 1003 and the
        // strings UN3 and AC3.
        assertEquals(1003L, entry.getTimeStamp());
        assertEquals("UN3", entry.getUnpredictableNumber());
        assertEquals("AC3", entry.getCryptogram());

        // Lowering the maximum trims every token's log at once.
        new SqliteSettingsStore(context).setStatus(2);
        // With the maximum at 2, only the two newest entries remain, 4 and 5.
        assertEquals(List.of(4, 5), atcs(log.getEntries(first)));
        // The second token had a single current entry, which is already within the new maximum.
        assertEquals(List.of(40), atcs(log.getEntries(second)));
        // A key with no stored token gives an empty list rather than failing.
        assertTrue(log.getEntries(new TokenKey(99L)).isEmpty());
    }

    /**
     * Builds an entry whose timestamp, unpredictable number and cryptogram are derived from the
     * ATC, so every entry read back can be traced to its call. The label carries the API version
     * the log filters on.
     */
    private static TokenRecord record(TokenKey key, int atc, String api) {
        TokenRecord record = new TokenRecord();
        record.setTokenKey(key);
        record.setLabel(api);
        record.setAtc(atc);
        record.setTimeStamp(1000L + atc);
        record.setUnpredictableNumber("UN" + atc);
        record.setTransactionType("01");
        record.setCryptogram("AC" + atc);
        return record;
    }

    /**
     * Reduces entries to their ATCs, keeping their order, so whole lists can be compared.
     */
    private static List<Integer> atcs(List<TvlEntry> entries) {
        List<Integer> result = new ArrayList<>();
        for (TvlEntry entry : entries) {
            result.add(entry.getAtc());
        }
        return result;
    }
}
