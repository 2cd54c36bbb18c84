package com.pelvinex.cbp.sdk.facade.data;

import java.nio.charset.StandardCharsets;

/**
 * The Class StorageKeys is used for storing the dar and sdar keys.
 */
public class StorageKeys {

    /** The dar. */
    private String dar;

    /** The sdar. */
    private String sdar;

    /**
     * Gets the dar.
     *
     * @return the dar
     */
    public String getDar() {
        return dar;
    }

    /**
     * Method to get the StorageKey as Byte array
     *
     * @return the Storage key in bytearray
     */
    public byte[] getDarBytes() {
        // Returns null when dar is unset rather than an empty array, so callers must check for
        // null.
        return (dar != null) ? dar.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * Sets the dar.
     *
     * @param dar
     *            the new dar
     */
    public void setDar(String dar) {
        this.dar = dar;
    }

    /**
     * Gets the sdar.
     *
     * @return the sdar
     */
    public String getSdar() {
        return sdar;
    }

    /**
     * Method to get the SDAR as Byte array
     *
     * @return the SDAR in bytearray
     */
    public byte[] getSdarBytes() {
        // Same null rule as getDarBytes; the bytes are UTF-8, so non-ASCII text gives more bytes
        // than chars.
        return (sdar != null) ? sdar.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * Sets the sdar.
     *
     * @param sdar
     *            the new sdar
     */
    public void setSdar(String sdar) {
        this.sdar = sdar;
    }
}
