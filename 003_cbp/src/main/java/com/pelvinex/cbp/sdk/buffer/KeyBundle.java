/*
 * Mutable holder for four byte arrays, each read and replaced on its own through a getter and
 * setter pair; values are kept exactly as given, with no copying or checks.
 */
package com.pelvinex.cbp.sdk.buffer;

public class KeyBundle {
    private byte[] firstBytes;
    private byte[] secondBytes;
    private byte[] thirdBytes;
    private byte[] fourthBytes;

    /**
     * Fills only the first and fourth slots, so the second and third stay null until their setters
     * are called.
     */
    public KeyBundle(byte[] first, byte[] fourth) {
        this.firstBytes = first;
        this.fourthBytes = fourth;
    }

    public KeyBundle() {
    }

    public void setFirstBytes(byte[] value) {
        this.firstBytes = value;
    }

    public byte[] getFirstBytes() {
        return this.firstBytes;
    }

    public void setSecondBytes(byte[] value) {
        this.secondBytes = value;
    }

    public byte[] getSecondBytes() {
        return this.secondBytes;
    }

    public void setThirdBytes(byte[] value) {
        this.thirdBytes = value;
    }

    public byte[] getThirdBytes() {
        return this.thirdBytes;
    }

    public void setFourthBytes(byte[] value) {
        this.fourthBytes = value;
    }

    public byte[] getFourthBytes() {
        return this.fourthBytes;
    }
}
