/*
 * Exercises the payment facade end to end under Robolectric. Each test starts from a fresh SDK
 * holding one active token stored by the fixture. It calls facade methods in the order an app
 * would, and reads results back through the facade or as JSON trees of the request objects the
 * facade builds. Error paths are checked by the code inside the `CbpError` each exception carries,
 * which tells apart failures that share an exception type. `Terminal` drives taps where a test
 * needs transaction log entries.
 */
package com.pelvinex.cbp.sdk.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.ReplenishODAResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.common.UpdateReason;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.data.VerifyingEntity;
import com.pelvinex.cbp.sdk.facade.data.VerifyingType;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.IllegalFlowException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The facade's jobs, each from initialize/getInstance, with the device onboarded and a token
 * provisioned as the token server sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class VisaPaymentSDKTest {

    /**
     * Gson serialises by field name, so the keys asserted on below are the request objects' field
     * names.
     */
    private static final Gson GSON = new Gson();

    private VisaPaymentSDK sdk;
    private TokenKey key;

    @Before
    public void setUp() {
        // Every test begins initialised, with one token stored under the provisioned id prov-1.
        sdk = SdkFixture.start();
        key = SdkFixture.storeToken(sdk, "prov-1", 5);
    }

    @After
    public void tearDown() {
        // `stop` leaves the SDK uninitialised, so the next test's start does not see this test's
        // tokens or settings.
        SdkFixture.stop();
    }

    private static JsonObject json(Object message) {
        // The message must serialise to a JSON object, or `getAsJsonObject` throws.
        return GSON.toJsonTree(message).getAsJsonObject();
    }

    @Test
    public void initializeGetInstanceAndReset() {
        // The instance handed out by the fixture is the singleton itself.
        assertSame(sdk, VisaPaymentSDKImpl.getInstance());
        assertNotNull(sdk.getVersion(RuntimeEnvironment.getApplication()));
        assertFalse(sdk.getDeviceId().isEmpty());

        // After `stop`, a call on the old reference throws `IllegalFlowException` with
        // `SDK_NOT_INITIALIZED` instead of answering from stale state.
        SdkFixture.stop();
        try {
            sdk.getAllTokenData();
            fail("the SDK answered after reset");
        } catch (IllegalFlowException expected) {
            assertEquals(SDKErrorType.SDK_NOT_INITIALIZED.getCode(), expected.getCbpError().getErrorCode());
        }
        // initialised again it comes back empty
        VisaPaymentSDKImpl.initialize(RuntimeEnvironment.getApplication());
        // The token stored in setUp did not survive the reset.
        assertFalse(VisaPaymentSDKImpl.getInstance().tokensExist());
    }

    @Test
    public void deviceData() {
        JsonObject info = json(sdk.getDeviceInfo("prov-1"));
        // The argument given to `getDeviceInfo` comes back as deviceID.
        assertEquals("prov-1", info.get("deviceID").getAsString());
        JsonObject certs = json(sdk.getCerts());
        assertTrue(certs.has("confidentialityCertId"));
        assertTrue(certs.has("integrityCertId"));
        assertNotNull(sdk.getEnrollPANTemplate());
        try {
            // Signing is refused because no signing certificate is held after the fixture's setup,
            // and the error code names that precondition.
            sdk.getSignature("alias");
            fail("signed without a signing certificate");
        } catch (IllegalFlowException expected) {
            assertEquals(SDKErrorType.SIGN_CERTIFICATE_MISSING.getCode(), expected.getCbpError().getErrorCode());
        }
    }

    @Test
    public void storeTokenAndAcknowledge() {
        // Stored keys get positive ids, so -1 below lies outside that range and fails as an
        // invalid key.
        assertTrue(key.getTokenId() > 0);
        JsonObject ack = json(sdk.constructProvisionAck(key));
        // The api value stored at provisioning comes back in the acknowledgement.
        assertEquals("api-1", ack.get("api").getAsString());
        assertEquals("SUCCESS", ack.get("provisioningStatus").getAsString());
        try {
            sdk.constructProvisionAck(new TokenKey(-1));
            fail("acknowledged an invalid key");
        } catch (TokenKeyInvalidException expected) {
            assertEquals(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION.getCode(), expected.getCbpError().getErrorCode());
        }
    }

    @Test
    public void readTokens() {
        TokenData data = sdk.getTokenData(key);
        assertEquals("prov-1", data.getVProvisionedTokenID());
        assertEquals("1234", data.getPaymentInstrumentLast4());
        assertEquals("0010", data.getTokenLast4());
        assertEquals(TokenStatus.ACTIVE.getValue(), sdk.getTokenStatus(key));
        assertEquals(1, sdk.getAllTokenData().size());
        assertTrue(sdk.tokensExist());
        assertEquals(key, sdk.getTokenKeyForProvisionedToken("prov-1"));
        try {
            // Id 0 is rejected as an invalid key. A well-formed id with no stored token throws
            // `TokenInvalidException` instead, as `cardSelection` shows.
            sdk.getTokenData(new TokenKey(0));
            fail("read a token with an invalid key");
        } catch (TokenKeyInvalidException expected) {
            assertEquals(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION.getCode(), expected.getCbpError().getErrorCode());
        }
    }

    @Test
    public void cardSelection() {
        // Nothing is selected after setup; this check accepts any non-positive id, while after a
        // deselect the id is exactly -1.
        assertTrue(sdk.getSelectedCard().getTokenId() <= 0);
        sdk.selectCard(key);
        assertEquals(key, sdk.getSelectedCard());
        assertTrue(sdk.deselectCard());
        assertEquals(-1L, sdk.getSelectedCard().getTokenId());
        try {
            // Adding 1 to the stored id gives a well-formed key that matches no stored token, so
            // the error is `TOKEN_INVALID_EXCEPTION`, not the key-validity error.
            sdk.selectCard(new TokenKey(key.getTokenId() + 1));
            fail("selected an unknown token");
        } catch (TokenInvalidException expected) {
            assertEquals(SDKErrorType.TOKEN_INVALID_EXCEPTION.getCode(), expected.getCbpError().getErrorCode());
        }
    }

    @Test
    public void passcode() {
        sdk.setPasscode("2468");
        assertTrue(sdk.verifyPasscode("2468"));
        assertFalse(sdk.verifyPasscode("1357"));
        try {
            // Three digits break the length rule. The check after the catch shows the rejected
            // call left the stored passcode unchanged.
            sdk.setPasscode("123");
            fail("took a passcode shorter than 4");
        } catch (InvalidInputException expected) {
            assertEquals(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG.getCode(), expected.getCbpError().getErrorCode());
        }
        assertTrue(sdk.verifyPasscode("2468"));
    }

    @Test
    public void cardholderVerification() {
        // before any priority list is set, the settings row holds none and OCS is the default
        assertSame(CVMPriority.OCS, sdk.getCvmPriorityList());
        CvmMode mode = new CvmMode(VerifyingEntity.WALLET_APP, VerifyingType.PASSCODE);
        // The mode is kept as given: the getter returns the same instance.
        sdk.setCvmVerificationMode(mode);
        sdk.setCvmVerified(true);
        assertSame(mode, sdk.getCvmVerificationMode());
        assertTrue(sdk.isCvmVerified());
        // Every `CVMPriority` value round-trips: the setter returns true and the getter returns
        // the same constant.
        for (CVMPriority priority : CVMPriority.values()) {
            assertTrue(sdk.setCVMPriorityList(priority));
            assertSame(priority, sdk.getCvmPriorityList());
        }
        try {
            // Null is reported as `INVALID_INPUT_FIELDS`, not the custom-message code the passcode
            // length check uses.
            sdk.setCVMPriorityList(null);
            fail("took no priority list");
        } catch (InvalidInputException expected) {
            assertEquals(SDKErrorType.INVALID_INPUT_FIELDS.getCode(), expected.getCbpError().getErrorCode());
        }
    }

    @Test
    public void transactionLogKeepsTheConfiguredMaximum() {
        // With a maximum of 2 and three completed taps using CAFEBA00, CAFEBA01 and CAFEBA02, two
        // entries remain. None holds cafeba00, the first tap's number as the log stores it, so the
        // oldest entry is the one dropped.
        sdk.setMaxTvlRecords(2);
        assertEquals(2, sdk.getMaxTvlRecords());
        // The token is selected so the taps below are answered for it.
        sdk.selectCard(key);
        for (int i = 0; i < 3; i++) {
            Terminal.pay(sdk, "CAFEBA0" + i);
            // Each tap is completed before the next one starts.
            sdk.processTransactionComplete(key);
        }
        List<TvlEntry> log = sdk.getTvlLog(key);
        assertEquals(2, log.size());
        for (TvlEntry entry : log) {
            assertNotEquals("cafeba00", entry.getUnpredictableNumber());
        }
    }

    @Test
    public void replenishment() {
        sdk.selectCard(key);
        // One tap with CAFEBABE gives the single tvls entry checked below, whose log string holds
        // the number in lower case.
        Terminal.pay(sdk, "CAFEBABE");
        JsonObject request = json(sdk.constructReplenishRequest(key));
        JsonObject dynParams = request.getAsJsonObject("tokenInfo").getAsJsonObject("hceData").getAsJsonObject("dynParams");
        assertEquals("api-1", dynParams.get("api").getAsString());
        assertEquals(1, dynParams.getAsJsonArray("tvls").size());
        assertTrue(dynParams.getAsJsonArray("tvls").get(0).getAsString().contains("cafebabe"));
        // The request is signed with a 16-character MAC.
        assertEquals(16, request.getAsJsonObject("signature").get("mac").getAsString().length());

        // The server's answer moves api to api-2 and carries a different LUK from the provisioned
        // one, wrapped the way the fixture wraps keys.
        TokenInfo answer = GSON.fromJson("{\"hceData\":{\"dynParams\":{\"api\":\"api-2\",\"sc\":2,\"maxPmts\":9,"
                + "\"keyExpTS\":4102444900,\"dki\":\"08\",\"encKeyInfo\":\""
                + SdkFixture.wrap(SdkFixture.luk("FFEEDDCCBBAA99887766554433221100")) + "\"}}}", TokenInfo.class);
        assertTrue(sdk.processReplenishmentResponse(key, answer));
        // The acknowledgement reports the api just applied, so it must be built after
        // `processReplenishmentResponse`.
        JsonObject ack = json(sdk.constructReplenishAcknowledgementRequest(key));
        JsonObject ackParams = ack.getAsJsonObject("tokenInfo").getAsJsonObject("hceData").getAsJsonObject("dynParams");
        assertEquals("api-2", ackParams.get("api").getAsString());
        // A request built after replenishment has a different MAC from the first, so the MAC is
        // not fixed per token.
        String newMac = json(sdk.constructReplenishRequest(key)).getAsJsonObject("signature").get("mac").getAsString();
        assertNotEquals(request.getAsJsonObject("signature").get("mac").getAsString(), newMac);
    }

    @Test
    public void lifecycle() {
        LcmParams params = new LcmParams("CUSTOMER_CONFIRMED", "lost phone");
        // The reason given in `LcmParams` comes back as the request's updateReason.reasonCode.
        JsonObject lcm = json(sdk.constructLcmRequest(params));
        assertEquals("CUSTOMER_CONFIRMED", lcm.getAsJsonObject("updateReason").get("reasonCode").getAsString());

        // Suspend and resume are read back through `getTokenData`'s status string, and the direct
        // update through `getTokenStatus`; both are compared with `TokenStatus` values.
        sdk.suspendToken(key, new UpdateReason());
        assertEquals(TokenStatus.SUSPENDED.getValue(), sdk.getTokenData(key).getTokenStatus());
        sdk.resumeToken(key);
        assertEquals(TokenStatus.ACTIVE.getValue(), sdk.getTokenData(key).getTokenStatus());
        assertTrue(sdk.updateTokenStatus(key, TokenStatus.SUSPENDED));
        assertEquals(TokenStatus.SUSPENDED.getValue(), sdk.getTokenStatus(key));

        sdk.deleteToken(key);
        // After delete, the provisioned id maps to no key, and the lookup returns null instead of
        // throwing.
        assertNull(sdk.getTokenKeyForProvisionedToken("prov-1"));
        // A new token can still be stored after a delete; `deleteAllTokensLocally` then leaves
        // none.
        TokenKey second = SdkFixture.storeToken(sdk, "prov-2", 5);
        assertTrue(second.getTokenId() > 0);
        sdk.deleteAllTokensLocally();
        assertFalse(sdk.tokensExist());
    }

    @Test
    public void cardMetadata() {
        // The update is matched by vPanEnrollmentID. prov-1's last4 changes from 1234 to 4321, so
        // enroll-prov-1 is that token's enrollment id.
        CardMetadataUpdateResponse update = GSON.fromJson("{\"vPanEnrollmentID\":\"enroll-prov-1\",\"paymentInstrument\":"
                + "{\"last4\":\"4321\",\"expirationDate\":{\"month\":\"06\",\"year\":\"2033\"}}}", CardMetadataUpdateResponse.class);
        assertTrue(sdk.updateCardMetaData(update));
        assertEquals("4321", sdk.getTokenData(key).getPaymentInstrumentLast4());
    }

    @Test
    public void inAppPayment() {
        sdk.selectCard(key);
        JsonObject first = json(sdk.constructPaymentDataRequest(key, "dyn", "pay-1", "00"));
        JsonObject second = json(sdk.constructPaymentDataRequest(key, "dyn", "pay-2", "00"));
        assertEquals("pay-1", first.get("clientPaymentDataID").getAsString());
        // Each request uses a new counter: the second atc is the first plus one.
        assertEquals(first.get("atc").getAsInt() + 1, second.get("atc").getAsInt());
        // Completion is reported for the later payment id; its effect is not asserted.
        sdk.processInAppTransactionComplete(key, "pay-2", true);
        try {
            sdk.constructPaymentDataRequest(new TokenKey(key.getTokenId() + 1), "dyn", "pay-3", "00");
            fail("made a payment request for an unknown token");
        } catch (TokenInvalidException expected) {
            assertEquals(SDKErrorType.TOKEN_INVALID_EXCEPTION.getCode(), expected.getCbpError().getErrorCode());
        }
    }

    @Test
    public void odaAndReperso() {
        // A token stored without ODA data reports -1 as its ODA expiry.
        assertEquals(-1L, sdk.getODAExpirationTime(key));
        // One certificate JSON, expiring month 06 of 2030, serves as both the ICC and the token
        // BIN certificate.
        String cert = "{\"certificate\":\"AQIDBA==\",\"remainder\":\"BQY=\",\"expirationDate\":{\"month\":\"06\",\"year\":\"2030\"}}";
        // A second token is stored with ODA data in its provisioning response: a wrapped private
        // key and the two certificates, under enrollment id enroll-oda.
        TokenKey oda = sdk.storeProvisionedToken(SdkFixture.provisionResponse("prov-oda",
                SdkFixture.luk("00112233445566778899AABBCCDDEEFF"), 5, "{\"enciccPrivateKey\":\""
                        + SdkFixture.wrap(new byte[] {7, 7, 7}) + "\",\"iccPubKeyCert\":" + cert
                        + ",\"tokenBinPubKeyCert\":" + cert + "}"), "enroll-oda");
        long expiry = sdk.getODAExpirationTime(oda);
        assertTrue(expiry > 0);
        // Only the ICC certificate is replenished, with the year moved from 2030 to 2031, and the
        // expiry must move later.
        sdk.processODAReplenishResponse(oda, GSON.fromJson("{\"odaData\":{\"iccPubKeyCert\":"
                + cert.replace("2030", "2031") + "}}", ReplenishODAResponse.class));
        assertTrue(sdk.getODAExpirationTime(oda) > expiry);

        // Reperso updates the existing key in place: token last4 goes from 0010 to 0020 and card
        // last4 from 1234 to 5678.
        sdk.processRepersoTokenResponse(key, GSON.fromJson("{\"tokenInfo\":{\"tokenStatus\":\"ACTIVE\","
                + "\"last4\":\"0020\",\"expirationDate\":{\"month\":\"02\",\"year\":\"2032\"},"
                + "\"hceData\":{\"staticParams\":{}}},\"paymentInstrument\":{\"last4\":\"5678\","
                + "\"expirationDate\":{\"month\":\"03\",\"year\":\"2033\"}}}", RepersoTokenResponse.class));
        assertEquals("0020", sdk.getTokenData(key).getTokenLast4());
        assertEquals("5678", sdk.getTokenData(key).getPaymentInstrumentLast4());
        try {
            // A null response has its own error code, `INVALID_INPUT_FOR_REPERSO_TOKEN_RESPONSE`.
            sdk.processRepersoTokenResponse(key, null);
            fail("took no reperso response");
        } catch (InvalidInputException expected) {
            assertEquals(SDKErrorType.INVALID_INPUT_FOR_REPERSO_TOKEN_RESPONSE.getCode(), expected.getCbpError().getErrorCode());
        }
    }
}
