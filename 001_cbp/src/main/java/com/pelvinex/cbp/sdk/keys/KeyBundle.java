/*
 * Immutable holder of three byte arrays, built either from separate arrays or from the first three
 * slots of an Object array. Arrays are stored as given.
 */
package com.pelvinex.cbp.sdk.keys;

public class KeyBundle {

    private final byte[] firstBytes;
    private final byte[] secondBytes;
    private final byte[] thirdBytes;


    /**
     * Needs at least three entries, each a byte[] or null. Fewer entries throw
     * ArrayIndexOutOfBoundsException, another type throws ClassCastException, and any extra
     * entries are ignored.
     */
    public KeyBundle(Object[] keyBundle) {
        this.firstBytes = (byte[]) keyBundle[0];
        this.secondBytes = (byte[]) keyBundle[1];
        this.thirdBytes = (byte[]) keyBundle[2];
    }

    public KeyBundle(byte[] key1, byte[] key2, byte[] key3) {
        this.firstBytes = key1;
        this.secondBytes = key2;
        this.thirdBytes = key3;
    }

    public byte[] getFirstBytes() {
        return firstBytes;
    }

    public byte[] getSecondBytes() {
        return secondBytes;
    }

    public byte[] getThirdBytes() {
        return thirdBytes;
    }
}
