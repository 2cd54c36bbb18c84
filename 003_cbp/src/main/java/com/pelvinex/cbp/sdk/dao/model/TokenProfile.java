/*
 * Stores one token's profile as a mutable bean whose getters and setters read and write the fields
 * with no validation or locking. toString joins all eight values in a fixed order, and
 * decodeString rebuilds the separators between them from stringTable on every call.
 */
package com.pelvinex.cbp.sdk.dao.model;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class TokenProfile {

    /**
     * toString dereferences this field directly, so it must be set before that call. The other
     * object fields may be null and then print as null.
     */
    private TokenSequence session;
    private int version;
    private TokenKey tokenKey;
    private String alias;
    private String referenceId;
    private String label;
    private boolean active;
    private int retryCount;

    /**
     * @return the session
     */
    public TokenSequence getSession() {
        return session;
    }

    /**
     * @param session the session to set
     */
    public void setSession(TokenSequence session) {
        this.session = session;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the tokenKey
     */
    public TokenKey getTokenKey() {
        return tokenKey;
    }

    /**
     * @param tokenKey the tokenKey to set
     */
    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    /**
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @param alias the alias to set
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the referenceId
     */
    public String getReferenceId() {
        return referenceId;
    }

    /**
     * @param referenceId the referenceId to set
     */
    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // The output order is session, version, tokenKey, alias, referenceId, label, active,
        // retryCount. A generated separator follows each value except the last.
        return stringBuilder.append(session.toString()).append(decodeString(stringTable[12], stringTable[52], stringTable[37]))
                            .append(version).append(decodeString(stringTable[12] - 1, stringTable[32], stringTable[9]))
                            .append(tokenKey).append(decodeString(stringTable[12], stringTable[12] | 0x52, stringTable[11]))
                            .append(alias).append(decodeString(stringTable[12], stringTable[17], stringTable[12]))
                            .append(referenceId).append(decodeString(stringTable[12], stringTable[30], -stringTable[98]))
                            .append(label).append(decodeString(stringTable[12], stringTable[12] | 0x44, stringTable[55]))
                            .append(active).append(decodeString(stringTable[12], seed & 0x168, stringTable[12] - 1))
                            .append(retryCount)
                            .toString();


    }

    /**
     * @param retryCount the retryCount to set
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * @return the retryCount
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * This field is not final and is read only as seed & 0x168, for one decodeString argument, so
     * assigning it changes the separator that follows the active flag.
     */
    private static int seed = 246;

    /**
     * Entries serve twice: toString picks them as decodeString arguments, and decodeString walks
     * runs of them as the steps between output bytes. Changing any entry can therefore alter every
     * string derived from the table.
     */
    private static final byte[] stringTable = {
            0x14, -76, -56, 0x1d, -92, 92, -37, -41, -8, 0x0d, -9, 0x03, 0x01, // 0
            0x01, 0x08, -9, -6, 0x3a, 0x1a, -92, 92, -35, -37, 0x03, 0x02, // 13
            -8, 0x18, -33, 0x13, -19, -1, 0x02, 0x23, -21, -13, 0x09, -6, // 25
            0x0b, 0x2a, 0x1a, 0x5c, -51, -18, -7, 0x07, 0x02, -17, 0x0f, // 37
            0x01, 0x21, -30, -17, 0x0e, 0x10, -27, 0x04, 0x06, -9, 0x23, // 48
            -26, -20, 0x3f, 0x1a, -92, 0x5c, -35, -51, 0x09, 0x19, -37, // 59
            0x09, 0x0b, 0x2b, 0x1a, -92, 0x5c, -41, -42, 0x1d, -15, -13, // 70
            0x09, 0x03, -3, 0x04, 0x01, 0x2a, 0x1a, -92, 0x5c, -35, -51, // 81
            0x09, 0x28, -41, -6, 0x0b, -11, -5, 0x3f, 0x1a, -92, 0x5c, // 92
            -77, 0x0c, -23, 0x24, -34, 0x0a, 0x32, 0x1a, // 103
    };


    /**
     * The first byte is 124 minus 92 times seedIndex, and each following byte subtracts the next
     * table entry from the running value. tableIndex selects the run of entries and length sets
     * the size.
     */
    private static String decodeString(int seedIndex, int tableIndex, int length) {

        // The buffer is 11 bytes longer than the argument, so an argument of -11 or below throws
        // instead of returning.
        length += 0x0b;
        // The loop increments tableIndex again before each read, so the first entry subtracted is
        // at the argument plus 5.
        tableIndex += 4;
        int value = 0x7c - seedIndex * 0x5c;
        byte[] table = stringTable;
        int j = -1;
        byte[] buf = new byte[length];
        length--;

        while (true) {
            j++;
            tableIndex++;
            buf[j] = (byte) value;
            // new String(buf, 0) turns each byte into the char with that low byte and a zero high
            // byte. intern lets repeated calls share one instance.
            if (j == length) return new String(buf, 0).intern();

            value = value - table[tableIndex];
        }
    }
}
