/*
 * Feeds messages parsed by Gson to the validator. Two complete messages must pass without
 * throwing; then each missing or empty required field, at any depth, must make processAnnotations
 * throw InvalidInputException.
 */
package com.pelvinex.cbp.external.common;

import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;

import org.junit.Test;

/**
 * The check the facade runs on server responses before using them: fields marked
 * {@link NullValueValidate} must be present and, for strings, non-empty, in nested messages too.
 */
public class NullAndEmptyValueValidatorTest {

    private static final Gson GSON = new Gson();

    /**
     * Fails the test if the validator returns normally; any exception type other than
     * InvalidInputException propagates and fails it too.
     */
    private static void assertRejected(Object message) {
        try {
            NullAndEmptyValueValidator.processAnnotations(message);
            fail("message with a missing or empty required field was accepted");
        } catch (InvalidInputException expected) {
            // rejected as invalid input
        }
    }

    @Test
    public void requiredFieldsMustBePresentAndNonEmpty() {
        // complete messages pass; optional fields (remainder, aidInfo, last4) may be left out
        NullAndEmptyValueValidator.processAnnotations(GSON.fromJson(
                "{\"odaData\":{\"iccPubKeyCert\":{\"certificate\":\"AQID\"}}}", ReplenishODAResponse.class));
        // Empty hceData and paymentInstrument objects pass, so their own fields are not required
        // for this message to be accepted.
        NullAndEmptyValueValidator.processAnnotations(GSON.fromJson(
                "{\"tokenInfo\":{\"hceData\":{}},\"paymentInstrument\":{}}", RepersoTokenResponse.class));

        // a required field that is missing, at the top or further down
        assertRejected(GSON.fromJson("{}", ReplenishODAResponse.class));
        assertRejected(GSON.fromJson("{\"odaData\":{}}", ReplenishODAResponse.class));
        assertRejected(GSON.fromJson("{\"odaData\":{\"iccPubKeyCert\":{}}}", ReplenishODAResponse.class));
        // The same as the passing message but without paymentInstrument.
        assertRejected(GSON.fromJson("{\"tokenInfo\":{\"hceData\":{}}}", RepersoTokenResponse.class));
        // tokenInfo is present but empty, so the required hceData inside it is missing.
        assertRejected(GSON.fromJson("{\"tokenInfo\":{},\"paymentInstrument\":{}}", RepersoTokenResponse.class));

        // a required string that is present but empty
        assertRejected(GSON.fromJson(
                "{\"odaData\":{\"iccPubKeyCert\":{\"certificate\":\"\"}}}", ReplenishODAResponse.class));
    }
}
