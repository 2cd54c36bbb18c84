package com.pelvinex.cbp.sdk.common;

public class PayloadRecord {

    /**
     * Sequence number.
     */
    private int sequenceNumber;

    /**
     * Version.
     */
    private byte version;

    /**
     * Flags.
     */
    private byte flags;

    /**
     * Key Index.
     */
    private byte keyIndex;

    /**
     * Length.
     */
    private short length;

    /**
     * Status.
     */
    private byte status;

    /**
     * Offset.
     */
    private short offset;

    /**
     * Payload.
     */
    private byte[] payload;

    /**
     * @return the sequenceNumber
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @param sequenceNumber the sequenceNumber to set
     */
    public void setSequenceNumber(final int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * @return the version
     */
    public byte getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(final byte version) {
        this.version = version;
    }

    /**
     * @return the flags
     */
    public byte getFlags() {
        return flags;
    }

    /**
     * @param flags the flags to set
     */
    public void setFlags(final byte flags) {
        this.flags = flags;
    }

    /**
     * @return the keyIndex
     */
    public byte getKeyIndex() {
        return keyIndex;
    }

    /**
     * @param keyIndex the keyIndex to set
     */
    public void setKeyIndex(final byte keyIndex) {
        this.keyIndex = keyIndex;
    }

    /**
     * @return the length
     */
    public short getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(final short length) {
        this.length = length;
    }

    /**
     * @return the status
     */
    public byte getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(final byte status) {
        this.status = status;
    }

    /**
     * @return the offset
     */
    public short getOffset() {
        return offset;
    }

    /**
     * @param offset the offset to set
     */
    public void setOffset(final short offset) {
        this.offset = offset;
    }

    /**
     * @return the payload
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }


    /**
     * Label table for toString. The decode arguments are themselves read from this table, so
     * editing any entry can change both the label text and which slice of the table each label
     * uses.
     */
    private static final byte[] encoded = {
            73, -36, -27, -98, 88, -87, 11, -1, -7, 14, -23, -2, 37, 22, 88,
            -87, 11, -1, -7, 20, -29, -13, 3, -17, 8, 42, 22, 88, -71, -2,
            -21, 42, -33, -23, 15, 14, -27, -4, -17, 10, -19, 54, 22, 88, -72,
            -5, -2, -10, -8, 8, -15, -1, -21, 17, -3, 29, -51, -11, 5, -8, 1,
            39, -33, -23, 15, 35, 22, 1, 2, 37, 22, 88, -80, -7, 8, -2, -23,
            11, 14, 11, -1, -7, -15, -27, -4, -17, 10, -19, 54, 22, 88, -87,
            11, -1, -7, 13, -23, -7, 43, 22, 88, -87, 11, -1, -7, 17, -27, -4,
            -17, 10, -19, 54, 22
    };

    /**
     * toString reads nothing else from this class's static state.
     */
    private static int seed = 241;


    /**
     * Each label comes from decode, and the field values are appended between the labels in
     * declaration order. Reordering the appends pairs the labels with the wrong values.
     */
    @Override
    public String
    toString() {
        return new
                StringBuilder().append(decode(62, encoded[60] - 1, encoded[60] - 1))
                .append(sequenceNumber)
                .append(decode(66, encoded[34], encoded[60]))
                .append(version)
                .append(decode(85, encoded[58] + 1, encoded[60]))
                .append(flags)
                .append(decode(encoded[7], encoded[7] & 6, encoded[60]))
                .append(keyIndex)
                .append(decode(95, 9, encoded[60]))
                .append(length)
                .append(decode(encoded[39] - 1, encoded[39] - 1, encoded[60]))
                .append(status)
                .append(decode(encoded[13], encoded[95] - 1, encoded[60]))
                .append(offset)
                .append(decode(encoded[61] - 1, encoded[19], encoded[60]))
                .append(payload)
                .toString();
    }

    /**
     * Decodes a string from the encoded table: each next character is derived from
     * the previous one and the next table entry.
     */
    private static String
    decode(int index, int length, final int start) {
        final byte[] values = encoded;
        // The index is advanced once more before the first table read, so the first entry used is
        // values[index + 5]. The caller must keep index + 5 + length + 4 within the table.
        index += 4;
        // The first character is start * 14 + 110, cut to a byte. For example, start 0 gives 110.
        int target = start * 14 + 110;
        // The result always has length + 5 characters, so a length of 0 still yields 5 characters.
        length += 5;
        byte[] cKey = new byte[length];
        int lastPosition = length - 1;
        int i = 0;
        while (true) {
            cKey[i] = (byte) target;
            index++;
            if (i == lastPosition) {
                // With the hibyte form of the String constructor, each byte maps to one char with
                // a zero high byte, whatever the default charset. Interning makes repeated calls
                // share one instance.
                return new String(cKey, 0).intern();
            }
            i++;
            // Each next character equals the previous one minus the table entry minus 4, wrapping
            // as a byte.
            target = target - values[index] - 4;
        }
    }

}
