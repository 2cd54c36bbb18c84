/*
 * Converts between byte arrays and other forms: hex and decimal text, big-endian integers, packed
 * BCD and nibble-aligned copies, and it also reads BER-style tag and length headers. parseTags and
 * the three-argument countTags walk a header list through parseTagHeader, which leaves each
 * header's tag and length byte in the static fields tagValue and tagSize. Callers must read those
 * fields right after each call, before the next header is parsed. Several text formatters get
 * their separator or prefix from buildKeyString, which assembles a short string from the private
 * key table.
 */
package com.pelvinex.cbp.sdk.codec;

import com.pelvinex.cbp.external.common.Hex;

import java.util.Locale;
import java.util.StringTokenizer;

public class ByteUtils implements ProtocolConstants {

    private final static String className = ByteUtils.class.getSimpleName();
    /**
     * Shared static scratch results of parseTagHeader; overwritten on every call, so interleaved
     * or concurrent parsing mixes results.
     */
    private static short tagValue, tagSize;
    public final static byte OFF = 0x00, ON = 0x01;

    /**
     * Step table read only by buildKeyString when it builds strings longer than one byte.
     */
    private static final byte[] key = {
        58, 94, -111, -93
    };

    private static int reserved = 228;

    /**
     * The length argument is used as the starting index into match, and the comparison runs from
     * offset to the end of source. Example: source {1,2,3}, offset 1, match {9,2,3}, length 1
     * compares 2 with 2 and 3 with 3 and returns true. A null source counts as a match. A null
     * match against a non-null source is a mismatch. A short match array throws
     * ArrayIndexOutOfBoundsException.
     */
    static boolean regionMatches(byte[] source, int offset, byte[] match, int length) {
        if (source == null) {
            return true;
        }

        if (match == null) {
            return false;
        }

        for (int i = offset; i < source.length; i++) {
            if (match[length++] != source[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares len bytes starting at source[sourceOffset] with match[matchOffset]; len 0 returns
     * true, and the null rules are the same as in the overload above.
     */
    static boolean regionMatches(byte[] source, int sourceOffset, byte[] match, int matchOffset, int len) {
        if (source == null) {
            return true;
        }

        if (match == null) {
            return false;
        }

        for (int i = sourceOffset; i < sourceOffset + len; i++) {
            if (match[matchOffset++] != source[i]) {
                return false;
            }
        }
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public static String formatHexWord(int b) {
        StringBuffer buf = new StringBuffer();
        // Masks to 16 bits and, when the high byte is 0xFF, keeps only the low byte, so 0xFF3A
        // becomes 0x3A.
        if ((b &= 0xffff) >>> 8 == '\u00ff') {
            b &= 0xff;
        }

        if (b > 256 && b < 16) {
            buf.append(buildKeyString(0, 0, 1).intern());
        } else if (b > 255 && b < 4096) {
            buf.append(buildKeyString(0, 0, 1).intern());
        }
        // Other values get no padding, so 0x0A is rendered as "A".
        buf.append(Integer.toHexString(b).toUpperCase(Locale.US));
        return buf.toString();
    }

    /**
     * Empty body: every argument is ignored and nothing is written.
     */
    public static void logBytes(String logId, byte[] data, String spaceCharacter, int length) {
    }

    /**
     * Reads size bytes as an unsigned big-endian number, so the last byte is least significant:
     * {0x01,0x02} gives 258. After eight shifts multi becomes 0, so only the last eight bytes
     * count. Eight bytes with the top bit set give a negative long.
     */
    public static long bytesToLong(byte validationDataMessage[], int start, int size) {
        long tmpLong = 0;
        long multi = 1;

        for (int i = start + size - 1; i >= start; i--) {
            tmpLong += multi * (validationDataMessage[i] & 0xFF);
            multi = multi << 8;
        }

        return tmpLong;

    }

    public static long bytesToLong(byte validationDataMessage[]) {
        return bytesToLong(validationDataMessage, 0, validationDataMessage.length);

    }

    /**
     * StringTokenizer splits on whitespace and each token is parsed as hex and cut to its low 8
     * bits: "A 0b" gives {0x0A,0x0B} and "1FF" gives 0xFF. An empty string gives an empty array; a
     * non-hex token throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        StringTokenizer strtok = new StringTokenizer(hexString);
        int len = strtok.countTokens();
        byte retval[] = null;
        retval = new byte[len];
        int i = 0;
        while (strtok.hasMoreTokens()) {
            Integer bv = Integer.parseInt(strtok.nextToken(), 16);
            retval[i++] = (byte) (bv.byteValue() & (byte) 0xff);
        }
        return retval;
    }

    public static byte[] hexToBytesRadix(String hexString, String space, int radix) {
        if (hexString == null) {
            return null;
        }
        // Sized for unseparated pairs; on the separated path this array is replaced by the
        // hexToBytes result.
        byte[] retval = new byte[(hexString.length() / 2)];

        if (space.equals("")) {
            // An odd length makes the last substring run past the end and throw. A null space
            // throws before any parsing.
            for (int i = 0, j = 0; i < hexString.length(); i += 2, j++) {
                String byteString = hexString.substring(i, i + 2);
                retval[j] = (byte) Integer.parseInt(byteString, radix);
            }
        } else {
            // The radix and the actual separator characters are ignored here; tokens are split on
            // whitespace and read as hex.
            retval = hexToBytes(hexString);
        }
        return retval;
    }

    /**
     * Each byte becomes two uppercase hex digits followed by space, including after the last one:
     * {0x0A,0xFF} with " " gives "0A FF ". start + len must stay within data.
     */
    public static String bytesToHexJoined(byte[] data, int start, int len, String space) {
        if (data == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {

            String current = Integer.toHexString(data[i + start] & 0xFF);
            if (current.length() == 1) {
                current = "0" + current;
            }
            sb.append(current.toUpperCase(Locale.US) + space);
        }
        return sb.toString();
    }

    static String bytesToPrintable(byte[] data, int start, int len, String space) {
        if (data == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            String current;
            // Bytes 0x20 to 0x7D print as their character and all others, including negative
            // bytes, as two hex digits. The later toUpperCase also uppercases printable letters,
            // so 'a' appears as "A".
            if (data[i + start] >= 0x20 && data[i + start] <= 0x7D) {
                current = String.valueOf((char) (data[i + start] & 0xFF));
            } else {
                current = Integer.toHexString(data[i + start] & 0xFF);
                if (current.length() == 1) {
                    current = "0" + current;
                }
            }
            sb.append(current.toUpperCase() + space);
        }
        return sb.toString();
    }

    static String bytesToDecimal(byte[] data, int start, int len, String space) {
        if (data == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            // Unsigned decimal padded to at least two digits: 5 gives "05" and 200 gives "200".
            String current = Integer.toString((int) data[i + start] & 0xFF);
            if (current.length() == 1) {
                current = "0" + current;
            }
            sb.append(current.toUpperCase() + space);
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        // The separator comes from buildKeyString(0, 0, 0); toHexString below uses the same
        // separator.
        return bytesToHexJoined(data, 0, data.length, buildKeyString(0, 0, 0).intern());
    }

    public static void copyBytes(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) {
        // Copies in ascending order; short offsets limit positions to 32767.
        for (int i = 0; i < length; i++) {
            dest[destOffset + i] = src[srcOffset + i];
        }
    }

    static long bcdToLong(byte[] data) {
        long tmpLong = 0;
        long multi = 1;

        // Each byte holds two digits, high nibble more significant, and the last byte is least
        // significant: {0x12,0x34} gives 4 + 30 + 200 + 1000 = 1234. Nibbles above 9 are added
        // unchecked.
        for (int i = data.length - 1; i >= 0; i--) {
            tmpLong += multi * (data[i] & 0xF);
            multi *= 10;

            tmpLong += multi * ((data[i] >> 4) & 0xF);
            multi *= 10;
        }
        return tmpLong;
    }

    public static byte[] intToBcd(int val) {
        int len = 0;
        // Counts decimal digits; zero gives len 0 and so an empty array.
        for (int i = val; i != 0; i /= 10) {
            len++;
        }
        byte[] bcdArray = new byte[(len % 2) == 0 ? (len / 2) : ((len + 1) / 2)];
        boolean odd = len % 2 != 0;
        // Packs digits least significant first: 12345 gives 0x45, then 0x23, then a lone 0x01 for
        // the odd top digit, and the reversal below yields {0x01,0x23,0x45}.
        for (int i = 0; i < len; i++) {
            byte digit = (byte) (val % 10);
            if (i == len - 1 && odd) {
                bcdArray[i / 2] = digit;
            } else {
                if ((i % 2) == 0) {
                    bcdArray[i / 2] = digit;
                } else {
                    bcdArray[i / 2] |= digit << 4;
                }
            }
            val /= 10;
        }
        // reverses the byte order
        for (int i = 0; i < bcdArray.length / 2; i++) {
            byte b = bcdArray[i];
            bcdArray[i] = bcdArray[bcdArray.length - i - 1];
            bcdArray[bcdArray.length - i - 1] = b;
        }

        return bcdArray;
    }

    static byte[] decimalToBcd(String pincode) {
        // Always twelve digits in six bytes, filled from the right. "1234" gives 0x12 and 0x34 in
        // the last two bytes with leading zero bytes. Digits beyond twelve are ignored, characters
        // are not checked for being digits, and an empty string throws at charAt(-1).
        byte pinBytes[] = new byte[6];

        String pincodeString = pincode;
        int index = pincode.length() - 1;

        for (int i = 5; i >= 0; i--) {
            pinBytes[i] = (byte) (pincodeString.charAt(index--) - '0');
            if (index < 0) break;
            pinBytes[i] |= (byte) ((pincodeString.charAt(index--) - '0') << 4);
            if (index < 0) break;
        }
        return pinBytes;
    }

    public static byte[] parseByteString(final String commandApdu, final String byteSpacing) {
        if (commandApdu == null) {
            return null;
        }
        byte[] retval = new byte[commandApdu.length() / 2];
        // Without spacing, each pair is parsed as decimal rather than hex: "1020" gives {10,20},
        // and "0A" throws NumberFormatException.
        if (byteSpacing.equals("")) {
            for (int i = 0, j = 0; i < commandApdu.length(); i += 2, j++) {
                String byteString = commandApdu.substring(i, i + 2);
                retval[j] = (byte) Integer.parseInt(byteString);
            }
        } else {
            retval = hexToBytes(commandApdu);
        }
        return retval;
    }

    static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        return bytesToHexJoined(data, 0, data.length, buildKeyString(0, 0, 0).intern());
    }

    public static final short makeShort(final byte b1, final byte b2) {
        // Big-endian join; the sign bits of b1 fall outside the short, so (0x12,0x34) gives 0x1234
        // and (0xFF,0x80) gives -128.
        return (short)(((short)b1 << 8) + ((short)b2 & 0xff));
    }

    /**
     * Same big-endian read as makeShort, taking the two bytes at offset and offset+1.
     */
    public static final short readShort(final byte[] data, final short offset) {
        return (short)(((short)data[offset] << 8) + ((short)data[(short)(offset+1)] & 0xff));
    }
    
    /**
     * Writes big-endian and returns the offset just past the two bytes, e.g. 4 gives 6, so writes
     * can be chained.
     */
    public static final short writeShort(final byte[] dst, final short dstOffset, final short value) {
        dst[dstOffset] = (byte) (value >> 8);
        dst[dstOffset + 1] = (byte) value;
        return (short) (dstOffset + (short) 2);
    }

    /**
     * Encodes the given bytes as a hex string.
     */
    public static String encodeHex(byte[] input) {
        // The returned bytes are turned into a String with the platform default charset.
        return new String(Hex.encode(input));
    }

    /**
     * Expects unseparated hex in either case: "1a2B" gives {0x1A,0x2B}. With an odd length the
     * last charAt(i+1) throws.
     */
    public static byte[] hexStringToBytes(final String hexString) {      
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                 | Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
    
    public static short readUnsignedByte(final byte[] buffer, final short offset) {
        // Returns the byte as an unsigned value from 0 to 255.
        return (short) (buffer[offset] & 0xFF);
    }
    
    /**
     * Fills tlv[0] with the tag and tlv[1] with the length, and returns the header size counted
     * from offset, including skipped padding. Example 9F 02 06: the low five bits of 0x9F are all
     * set, so the tag continues; 0x02 has bit 8 clear and ends it, giving tag 0x9F02, length 6 and
     * a return of 3. Tags longer than two bytes leave tlv[0] unchanged.
     */
    public static short parseTlv(final byte[] tagsBuf, final short offset, 
                            final short[] tlv) throws ArrayIndexOutOfBoundsException {
        short byte1;
        short k = offset;
        // A buffer holding only 0x00 and 0xFF runs off the end and throws
        // ArrayIndexOutOfBoundsException.
        while ((tagsBuf[k] == 0) || (tagsBuf[k] == (byte)0xFF)) { k++; } // ignore 0x00 & 0xFF
        byte1 = k;
        if ((tagsBuf[k++] & 0x1F) == 0x1F) { // multi-byte tag
            while ((tagsBuf[k++] & 0x80) == 0x80) { }
        }
        final short tagLen = (short) (k - byte1);
        if (tagLen == 1) {
            tlv[0] = (short) (tagsBuf[byte1] & 0xFF);
        } else if (tagLen == 2) {
            tlv[0] = (short) (((short) (tagsBuf[byte1] & 0xFF) << 8) + (short) (tagsBuf[(short) (byte1 + 1)] & 0xFF));
        }
        tlv[1] = 0;
        if ((tagsBuf[k]& 0x80) == 0x00) { // single length byte
          tlv[1] = (short) tagsBuf[k];
        } else { // multi length byte
            // In long form the low seven bits give the count of length bytes, read big-endian: 70
            // 81 C8 gives length 200. Lengths above 32767 wrap in the short.
            short i = (short) (tagsBuf[k] & 0x7F);
            while (i > 0) {
                k++;
                final short b = (short) tagsBuf[k];
                tlv[1] += ((b < 0) ? (short) (b + 0x100) : b);
                if (i-- > 1) tlv[1] <<= 8;
            }
        }
        return (short) (k + 1 - offset);
    }
    /**
     * Returns the nibble index, relative to offset, of the first 0xD nibble, checking the high
     * nibble of each byte first: {0x12,0x3D} gives 3 and {0xD1} gives 0.
     */
    public static short countTags(final byte[] tagsBuf, final short offset) {
        final short tagsBufLen = (short) tagsBuf.length;
        for (short i = offset; i < tagsBufLen; i++) {
            final byte b = tagsBuf[i];
            if ((b & 0xF0) == 0xD0) {
                return (short) ((i - offset) << 1); // 0xD in the high nibble
            } else if ((b & 0x0F) == 0x0D) {
                return (short) (((i - offset) << 1) + 1); // 0xD in the low nibble
            }
        }
        return -1; // no 0xD nibble found
    }
    
    /**
     * Offsets count nibbles: an even offset is a byte's high nibble and an odd offset its low
     * nibble. When both offsets are odd, one nibble is copied so both become even. Two even
     * offsets then allow a byte copy; mixed parity needs nibble shifting.
     */
    public static void copyNibbles(byte[] src, short srcOffset, byte[] dst, short dstOffset, short nibblesNumber){
        boolean srcOffsetChangeForDstOffsetEven = (srcOffset % 2 == 0);
        boolean dstOffsetEven = (dstOffset % 2 == 0);
        if (!srcOffsetChangeForDstOffsetEven && !dstOffsetEven) {
            // Keeps the destination's high nibble and puts the source's low nibble under it.
            dst[(short) (dstOffset / 2)] = (byte) ((dst[(short) (dstOffset / 2)] & 240) + (src[(short) (srcOffset / 2)] & 15));
            nibblesNumber--;
            dstOffset++;
            srcOffset++;
            dstOffsetEven = true;
            srcOffsetChangeForDstOffsetEven = true;
        }
        if (srcOffsetChangeForDstOffsetEven && dstOffsetEven) {
            copyBytes(src, (short) (srcOffset / 2), dst, (short) (dstOffset / 2), (short) (nibblesNumber / 2));
            if (nibblesNumber % 2 != 0) {
                // An odd count leaves one high nibble to move; the destination byte keeps its low
                // nibble.
                dst[(short) ((short) (dstOffset + nibblesNumber) / 2)] = (byte) ((dst[(short) ((short) (dstOffset + nibblesNumber) / 2)] & 15) + (src[(short) ((short) (srcOffset + nibblesNumber) / 2)] & 240));
            }
            return;
        }
        short srcCounter;
        short dstCounter;
        // Source odd, destination even: each destination byte joins a source low nibble with the
        // next source high nibble. Example: src {0x12,0x34}, srcOffset 1, dstOffset 0, 2 nibbles
        // gives dst[0] = 0x23.
        if (dstOffsetEven) {
            srcCounter = (short) (srcOffset / 2);
            short dstToBytes;
            for (dstCounter = (short) (dstOffset / 2), dstToBytes = (short) (dstCounter + (short) (nibblesNumber / 2)); dstCounter < dstToBytes; dstCounter = (short) (dstCounter + 1)) {
                dst[dstCounter] = (byte) ((src[srcCounter] << 4) + (src[(srcCounter = (short) (srcCounter + 1))] >> 4 & 15));
            }
            if (nibblesNumber % 2 != 0) {
                dst[dstCounter] = (byte) ((dst[dstCounter] & 15) + (src[srcCounter] << 4));
                return;
            }
            return;
        }
        // Source even, destination odd: each source byte is split across two destination bytes.
        // Example: src {0xAB}, dstOffset 1, 2 nibbles gives 0x?A then 0xB?, keeping the other
        // nibbles of dst.
        dstCounter = (short) (dstOffset / 2);
        short srcToBytes;
        for (srcCounter = (short) (srcOffset / 2), srcToBytes = (short) (srcCounter + (short) (nibblesNumber / 2)); srcCounter < srcToBytes; srcCounter = (short) (srcCounter + 1)) {
            dst[dstCounter] = (byte) ((dst[dstCounter] & 240) + (src[srcCounter] >> 4 & 15));
            dstCounter = (short) (dstCounter + 1);
            dst[dstCounter] = (byte) ((dst[dstCounter] & 15) + (src[srcCounter] << 4));
        }
        if (nibblesNumber % 2 != 0) {
            dst[dstCounter] = (byte) ((dst[dstCounter] & 240) + (src[srcCounter] >> 4 & 15));
        }
    }
    
    /**
     * Walks tag and length headers only, with no values between them. Each header adds its length
     * byte to the running total j, which starts at extraNibbles plus one more when the sum of all
     * lengths exceeds 127. A tag that matches an entry of tags gets the total of the lengths
     * before it. Example 9F 02 06 95 05 with tags {0x95}: 0x95 gets 6, and 11 is returned.
     * Unmatched entries of tagOffsets are left unchanged.
     */
    public static short parseTags(final byte[] tagsBuf, final short offset, 
                     final short tagsBufLen, final short[] tags, final short[] tagOffsets, 
                     final short extraNibbles) {
        final short totalTags = countTags(tagsBuf, offset, tagsBufLen);
        short k = offset;
        short j = extraNibbles;
        if (totalTags > 127) j++;
        while (k < (short) (offset + tagsBufLen)) {
            final short hLen = parseTagHeader(tagsBuf, k);
            for (short i = 0; i < tags.length; i++)  {
                if (tagValue == tags[i]) {
                    tagOffsets[i] = j;
                    break;
                }
            }
            j += tagSize;
            k += hLen;
        }
        return totalTags;
    }
    
    /**
     * Sums the length bytes of the headers in the range; the two-argument countTags finds a nibble
     * instead.
     */
    public static short countTags(final byte[] buf, final short offset, final short bufLen) {
        short res = 0;
        short k = offset;
        while (k < (short) (offset + bufLen)) {
            final short hLen = parseTagHeader(buf, k);
            res += tagSize;
            k += hLen;
        }
        return res;
    }

    /**
     * Reads the tag like parseTlv, but the length is always a single unsigned byte with no long
     * form. Tags longer than two bytes leave the previous tagValue in place.
     */
    private static short parseTagHeader(final byte[] tagsBuf, final short offset) {
        short byte1;
        short k = offset;
        while ((tagsBuf[k] == 0) || (tagsBuf[k] == (byte)0xFF)) { k++; } // ignore 0x00 & 0xFF
        byte1 = k;
        if ((tagsBuf[k++] & 0x1F) == 0x1F) { // multi-byte tag
            while ((tagsBuf[k++] & 0x80) == 0x80) { }
        }
        final short tagLen = (short) (k - byte1);
        if (tagLen == 1) {
            tagValue = (short) (tagsBuf[byte1] & 0xFF);
        } else if (tagLen == 2) {
            tagValue = (short) (((short) (tagsBuf[byte1] & 0xFF) << 8) + (short) (tagsBuf[(short) (byte1 + 1)] & 0xFF));
        }
        tagSize = 0;
        tagSize = (short) (tagsBuf[k] & 0xFF);
        return (short) (k + 1 - offset);
    }

    public static byte[] xorBytes(final byte[] a, final byte[] b) {
        // The result has a's length; b must be at least as long, or the loop throws.
        byte[] result = new byte[a.length];
        for (short i = 0; i<a.length;i++){
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    public static short findLastMarker(byte[] data, short offset, short dataLength){
        // Scans backward and stops before offset itself, so 0 means no 0x80 was found.
        // {0x11,0x80,0x22,0x80,0x33} with offset 0 and length 5 gives 3.
        for(short ofst = (short) ( offset + dataLength -1 ) ; ofst > offset; ofst--)
        {
            if(data[ofst] == (byte) 0x80)
                return (short)(ofst-offset);
        }
        return 0;
    }

    public static boolean addBcd(byte[] in1, byte[] in2, byte[] out) {
        byte c = 0;
        // Adds twelve digits, one per byte, from the last index up, with a carry. Example: last
        // digits 9 + 3 give 12, so 2 is stored and the carry goes to the next digit. It returns
        // false when the top digit still carries.
        for (short i = 11; i >= 0; i--) {
            c = (byte) (in1[i] + in2[i] + (c > 9 ? 1 : 0));
            out[i] = (byte) (c - (c > 9 ? 10 : 0));
        }
        if(c > 9)
            return false;
        return true;
    }
    /**
     * Instance method, so it needs a ByteUtils object; to less than from throws
     * NegativeArraySizeException.
     */
    byte[] copyOfRange(byte[] src, int from, int to)
    {
        byte[] result;
        result = new byte[to - from];
        System.arraycopy(src, from, result, 0, to - from);
        return result;
    }
    
    /**
     * Builds a string of 1 - 2*lengthShift bytes. The first byte is firstNibble in the high nibble
     * plus a fixed offset, and each later byte is the previous one plus the next key entry from 4
     * - 2*indexShift on. The deprecated hibyte String constructor with 0 maps each byte to a char.
     */
    private static String buildKeyString(final int indexShift, final int lengthShift, final int firstNibble) {
        int keyIndex = 4 - 2 * indexShift;
        int outIndex = 0;
        int lastIndex = 1 - 2 * lengthShift;
        int byteForBuilding = firstNibble << 4;
        byteForBuilding += 32;
        final byte[] keyBytes = key;
        final byte[] targ = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int step = 0;
        boolean emit;
        if (keyBytes == null) {
            previous = byteForBuilding;
            step = keyIndex;
            emit = false;
        } else {
            emit = true;
        }
        // alternates between writing the current byte and advancing it by the next key step
        while (true) {
            if (emit) {
                targ[outIndex] = (byte) byteForBuilding;
                if (outIndex++ == lastIndex) {
                    return new String(targ, 0);
                }
                previous = byteForBuilding;
                step = keyBytes[keyIndex];
                emit = false;
                continue;
            }
            keyIndex++;
            byteForBuilding = previous + step;
            emit = true;
        }
    }
}
