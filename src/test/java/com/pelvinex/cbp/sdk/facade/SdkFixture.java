/*
 * Shared setup for the facade tests. start initialises the SDK singleton and onboards the device,
 * and it keeps the storage keys derived for that device so provisioning responses can carry keys
 * wrapped for it. start must run before wrap or storeToken, because storageKeys is set only there,
 * and stop resets the SDK so the next test starts empty. The constants are the values the terminal
 * tests expect in the card's answers.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.stubs.NativeScheme;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * What an app and the token server do around the SDK in the tests: initialise the SDK, onboard the
 * device with the server's perso data, and build provisioning responses whose keys are wrapped for
 * this device.
 */
public final class SdkFixture {

    /**
     * Used in both the key derivation and the perso JSON, so the two agree.
     */
    public static final String DEVICE_ID = "device-1";
    public static final String WALLET_ACCOUNT_ID = "wallet-1";
    public static final String AID = "A0000000031010";
    public static final String PDOL = "9F02069F37049C01";
    /**
     * The track 2 data the record read returns in the terminal tests.
     */
    public static final String TRACK2 = "4761739001010010D30122010000000000000F";

    /** The device's storage keys {DAR, SDAR}, as the server knows them after onboarding. */
    public static String[] storageKeys;

    private SdkFixture() {
    }

    /**
     * Initialises the SDK as an app does and onboards the device.
     */
    public static VisaPaymentSDK start() {
        Context app = RuntimeEnvironment.getApplication();
        // The SDK is initialised with the application context before its instance is fetched.
        VisaPaymentSDKImpl.initialize(app);
        VisaPaymentSDK sdk = VisaPaymentSDKImpl.getInstance();
        // One DPM value feeds both the key derivation kept here and the onboarding call, so both
        // start from the same input.
        String dpm = NativeScheme.newEncryptedDpm();
        storageKeys = NativeScheme.storageKeys(dpm, DEVICE_ID, WALLET_ACCOUNT_ID);
        sdk.onBoardDevicePerso(new Gson().fromJson("{\"encryptedDPM\":\"" + dpm + "\",\"deviceId\":\"" + DEVICE_ID
                + "\",\"walletAccountId\":\"" + WALLET_ACCOUNT_ID + "\"}", EncDevicePersoData.class));
        return sdk;
    }

    /**
     * Stores a token of the given provisioned id, with maxPmts payments and a fixed limited-use key,
     * enrolled as "enroll-" and that id.
     */
    public static TokenKey storeToken(VisaPaymentSDK sdk, String provisionedTokenId, int maxPmts) {
        // Every stored token gets the same limited-use key. Only the id and maxPmts differ between
        // tokens.
        return sdk.storeProvisionedToken(provisionResponse(provisionedTokenId,
                luk("00112233445566778899AABBCCDDEEFF"), maxPmts), "enroll-" + provisionedTokenId);
    }

    /**
     * Resets the SDK, so that the next test starts from nothing.
     */
    public static void stop() {
        // Resets the singleton that start set up, using the same application context.
        VisaPaymentSDKImpl.getInstance().reset(RuntimeEnvironment.getApplication());
    }

    /**
     * Wraps a key for this device as the token server does.
     */
    public static String wrap(byte[] key) {
        // Depends on start having set storageKeys: index 0 and index 1 are the two keys, in that
        // order.
        return NativeScheme.wrapForDevice(key, storageKeys[0], storageKeys[1]);
    }

    /**
     * A provisioning response as the server sends it: an active token with maxPmts payments, a
     * limited-use key wrapped for this device and one contactless application.
     */
    public static ProvisionResponse provisionResponse(String provisionedTokenId, byte[] luk, int maxPmts) {
        // Passing null leaves the odaData field out of the JSON entirely.
        return provisionResponse(provisionedTokenId, luk, maxPmts, null);
    }

    /**
     * The same with the given ODA data (JSON) for offline data authentication.
     */
    public static ProvisionResponse provisionResponse(String provisionedTokenId, byte[] luk, int maxPmts, String odaData) {
        // The JSON is built by concatenation, so odaData is inserted as given and must already be
        // valid JSON. The token info and the limited-use key are wrapped again on every call.
        String json = "{\"vProvisionedTokenID\":\"" + provisionedTokenId + "\",\"encryptionMetaData\":\"meta\","
                + (odaData == null ? "" : "\"odaData\":" + odaData + ",")
                + "\"paymentInstrument\":{\"last4\":\"1234\",\"expirationDate\":{\"month\":\"12\",\"year\":\"2031\"},"
                + "\"paymentAccountReference\":\"PAR01\"},"
                + "\"tokenInfo\":{\"tokenRequestorID\":\"40010030273\",\"tokenStatus\":\"ACTIVE\",\"appPrgrmID\":\"prg\","
                + "\"last4\":\"0010\",\"expirationDate\":{\"month\":\"01\",\"year\":\"2030\"},"
                + "\"encTokenInfo\":\"" + wrap("token-info".getBytes(StandardCharsets.US_ASCII)) + "\",\"hceData\":{"
                + "\"dynParams\":{\"api\":\"api-1\",\"sc\":1,\"maxPmts\":" + maxPmts + ",\"keyExpTS\":4102444800,"
                + "\"dki\":\"07\",\"encKeyInfo\":\"" + wrap(luk) + "\"},"
                + "\"staticParams\":{\"aidInfo\":[{\"aid\":\"" + AID + "\",\"applicationLabel\":\"DEBIT\",\"priority\":\"01\","
                + "\"pdol\":\"" + PDOL + "\",\"track2DataDec\":\"" + TRACK2 + "\",\"cvmRequired\":\"N\"}]}}}}";
        // Gson maps the JSON onto the response type, just as for a response from the server.
        return new Gson().fromJson(json, ProvisionResponse.class);
    }

    /**
     * A 16-byte limited-use key.
     */
    public static byte[] luk(String hex) {
        // The key length is whatever the hex gives: the 32 characters used in storeToken make 16
        // bytes.
        return HexFormat.of().parseHex(hex);
    }
}
