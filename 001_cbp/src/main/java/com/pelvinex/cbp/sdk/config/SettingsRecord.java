/*
 * Plain mutable record of eight settings fields, with a toString that pairs each field with a
 * label rebuilt at run time from encodedTable. The getters and setters only read and write fields,
 * with no checks, so any byte or short value and any array, including null, is accepted. toString
 * calls decodeString once per field, in field order, and appends the field's value after each
 * label.
 */
package com.pelvinex.cbp.sdk.config;

public class SettingsRecord {

    /**
     * toString masks this to get two label lengths, so changing it changes those labels.
     */
    private static int seedValue = 45;

    private static final byte[] encodedTable = {83, 104, 8, -46, 88, -87, 11, -1, -7, 14, -23, -2, 37, 22,
            88, -87, 11, -1, -7, 20, -29, -13, 3, -17, 8, 42, 22, 88, -71, -2, -21, 42, -33,
            -23, 15, 14, -27, -4, -17, 10, -19, 54, 22, 88, -87, 11, -1, -7, 13, -23, -7,
            43, 22, 88, -72, -5, -2, -10, -8, 8, -15, -1, -21, 17, -3, 29, -51, -11, 5, -8,
            1, 39, -33, -23, 15, 35, 22, 1, 2, 37, 22, 88, -80, -7, 8, -2, -23, 11, 14,
            11, -1, -7, -15, -27, -4, -17, 10, -19, 54, 22, 88, -87, 11, -1, -7, 17, -27,
            -4, -17, 10, -19, 54, 22};

    private int count;
    private byte mode;
    private byte flags;
    private byte level;
    private short size;
    private byte kind;
    private short timeout;
    /**
     * The setter stores the caller's array itself and the getter returns it, so both sides share
     * one array.
     */
    private byte[] payload;

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(final byte mode) {
        this.mode = mode;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(final byte flags) {
        this.flags = flags;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(final byte level) {
        this.level = level;
    }

    public short getSize() {
        return size;
    }

    public void setSize(final short size) {
        this.size = size;
    }

    public byte getKind() {
        return kind;
    }

    public void setKind(final byte kind) {
        this.kind = kind;
    }

    public short getTimeout() {
        return timeout;
    }

    public void setTimeout(final short timeout) {
        this.timeout = timeout;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // The first label takes its base from encodedTable[70]-1, while every later label uses
        // encodedTable[70] as base, so all later labels begin with the same byte.
        int firstShift = -encodedTable[10];
        int firstLength = encodedTable[70] - 1;
        StringBuilder partial = stringBuilder.append(decodeString(firstShift, firstLength, firstLength))
                .append(count)
                .append(decodeString(-encodedTable[40], encodedTable[34], encodedTable[70]))
                .append(mode)
                .append(decodeString(57, encodedTable[68] + 1, encodedTable[70]))
                .append(flags)
                .append(decodeString(96, encodedTable[68] + 1, encodedTable[70]))
                .append(level);
        int fourthShift = encodedTable[70] - 1;
        // Each label is read from encodedTable starting at index 100 minus its shift, so the fixed
        // shifts 86 and 73 and the seed-based shift select different runs of the table. payload
        // goes through append(Object), which adds the array's default identity string rather than
        // its bytes.
        return partial.append(decodeString(fourthShift, fourthShift | 9, encodedTable[70]))
                .append(size)
                .append(decodeString(86, seedValue & 0x1b, encodedTable[70]))
                .append(kind)
                .append(decodeString(73, seedValue & 0x1e, encodedTable[70]))
                .append(timeout)
                .append(decodeString(seedValue + 2, encodedTable[19], encodedTable[70]))
                .append(payload)
                .toString();
    }


    // Decodes a string from encodedTable.
    private static String decodeString(int shift, int length, int base) {
        // Builds length+5 bytes. The first is base*14+110, and each next one is the previous byte
        // minus encodedTable[100-shift+k] minus 4, with k counting from 0. For example, length 2
        // yields 7 bytes from 6 table entries.
        int outIndex = 0;
        int tableIndex = 100 - shift;
        byte[] table = encodedTable;
        int current = base * 14;
        current += 110;
        length += 5;
        byte[] output = new byte[length];
        // After the decrement, length holds the last valid output index, and reaching it ends the
        // loop.
        length--;
        int previous = 0;
        int delta = 0;
        int condition;

        if (table == null) {
            previous = length;
            delta = current;
            condition = 0;
        } else {
            condition = 1;
        }

        while (true) {
            if (condition != 0) {
                output[outIndex] = (byte) current;
                if (outIndex == length) {
                    // Interned so that repeated toString calls reuse one String per label. Hibyte
                    // 0 maps each wrapped byte to a char from 0 to 255.
                    return new String(output, 0).intern();
                }
                previous = current;
                outIndex++;
                delta = table[tableIndex];
                condition = 0;
                continue;
            }
            // The next byte comes from the previous byte and the entry just read. tableIndex then
            // advances so that each entry is used once.
            current = previous - delta - 4;
            tableIndex++;
            condition = 1;
        }
    }
}
