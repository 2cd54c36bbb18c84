package com.pelvinex.cbp.sdk.keys;

/**
 * The Class KeyMaterial.
 */
public class KeyMaterial {

    /** The key field3. */
    private byte[] keyField3;

    /** The key field4. */
    private byte[] keyField4;

    /** The key field2. */
    private byte[] keyField2;

    /** The key field1. */
    private byte[] keyField1;

    /**
     * Instantiates a new key material.
     * 
     * @param ciKeyNew
     *            the ci key new
     * @param mdkNew
     *            the md k new
     */
    public KeyMaterial(byte[] ciKeyNew, byte[] mdkNew) {
        // Only fields 1 and 4 are set here; fields 2 and 3 stay null until their setters are
        // called.
        super();
        keyField1 = ciKeyNew;
        keyField4 = mdkNew;
    }

    /**
     * Instantiates a new key material.
     */
    public KeyMaterial() {
        // Every field starts null and must be set before it is read.
        super();
    }

    /**
     * Sets the key field1.
     * 
     * @param cmk
     *            the new key field1
     */
    public void setFirst(byte[] cmk) {
        // Setters keep the caller's array by reference, with no copy and no null check.
        this.keyField1 = cmk;
    }

    /**
     * Gets the key field1.
     * 
     * @return the key field1
     */
    public byte[] getFirst() {
        return keyField1;
    }

    /**
     * Sets the key field2.
     * 
     * @param dek
     *            the new key field2
     */
    public void setSecond(byte[] dek) {
        this.keyField2 = dek;
    }

    /**
     * Gets the key field2.
     * 
     * @return the key field2
     */
    public byte[] getSecond() {
        return keyField2;
    }

    /**
     * Sets the key field3.
     * 
     * @param encryptedCmk
     *            the new key field3
     */
    public void setThird(byte[] encryptedCmk) {
        this.keyField3 = encryptedCmk;
    }

    /**
     * Gets the key field3.
     * 
     * @return the key field3
     */
    public byte[] getThird() {
        return keyField3;
    }

    /**
     * Sets the key field4.
     * 
     * @param macKey
     *            the new key field4
     */
    public void setFourth(byte[] macKey) {
        this.keyField4 = macKey;
    }

    /**
     * Gets the key field4.
     * 
     * @return the key field4
     */
    public byte[] getFourth() {
        return keyField4;
    }

}
