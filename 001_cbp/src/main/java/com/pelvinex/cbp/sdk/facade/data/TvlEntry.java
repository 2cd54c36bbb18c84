package com.pelvinex.cbp.sdk.facade.data;

/**
 * The Class TvlEntry.
 */
public class TvlEntry {
    private long timeStamp;
    private String unpredictableNumber;
    private int atc;
    private String transactionType;
    private String cryptogram;

    /**
     * Instantiates a new tvl entry.
     */
    public TvlEntry() {
        super();
    }

    /**
     * Gets the time stamp.
     *
     * @return the time stamp
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Sets the time stamp.
     *
     * @param timeStamp
     *            the new time stamp
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Gets the unpredictable number.
     *
     * @return the unpredictable number
     */
    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    /**
     * Sets the unpredictable number.
     *
     * @param unpredictableNumber
     *            the new unpredictable number
     */
    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    /**
     * Gets the atc.
     *
     * @return the atc
     */
    public int getAtc() {
        return atc;
    }

    /**
     * Sets the atc.
     *
     * @param atc
     *            the new atc
     */
    public void setAtc(int atc) {
        this.atc = atc;
    }

    /**
     * Gets the transaction type.
     *
     * @return the transaction type
     */
    public String getTransactionType() {
        return transactionType;
    }

    /**
     * Sets the transaction type.
     *
     * @param transactionType
     *            the new transaction type
     */
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Gets the cryptogram.
     *
     * @return the cryptogram
     */
    public String getCryptogram() {
        return cryptogram;
    }

    /**
     * Sets the cryptogram.
     *
     * @param cryptogram
     *            the new cryptogram
     */
    public void setCryptogram(String cryptogram) {
        this.cryptogram = cryptogram;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Each label is rebuilt from encodedBytes; the offsets and seeds must stay in step with
        // the table.
        return decode(encodedBytes[29], -encodedBytes[75], encodedBytes[45]) + timeStamp
                + decode(-encodedBytes[40], -encodedBytes[40] - 3, encodedBytes[37] - 1) + unpredictableNumber
                + decode(-encodedBytes[40], encodedBytes[32], encodedBytes[32] & 0x10) + atc
                + decode(-encodedBytes[40], seed + 4, encodedBytes[17]) + transactionType
                + decode(-encodedBytes[40], encodedBytes[69], -encodedBytes[16]) + cryptogram;
    }

    public String getTvlLogString() {
        // The same delimiter goes between every field; cryptogram is left out of the log string.
        int delimiterSeed = encodedBytes[37] - 1;
        String delimeter = decode(delimiterSeed, delimiterSeed | 0x48, -encodedBytes[40]);
        StringBuilder sb = new StringBuilder();
        sb.append(timeStamp);
        sb.append(delimeter);
        sb.append(unpredictableNumber);
        sb.append(delimeter);
        sb.append(atc);
        sb.append(delimeter);
        sb.append(transactionType);
        return sb.toString();
    }

    /**
     * Shared by toString and getTvlLogString; moving entries changes every label.
     */
    private static final byte[] encodedBytes = {64, 3, -79, -57, 92, -92, 65,
            19, -17, -41, -26, 92, -92, 67, 15, 7, -9, 4, -5, -8, 11, -17,
            12, -51, -26, 92, -92, 85, -7, 2, 2, -13, -1, 5, -6, 17, -19, 1,
            10, -7, -23, 39, -8, -11, 3, 13, -56, -26, -11, 4, -8, -18, 33,
            -19, 12, 3, -54, -26, 92, -92, 84, -2, -17, 13, 5, -18, 2, 17,
            -11, 6, -1, -26, 37, -9, -11, -43, -26};
    private static int seed = 49;

    /** Rebuilds an interned string from the encoded byte table. */
    private static String decode(int valueSeed, int indexSeed, int lengthSeed) {
        int index = indexSeed + 4;
        byte[] source = encodedBytes;
        int position = 0;
        // Length is 24 minus lengthSeed; a lengthSeed of 24 or more gives a zero or negative
        // length, and that throws.
        int length = 24 - lengthSeed;
        int value = 124 - 4 * valueSeed;
        byte[] bytes = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = length;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                index++;
                bytes[position++] = (byte) value;
                if (position == length) {
                    // Interned, so equal labels share one instance.
                    return new String(bytes, 0).intern();
                }
                previous = value;
                delta = source[index];
                emit = false;
                continue;
            }
            // Each next byte is the previous byte plus the next table entry.
            value = previous + delta;
            emit = true;
        }
    }
}
