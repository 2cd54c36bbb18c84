/*
 * Carries a session's identifiers, references, expiry and creation time, and converts it to and
 * from bytes as Gson JSON. toBytes and fromBytes form a round trip: toBytes writes every
 * non-static field and fromBytes restores them. fromBytes turns malformed JSON into an
 * SDKUnrecoverableException whose message decode rebuilds from ENCODED_STRINGS. Both directions
 * use the platform default charset, so bytes should be read back on a platform whose charset
 * matches the one that wrote them.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvinex.cbp.sdk.facade.exception.SDKUnrecoverableException;

public class SessionData {

    /**
     * Static, like the table and seed below, so Gson neither writes nor reads it.
     */
    private static final String simpleName = SessionData.class.getSimpleName();

    private String sessionId;
    private String tokenRef;
    private long expiry;
    private String cardId;
    private String deviceId;
    private String reference;
    private long createdAt;

    private static final byte[] ENCODED_STRINGS = {56, -25, -14, -19, 16, 7, -21, -61, 73, -86, 48, -18, 4, -46, 66, 6,
            -14, 9, 3, -10, 3, -18, 10, -16, -4, -71, 62, 10, -81, 82, -10, 1, -16, -5, 9, 4, -20, 10, -20, -2, 7, -10,
            -72, 66, 16, -24, -1, 8, 1, -14, 3, -4, -67, -17, 45, 25, -10, -7, 15, -17, -72, 82, -10, -8, 2, 2, -2, -22,
            8, -3, -79, 62, 10, -13, -71, 79, -16, 1, 2, 2, -2, -22, 8, -3, -79, 86, -13, 3, -6, -85, 62, 12, -3, -7,
            -6, -9, -5, 16, -14, 3, -4};
    private static int encodingSeed = 107;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTokenRef() {
        return tokenRef;
    }

    public void setTokenRef(String tokenRef) {
        this.tokenRef = tokenRef;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public static SessionData fromBytes(byte[] sessionDataBytes) {
        // Decodes with the platform default charset, mirroring getBytes in toBytes.
        String sessionDataText = new String(sessionDataBytes);
        try {
            // Fields absent from the JSON keep their Java defaults (null or 0), and empty input
            // makes Gson return null instead of throwing.
            return new Gson().fromJson(sessionDataText, SessionData.class);
        } catch (JsonSyntaxException e) {
            // Both seeds for the error message come from the table itself, so changing those
            // entries changes the message.
            int valueSeed = ENCODED_STRINGS[31] - 1;
            byte indexSeed = ENCODED_STRINGS[46];
            throw new SDKUnrecoverableException(decode(valueSeed, indexSeed, indexSeed + 1).intern());
        }
    }

    public byte[] toBytes() {
        String sessionDataJson = new Gson().toJson(this);
        // Uses the platform default charset, so fromBytes must run with the same charset to read
        // the JSON back.
        return sessionDataJson.getBytes();
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one.
    private static String decode(int valueSeed, int indexSeed, int lengthSeed) {
        int pos = 0;
        // With lengthSeed 0 the string is 98 chars long. The first char is 86 - 3 * valueSeed, and
        // each later char adds the next table entry plus 3.
        int length = 2 * lengthSeed + 98;
        int value = 86 - 3 * valueSeed;
        // The index is advanced before each read, so the first entry used is indexSeed + 5 and the
        // last is indexSeed + 3 + length; the table must reach that far.
        int index = indexSeed + 4;
        byte[] encoded = ENCODED_STRINGS;
        byte[] decoded = new byte[length];
        int last = length - 1;
        while (true) {
            decoded[pos] = (byte) value;
            if (pos++ == last) {
                return new String(decoded, 0);
            }
            index++;
            value = value + encoded[index] + 3;
        }
    }

}
