/*
 * Checks the settings store against one onboarded device. It reads the defaults of a fresh row,
 * round-trips a passcode hash and the selected-card key, and applies the write-once rule for
 * wallet identifiers. All of these values sit in one row, so each write must leave the others
 * untouched, and a second store instance reads the same values back.
 */
package com.pelvinex.cbp.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvinex.cbp.sdk.database.util.SdkUtils;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The single settings row: the passcode hash (kept encrypted), the selected card, and the wallet
 * identifiers, of which only the API key may be replaced once stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SqliteSettingsStoreTest {

    @Test
    public void keepsPasscodeHashSelectedCardAndIdStore() {
        Context context = RuntimeEnvironment.getApplication();
        // Onboarding saves the storage keys first, because the passcode hash is kept encrypted and
        // the store needs those keys to read or write it.
        SqliteTokenStoreTest.onboard(context);
        SqliteSettingsStore settings = new SqliteSettingsStore(context);

        assertNull(settings.getSecret());
        // -1 means no card is selected. It is the value before any write and also the value a
        // write of -1 restores.
        assertEquals(-1L, settings.getTokenKey().getTokenId());
        assertTrue(settings.loadIdStore().isEmpty());

        String hash = SdkUtils.hashRepeated("2468");
        settings.saveSecret(hash);
        assertEquals(hash, settings.getSecret());
        // A one-digit change in the passcode must give a different hash, so neighbouring codes
        // cannot match the stored value.
        assertFalse(hash.equals(SdkUtils.hashRepeated("2469")));

        assertTrue(settings.insertTokenKey(new TokenKey(7L)));
        // A new instance reads 7, which shows the selection lives in the database and not in the
        // store object.
        assertEquals(7L, new SqliteSettingsStore(context).getTokenKey().getTokenId());
        assertTrue(settings.insertTokenKey(new TokenKey(-1L)));
        assertEquals(-1L, settings.getTokenKey().getTokenId());

        HashMap<IdStore, String> first = new HashMap<>();
        first.put(IdStore.API_KEY, "api-key-1");
        first.put(IdStore.CLIENT_WALLET_ACCOUNT_ID, "wallet-1");
        first.put(IdStore.V_CLIENT_APP_ID, "app-1");
        assertTrue(settings.saveIdStore(first));

        HashMap<IdStore, String> second = new HashMap<>();
        second.put(IdStore.API_KEY, "api-key-2");
        second.put(IdStore.CLIENT_WALLET_ACCOUNT_ID, "wallet-2");
        second.put(IdStore.V_CLIENT_ID, "client-2");
        // The second save still returns true, although only API_KEY and the never-stored
        // V_CLIENT_ID change. CLIENT_WALLET_ACCOUNT_ID keeps wallet-1 because it may not be
        // overridden.
        assertTrue(settings.saveIdStore(second));

        HashMap<IdStore, String> stored = settings.loadIdStore();
        assertEquals("api-key-2", stored.get(IdStore.API_KEY));
        assertEquals("wallet-1", stored.get(IdStore.CLIENT_WALLET_ACCOUNT_ID));
        assertEquals("app-1", stored.get(IdStore.V_CLIENT_APP_ID));
        // A value never stored (null) may still be filled in later.
        assertEquals("client-2", stored.get(IdStore.V_CLIENT_ID));

        HashMap<IdStore, String> third = new HashMap<>();
        third.put(IdStore.V_CLIENT_APP_ID, "app-3");
        // The only key given already holds a value and cannot be overridden, so nothing is written
        // and the save reports false.
        assertFalse(settings.saveIdStore(third));
        assertEquals("app-1", settings.loadIdStore().get(IdStore.V_CLIENT_APP_ID));
        // The passcode hash lives in the same row and is untouched by the other writes.
        assertEquals(hash, settings.getSecret());
    }
}
