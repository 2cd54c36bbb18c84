/*
 * Pins down the round-trip and uniqueness rules of the facade enums that storage and error mapping
 * depend on. Each stored value must read back as the same constant, and identifiers must map to
 * columns by name with only the API key overridable. Error codes must be unique, above the HTTP
 * status range and single-valued except for one version range. It runs as plain JUnit without an
 * Android runtime.
 */
package com.pelvinex.cbp.sdk.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.facade.environment.Environment;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The rules of the facade types that storage, services and error mapping rest on.
 */
public class FacadeTypesTest {

    @Test
    public void storedValuesReadBackAsTheSameConstants() {
        // token type column: stored value -> type; a missing row (0) reads as HCE, unknown as null
        for (TokenType type : TokenType.values()) {
            // getTokenType must invert getValue for every constant, or a stored type would read
            // back as a different one.
            assertSame(type, TokenType.getTokenType(type.getValue()));
        }
        // 0 also maps to HCE, so a row with no stored type reads as HCE.
        assertSame(TokenType.HCE, TokenType.getTokenType(0));
        assertNull(TokenType.getTokenType(99));

        // status written with toString() or getValue(), server text read with valueOf()
        for (TokenStatus status : TokenStatus.values()) {
            // toString and getValue must agree, because either one may be used to write the
            // status.
            assertEquals(status.getValue(), status.toString());
            assertSame(status, TokenStatus.valueOf(status.getValue()));
        }

        // CVM priority stored with getValue(), read with valueOf()
        for (CVMPriority priority : CVMPriority.values()) {
            assertSame(priority, CVMPriority.valueOf(priority.getValue()));
        }

        // environment stored with toString(), read with get()
        assertEquals(13, Environment.values().length);
        for (Environment environment : Environment.values()) {
            assertSame(environment, Environment.get(environment.toString()));
        }
        assertNull(Environment.get(null));
        // null and unknown names both read as null rather than throwing.
        assertNull(Environment.get("NOWHERE"));
    }

    @Test
    public void onlyTheApiKeyMayBeOverriddenAndColumnsAreNamedAfterTheIds() {
        for (IdStore id : IdStore.values()) {
            // written under name(), read under getIdName()
            assertEquals(id.name(), id.getIdName());
            // API_KEY is the only identifier canOverride allows, which matches the settings
            // store's write-once rule for the others.
            assertEquals(id == IdStore.API_KEY, id.canOverride());
        }
    }

    @Test
    public void errorCodesAreDistinctOutsideHttpAndOnlyTheVersionTypeCoversARange() {
        Set<Integer> codes = new HashSet<>();
        for (SDKErrorType type : SDKErrorType.values()) {
            // Set.add returns false for a value already present, which flags a repeated code.
            assertTrue(type + " repeats a code", codes.add(type.getCode()));
            // A code below 1000 could be taken for an HTTP status.
            assertTrue(type + " looks like an HTTP status", type.getCode() >= 1000);
            assertTrue(type.getMin() <= type.getCode() && type.getCode() <= type.getMax());
            // Every other type covers exactly its own code.
            if (type != SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION) {
                assertEquals(type.getCode(), type.getMin());
                assertEquals(type.getCode(), type.getMax());
            }
        }
        SDKErrorType version = SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION;
        assertTrue(version.getMax() > version.getMin());
        // no other type's code falls in the version range, so a code in it means a version error
        for (SDKErrorType type : SDKErrorType.values()) {
            boolean inRange = type.getCode() >= version.getMin() && type.getCode() <= version.getMax();
            // Any other code inside the version range would make a range check on the version type
            // ambiguous.
            assertEquals(type == version, inRange);
        }
        // The two names must refer to the same constant, so either one matches in comparisons.
        assertSame(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION, SDKErrorType.TOKEN_KEY_INVALID);

        // messages: plain, with a detail, with a code
        SDKErrorType crypto = SDKErrorType.CRYPTO_EXCEPTION;
        // A null detail gives the plain message unchanged.
        assertEquals(crypto.getMessage(), crypto.getMessage((String) null));
        assertTrue(crypto.getMessage("bad key").startsWith(crypto.getMessage()));
        assertTrue(crypto.getMessage("bad key").endsWith("bad key"));
        // The numeric overload includes the code, sign and all, in its text.
        assertTrue(crypto.getMessage(-7).contains("-7"));
    }
}
