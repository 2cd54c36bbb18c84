/*
 * Mutable holder for three byte arrays, with the same getter names as KeyBundle. Each field is
 * null until its setter runs, and the setters store the caller's array itself, so later changes to
 * that array show through the getters.
 */
package com.pelvinex.cbp.sdk.keys;

public class KeyBundleHolder {

    private byte[] firstBytes;
    private byte[] secondBytes;
    private byte[] thirdBytes;

    public void setFirstBytes(byte[] firstBytes) {
        this.firstBytes = firstBytes;
    }

    public byte[] getFirstBytes() {
        return firstBytes;
    }

    public void setSecondBytes(byte[] secondBytes) {
        this.secondBytes = secondBytes;
    }

    public byte[] getSecondBytes() {
        return secondBytes;
    }

    public byte[] getThirdBytes() {
        return thirdBytes;
    }

    public void setThirdBytes(byte[] thirdBytes) {
        this.thirdBytes = thirdBytes;
    }
}
