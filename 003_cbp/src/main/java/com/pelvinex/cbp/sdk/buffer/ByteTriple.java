/*
 * Carries three byte arrays as one fixed set of references, given separately or as the first three
 * slots of an Object array, and hands them back unchanged.
 */
package com.pelvinex.cbp.sdk.buffer;

public class ByteTriple {
    private final byte[] firstBytes;
    private final byte[] secondBytes;
    private final byte[] thirdBytes;

    public ByteTriple(byte[] first, byte[] second, byte[] third) {
        this.firstBytes = first;
        this.secondBytes = second;
        this.thirdBytes = third;
    }

    /**
     * A slot that is neither a byte[] nor null throws ClassCastException, and an array shorter
     * than three throws ArrayIndexOutOfBoundsException.
     */
    public ByteTriple(Object[] array) {
        this.firstBytes = (byte[])array[0];
        this.secondBytes = (byte[])array[1];
        this.thirdBytes = (byte[])array[2];
    }

    public byte[] getFirstBytes() {
        return this.firstBytes;
    }

    public byte[] getSecondBytes() {
        return this.secondBytes;
    }

    public byte[] getThirdBytes() {
        return this.thirdBytes;
    }
}
