package com.pelvinex.cbp.sdk.keys;

/**
 * Holds three key fields.
 */
public class KeyBundle {

    private final byte[] keyField1;

    private final byte[] keyField2;

    private final byte[] keyField3;

    /**
     * KeyBundle Constructor.
     * @param keyFields The key fields array.
     */
    public KeyBundle(Object[] keyFields) {
        // The array needs at least three elements, each a byte[]; otherwise this throws
        // ArrayIndexOutOfBoundsException or ClassCastException.
        this.keyField1 = ((byte[]) keyFields[0]);
        this.keyField2 = ((byte[]) keyFields[1]);
        this.keyField3 = ((byte[]) keyFields[2]);
    }

    /**
     * KeyBundle Constructor.
     * @param keyField1 Key field 1.
     * @param keyField2 Key field 2.
     * @param keyField3 Key field 3.
     */
    public KeyBundle(byte[] keyField1, byte[] keyField2, byte[] keyField3) {
        // The arrays are kept by reference, so later changes by the caller show through the
        // getters.
        this.keyField1 = keyField1;
        this.keyField2 = keyField2;
        this.keyField3 = keyField3;
    }

    /**
     * Get Key Field 1.
     * @return keyField1 The key field 1.
     */
    public byte[] getFirst() {
        // The stored array itself is returned, so callers can change the bundle's contents.
        return keyField1;
    }

    /**
     * Get Key Field 2.
     * @return keyField2 The key field 2.
     */
    public byte[] getSecond() {
        return keyField2;
    }

    /**
     * Get Key Field 3.
     * @return keyField3 The key field 3.
     */
    public byte[] getThird() {
        return keyField3;
    }

}
