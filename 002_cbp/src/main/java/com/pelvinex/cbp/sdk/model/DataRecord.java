/*
 * Mutable record of a sequence number, several byte and short fields and a payload array, written
 * through setters and read through getters with no checks or copying. toString joins the field
 * values, each preceded by a label that the private decode routine rebuilds from the table at the
 * bottom. The arguments passed to decode are themselves read from that same table.
 */
package com.pelvinex.cbp.sdk.model;

public class DataRecord {

    private int sequence;

    private byte mode;

    private byte status;

    private byte type;

    private short index;

    private byte level;

    private short offset;

    private byte[] payload;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public short getIndex() {
        return index;
    }

    public void setIndex(short index) {
        this.index = index;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public short getOffset() {
        return offset;
    }

    public void setOffset(short offset) {
        this.offset = offset;
    }

    /**
     * Returns the same array that setPayload stored, so a change made through either reference is
     * seen by the record.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Stores the caller's reference without copying; null is accepted and toString then prints it
     * as null.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Labels and values alternate in a fixed order from sequence to payload. One label uses
        // seed - 1, so changing the mutable seed field changes that label. The payload is appended
        // as an object, which gives the array's type-and-hash string rather than its bytes.
        sb.append(decode(-ENCODED_DATA[76], -ENCODED_DATA[76]+4, ENCODED_DATA[12]-1))
          .append(sequence)
          .append(decode(ENCODED_DATA[6], ENCODED_DATA[85], ENCODED_DATA[12]))
          .append(mode)
          .append(decode(-ENCODED_DATA[40], seed-1, ENCODED_DATA[12]))
          .append(status)
          .append(decode(-ENCODED_DATA[40], 44, ENCODED_DATA[12]))
          .append(type)
          .append(decode(ENCODED_DATA[18], -ENCODED_DATA[46], ENCODED_DATA[12]))
          .append(index)
          .append(decode(ENCODED_DATA[18],67, ENCODED_DATA[12]))
          .append(level)
          .append(decode(ENCODED_DATA[9], ENCODED_DATA[9] | 20, ENCODED_DATA[12]))
          .append(offset)
          .append(decode(ENCODED_DATA[12]-1, ENCODED_DATA[12]-1, ENCODED_DATA[12]))
          .append(payload);

        return sb.toString();
    }

    /**
     * Obfuscated Strings
     */

    private static int seed = 100;

    /**
     * decode reads from this table, and toString takes decode's arguments from fixed positions in
     * it, so reordering entries changes every label.
     */
    private static final byte[] ENCODED_DATA = {38,-88,23,4,-88,72,5,2,10,8,-8,15,1,21,-17,3,-29,51,11,-5,8,-1,-39,33,23,-15,-35,-22,-1,-2,-37,-22,-88,71,2,21,-42,33,23,-15,-14,27,4,17,-10,19,-54,-22,-88,87,-11,1,7,-14,23,2,-37,-22,-88,87,-11,1,7,-17,27,4,17,-10,19,-54,-22,-88,87,-11,1,7,-20,29,13,-3,17,-8,-42,-22,-88,80,7,-8,2,23,-11,-14,-11,1,7,15,27,4,17,-10,19,-54,-22,-88,87,-11,1,7,-13,23,7,-43,-22};

    // Decodes a string from ENCODED_DATA; each next byte is the previous one plus the table entry minus 4.
    private static String decode(int offset, int key, int length) {
        byte[] data = ENCODED_DATA;
        int position = 0;
        // The output length is 25 - offset, so offset must stay below 25: at 25 the array is empty
        // and the first store throws, and above 25 the allocation throws.
        int count = 25 - offset;
        // key is shifted by four and then used as the read position, so the first entry read is
        // data[key + 4].
        key += 4;
        // The first byte is 110 + 14 * length cast to a byte, so length 1 gives 124.
        int value = length * 14;
        value += 110;
        byte[] output = new byte[count];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = count;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                output[position] = (byte) value;
                // Pre-increment makes position the number of bytes stored, so the loop ends after
                // exactly count bytes; interning lets equal labels share one pooled String.
                if (++position == count) {
                    return new String(output, 0).intern();
                }
                previous = value;
                delta = data[key];
                emit = false;
                continue;
            }
            key++;
            value = previous + delta - 4;
            emit = true;
        }
    }
}
