/*
 * Plain record of a counter, four single-byte codes, two short values and a byte payload, each
 * with its own getter and setter and no validation. toString labels every field with a string
 * rebuilt from a private table on each call and joins labels and values in declaration order.
 */
package com.pelvinex.cbp.sdk.model;

public class DataRecord {
    private int counter;
    private byte typeCode;
    private byte statusCode;
    private byte flagCode;
    private short lengthValue;
    private byte modeCode;
    private short sizeValue;
    private byte[] payload;
    private static final byte[] ENCODED_BYTES = new byte[]{108, 47, 54, -126, 88, -72, -5, -2, -10, -8, 8, -15, -1, -21, 17, -3, 29, -51, -11, 5, -8, 1, 39, -33, -23, 15, 35, 22, 1, 2, 37, 22, 88, -71, -2, -21, 42, -33, -23, 15, 14, -27, -4, -17, 10, -19, 54, 22, 88, -87, 11, -1, -7, 14, -23, -2, 37, 22, 88, -87, 11, -1, -7, 17, -27, -4, -17, 10, -19, 54, 22, 88, -87, 11, -1, -7, 20, -29, -13, 3, -17, 8, 42, 22, 88, -80, -7, 8, -2, -23, 11, 14, 11, -1, -7, -15, -27, -4, -17, 10, -19, 54, 22, 88, -87, 11, -1, -7, 13, -23, -7, 43, 22};
    private static int SEED = 219;

    public int getCounter() {
        return this.counter;
    }

    public void setCounter(int value) {
        this.counter = value;
    }

    public byte getTypeCode() {
        return this.typeCode;
    }

    public void setTypeCode(byte value) {
        this.typeCode = value;
    }

    public byte getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(byte value) {
        this.statusCode = value;
    }

    public byte getFlagCode() {
        return this.flagCode;
    }

    public void setFlagCode(byte value) {
        this.flagCode = value;
    }

    public short getLengthValue() {
        return this.lengthValue;
    }

    public void setLengthValue(short value) {
        this.lengthValue = value;
    }

    public byte getModeCode() {
        return this.modeCode;
    }

    public void setModeCode(byte value) {
        this.modeCode = value;
    }

    public short getSizeValue() {
        return this.sizeValue;
    }

    public void setSizeValue(short value) {
        this.sizeValue = value;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(byte[] value) {
        this.payload = value;
    }

    @Override
    public String toString() {
        // SEED & 0x3c is 219 & 60 = 24, so this label's differences start at entry 24 + 4 = 28.
        final String counterLabel = decodeString(SEED & 0x3c, ENCODED_BYTES[76], ENCODED_BYTES[21]);
        final int typeIndex = -ENCODED_BYTES[85];
        final byte typeSeed = ENCODED_BYTES[19];
        final String typeLabel = decodeString(typeIndex, typeSeed, typeSeed - 5);
        // Index 99 starts the differences at entry 103, so only entries 103 to 112 remain and the
        // label can be at most 11 characters long.
        final String statusLabel = decodeString(99, ENCODED_BYTES[40], ENCODED_BYTES[21] - 1);
        final String flagLabel = decodeString(ENCODED_BYTES[111] + 1, ENCODED_BYTES[40], ENCODED_BYTES[21] - 1);
        final String lengthLabel = decodeString(ENCODED_BYTES[2], ENCODED_BYTES[50], ENCODED_BYTES[21] - 1);
        // SEED & 0x167 keeps the bits of 219 that are also set in 359, giving 67, so the
        // differences start at entry 71.
        final String modeLabel = decodeString(SEED & 0x167, ENCODED_BYTES[50], ENCODED_BYTES[21] - 1);
        final String sizeLabel = decodeString(ENCODED_BYTES[16] - 1, ENCODED_BYTES[10], ENCODED_BYTES[21] - 1);
        final int payloadArg = ENCODED_BYTES[21] - 1;
        final String payloadLabel = decodeString(payloadArg, payloadArg, payloadArg);
        final StringBuilder reply = new StringBuilder();
        // Byte and short fields are appended as signed decimals, and the byte[] payload goes
        // through Object.toString, which gives its type and hash code rather than its contents.
        return reply.append(counterLabel).append(this.counter).append(typeLabel).append(this.typeCode).append(statusLabel).append(this.statusCode).append(flagLabel).append(this.flagCode).append(lengthLabel).append(this.lengthValue).append(modeLabel).append(this.modeCode).append(sizeLabel).append(this.sizeValue).append(payloadLabel).append(this.payload).toString();
    }

    // Rebuilds an obfuscated string; each character is derived from the previous one and ENCODED_BYTES.
    private static String decodeString(int index, int seedN, int size) {
        int outIndex = -1;
        byte[] encoded = ENCODED_BYTES;
        // One difference is read per character after the first, from entry index + 4 onward, and
        // every read must stay below 113, the table length.
        int encodedInd = index + 4;
        int current = 124 - size * 14;
        // Length is 25 - seedN, and the first character is 124 - 14 * size, so each unit of size
        // lowers the start by 14.
        final int bufferLen = 25 - seedN;
        byte[] decoded = new byte[bufferLen];
        int lastIndex = bufferLen - 1;

        int previous = 0;
        int delta = 0;
        int emit;
        if(encoded == null) {
            previous = lastIndex;
            delta = current;
            emit = 0;
        } else {
            emit = 1;
        }
        while(true) {
            if(emit != 0) {
                ++outIndex;
                decoded[outIndex] = (byte)current;
                if(outIndex == lastIndex) {
                    // The label is interned, so repeated toString calls reuse the same label
                    // instances.
                    return (new String(decoded, 0)).intern();
                }

                previous = current;
                delta = encoded[encodedInd];
                emit = 0;
                continue;
            }
            ++encodedInd;
            // The next character is the previous one minus the table entry minus 4.
            current = previous - delta - 4;
            emit = 1;
        }
    }
}
