/*
 * Exercises the token store end to end on an onboarded device. A provisioning response parsed with
 * Gson is stored with encrypted usage counters and a key bundle, then read back field by field.
 * Its counters are then advanced and reset, its status is changed, and it is deleted singly and in
 * bulk. The static helpers provision and onboard are shared with the settings and transaction-log
 * tests, and onboard must run before any store that reads encrypted columns.
 */
package com.pelvinex.cbp.sdk.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.keys.KeyBundleHolder;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.stubs.NativeScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * A token stored from a provisioning response as the server sends it: its data, its status, and
 * the encrypted usage counters the payment and replenishment jobs read and move.
 */
@RunWith(RobolectricTestRunner.class)
public class SqliteTokenStoreTest {

    /**
     * The asserts here and in the log test depend on these values: last4 1234 and 9876, status
     * ACTIVE, api-1, sc 1, maxPmts 3, dki 07 and the single AID.
     */
    static final String PROVISION_RESPONSE = "{\"vProvisionedTokenID\":\"prov-7f3a\",\"encryptionMetaData\":\"meta\","
            + "\"paymentInstrument\":{\"last4\":\"1234\",\"expirationDate\":{\"month\":\"12\",\"year\":\"2031\"}},"
            + "\"tokenInfo\":{\"tokenRequestorID\":\"40010030273\",\"tokenStatus\":\"ACTIVE\",\"appPrgrmID\":\"prg\","
            + "\"last4\":\"9876\",\"expirationDate\":{\"month\":\"11\",\"year\":\"2030\"},"
            + "\"paymentAccountReference\":\"PAR01\",\"hceData\":{"
            + "\"dynParams\":{\"api\":\"api-1\",\"sc\":1,\"maxPmts\":3,\"keyExpTS\":4102444800,\"dki\":\"07\"},"
            + "\"staticParams\":{\"aidInfo\":[{\"aid\":\"A0000000031010\",\"applicationLabel\":\"DEBIT\"}]}}}}";

    @Test
    public void storedTokenReadsBackWithItsStateAndCounters() {
        Context context = RuntimeEnvironment.getApplication();
        CryptoApi crypto = onboard(context);
        SqliteTokenStore store = new SqliteTokenStore(context);
        ProvisionResponse response = new Gson().fromJson(PROVISION_RESPONSE, ProvisionResponse.class);

        // Each call returns the key of a new row. The same response under another enrollment id
        // later makes a second, separate token.
        TokenKey key = provision(store, crypto, response, "enrollment-1");

        assertTrue(key.getTokenId() > 0);
        assertTrue(store.tokenExists(key));
        assertEquals(key.getTokenId(), store.findTokenKey("prov-7f3a").getTokenId());
        TokenData data = store.getTokenData(key);
        assertEquals("prov-7f3a", data.getVProvisionedTokenID());
        assertEquals("1234", data.getPaymentInstrumentLast4());
        assertEquals("9876", data.getTokenLast4());
        assertEquals("ACTIVE", data.getTokenStatus());
        assertEquals(TokenType.HCE, store.getTokenType(key));
        assertEquals("07", store.getDynParams(key).getDki());
        assertEquals("A0000000031010", store.getTokenInfo(key).getStaticParams().getAidInfo().get(0).getAid());
        // The key bundle's first bytes come back exactly as the provision helper set them.
        assertArrayEquals("luk".getBytes(StandardCharsets.US_ASCII), store.getEncryptionKey(key).getFirstBytes());

        // Counters: each ATC and each payment attempt is saved; a replenishment resets attempts.
        TokenUsageTracker state = store.getTokenState(key);
        assertEquals("api-1", state.getApiVersion());
        assertEquals(3, state.getMaxPmts().intValue());
        // getAtc is not a plain read: each call increments the counter and saves it. The first
        // call gives 2, one past the response's sc of 1, and the second gives 3.
        // getTransactionCount behaves the same way for attempts, giving 1 and then 2.
        assertEquals(2, store.getAtc(key));
        assertEquals(3, store.getAtc(key));
        assertEquals(1, store.getTransactionCount(key));
        assertEquals(2, store.getTransactionCount(key));
        // updateCounter stores 5 as the token index and returns it, and getTokenIndex reads it
        // back further down.
        assertEquals(5, store.updateCounter(key, 5));
        assertTrue(store.resetAttemptCount(key));
        state = store.getTokenState(key);
        // The state re-read after the reset shows a session count of 3 and no attempts, while the
        // index set to 5 is kept.
        assertEquals(3, state.getSessionCount().intValue());
        assertEquals(0, state.getAttemptCount().intValue());
        assertEquals(5, store.getTokenIndex(key));

        // The status is what the eligibility rule reads; a suspended token is not eligible.
        assertTrue(store.updateLabel(key, "SUSPENDED"));
        assertEquals("SUSPENDED", store.getTokenLabel(key));
        // isStatusActive takes the store and key, so it sees the status just written even though
        // the tracker was read before the change.
        assertFalse(state.isStatusActive(store, key));

        // The same response under a new enrollment id gives a second token, so two rows exist
        // before the first delete.
        TokenKey other = provision(store, crypto, response, "enrollment-2");
        assertEquals(2, store.getAllTokenData().size());
        assertTrue(store.deleteToken(key));
        assertFalse(store.tokenExists(key));
        assertEquals(1, store.getAllTokenData().size());
        // deleteAllTokens returns how many rows it removed, which here is the one token left.
        assertEquals(1, store.deleteAllTokens());
        assertFalse(store.tokenExists(other));
        assertFalse(store.hasTokens());
    }

    /**
     * Stores the response as the facade does: the usage counters start from the dynamic params and
     * are kept encrypted, the key bundle holds the unwrapped keys.
     */
    static TokenKey provision(SqliteTokenStore store, CryptoApi crypto, ProvisionResponse response, String enrollmentId) {
        // The counters start from the response's dynamic params, are serialised, and are encrypted
        // through the crypto API before the store receives them.
        byte[] secret = crypto.encryptData(
                new TokenUsageTracker(response.getTokenInfo().getHceData().getDynParams()).toBytes());
        KeyBundleHolder keys = new KeyBundleHolder();
        keys.setFirstBytes("luk".getBytes(StandardCharsets.US_ASCII));
        keys.setSecondBytes("token-info".getBytes(StandardCharsets.US_ASCII));
        // The bundle holds fixed marker bytes, which the read-back test compares against.
        return store.provisionToken(response, secret, keys, enrollmentId);
    }

    /**
     * Onboards the device as the app does, so the stores find their storage keys.
     */
    static CryptoApi onboard(Context context) {
        // The context is registered with the helper before the crypto provider is created.
        ContextHelper.getInstance(context);
        String perso = "{\"encryptedDPM\":\"" + NativeScheme.newEncryptedDpm()
                + "\",\"deviceId\":\"device-1\",\"walletAccountId\":\"wallet-1\"}";
        CryptoApi crypto = CryptoProvider.getInstance(context);
        // Saving the storage keys derived from the perso data is what later encrypted reads and
        // writes in the stores rely on.
        crypto.saveStorageKeys(crypto.provisionStorageKeys(new Gson().fromJson(perso, EncDevicePersoData.class)));
        return crypto;
    }
}
