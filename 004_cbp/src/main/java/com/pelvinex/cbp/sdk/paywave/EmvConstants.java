/*
 * Gathers the fixed values an EMV card flow works with: APDU command headers, ISO 7816-4 status
 * words, BER-TLV tag bytes, bit masks, negative result codes, and numbered indices, lengths,
 * states and modes. Every field is declared in an interface, so each is implicitly public static
 * final. The interface itself is package-private, so only classes in com.pelvinex.cbp.sdk.paywave
 * can name these fields. Primitive and String fields are compile-time constants that the compiler
 * copies into each class reading them, so a changed value reaches those classes only when they are
 * recompiled.
 */
package com.pelvinex.cbp.sdk.paywave;

/**
 * This interface holds the constant values used in the EMV flow
 */
interface EmvConstants {
    /** Version of SDK */
    public static final byte[] SDK_VERSION_BYTES = new byte[]{
            0x32, 0x30, 0x31, 0x30, 0x31,
            0x34, (byte) 0x20, 0x56, 0x43, 0x50,
            0x43, 0x53, (byte) 0x20, 0x31, 0x2E,
            0x35, 0x2E, 0x30};

    byte[] BYTES_01_01 = new byte[]{0x01, 0x01};

    /**
     * After int promotion, ANDing a short with this gives its unsigned value: (short) 0x80A8 is
     * -32600, but (short) 0x80A8 & MAX_UNSIGNED_SHORT is 32936.
     */
    int MAX_UNSIGNED_SHORT = 0x0000ffff;

    /**
     * 256 is the number of values one byte holds, so hi * BYTE_RANGE + lo joins two unsigned bytes
     * into one number, e.g. 0x90 * 256 + 0x00 = 0x9000.
     */
    short BYTE_RANGE = 0x0100;

    /**
     * Sixteen, the radix of hexadecimal text; with it, Integer.parseInt parses "9F" to 159.
     */
    int HEX_RADIX = 0x10;

    /* Command headers (CLA and INS) */
    short CLA_INS_SELECT = 0x00A4;

    /**
     * Each CLA_INS value puts the class byte in the high byte and the instruction byte in the low
     * byte. Values of 0x8000 and above exceed Short.MAX_VALUE and need the (short) cast, so this
     * one holds -32600 and must be compared with a short, not with the int 0x80A8.
     */
    short CLA_INS_GPO = (short) 0x80A8;


    short CLA_INS_READ_RECORD = 0x00B2;

    short CLA_INS_80E2 = (short) 0x80E2;

    short CLA_INS_GET_DATA = (short) 0x80CA;

    short CLA_INS_04DA = (short) 0x04DA;

    short CLA_INS_80EF = (short) 0x80EF;

    /**
     * Read as big-endian numbers, these eight-byte arrays are 1, 2 and 241 in turn, and
     * EIGHT_BYTES_00 is 0.
     */
    byte[] EIGHT_BYTES_01 = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x01};

    byte[] EIGHT_BYTES_02 = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x02};

    byte[] EIGHT_BYTES_F1 = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, (byte) 0xF1};

    byte[] EIGHT_BYTES_00 = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00};

    short LENGTH_24 = 24;

    /** Default Select PPSE APDU */
    public static final byte[] PPSE_SELECT_APDU = new byte[]{
            0x00, (byte) 0xA4, 0x04, 0x00,
            0x0E, 0x32, 0x50, 0x41, 0x59, 0x2E,
            0x53, 0x59, 0x53, 0x2E, 0x44, 0x44,
            0x46, 0x30, 0x31, 0x00};

    /** Select PPSE APDU without the trailing Le byte */
    public static final byte[] PPSE_SELECT_DATA = new byte[]{
            0x00, (byte) 0xA4, 0x04, 0x00,
            0x0E, 0x32, 0x50, 0x41, 0x59, 0x2E,
            0x53, 0x59, 0x53, 0x2E, 0x44, 0x44,
            0x46, 0x30, 0x31};

    /* Status words */
    byte[] SW_NO_ERROR = new byte[]{(byte) 0x90, 0x00};

    /**
     * Each status word is two bytes, SW1 then SW2, the trailer ISO 7816-4 places after any
     * response data.
     */
    byte[] SW_WRONG_LENGTH = new byte[]{(byte) 0x67, 0x00};

    byte[] SW_SECURITY_STATUS_NOT_SATISFIED = new byte[]{
            (byte) 0x69, (byte) 0x82};

    byte[] SW_CONDITIONS_NOT_SATISFIED = new byte[]{
            (byte) 0x69, (byte) 0x85};

    byte[] SW_COMMAND_NOT_ALLOWED = new byte[]{
            (byte) 0x69, (byte) 0x86};

    byte[] SW_REFERENCE_DATA_NOT_USABLE = new byte[]{(byte) 0x69, (byte) 0x84};

    byte[] SW_WRONG_DATA = new byte[]{
            (byte) 0x6A, (byte) 0x80};

    byte[] SW_FUNCTION_NOT_SUPPORTED = new byte[]{(byte) 0x6A, (byte) 0x81};

    byte[] SW_RECORD_NOT_FOUND = new byte[]{(byte) 0x6A, (byte) 0x83};

    byte[] SW_INCORRECT_P1P2 = new byte[]{(byte) 0x6A, (byte) 0x86};

    byte[] SW_INS_NOT_SUPPORTED = new byte[]{
            (byte) 0x6D, (byte) 0x00};

    byte[] SW_CLA_NOT_SUPPORTED = new byte[]{
            (byte) 0x6E, (byte) 0x00};

    byte[] SW_UNKNOWN = new byte[]{
            (byte) 0x6F, (byte) 0x00};

    byte[] SW_FILE_NOT_FOUND = new byte[]{
            (byte) 0x6A, (byte) 0x82};

    /* Result codes */
    int RESULT_SUCCESS = 0;

    /**
     * Each error code is a negative int in two's complement, so RESULT_ERROR_n equals -n:
     * 0xffffffff is -1 and 0xffffffEF is -17, while RESULT_SUCCESS is the only zero.
     */
    int RESULT_ERROR_1 = 0xffffffff;

    int RESULT_ERROR_2 = 0xfffffffe;

    int RESULT_ERROR_3 = 0xfffffffd;

    int RESULT_ERROR_4 = 0xfffffffc;

    int RESULT_ERROR_5 = 0xfffffffb;

    int RESULT_ERROR_6 = 0xfffffffa;

    int RESULT_ERROR_7 = 0xfffffff9;

    int RESULT_ERROR_8 = 0xfffffff8;

    int RESULT_ERROR_9 = 0xfffffff7;

    int RESULT_ERROR_10 = 0xfffffff6;

    int RESULT_ERROR_11 = 0xfffffff5;

    int RESULT_ERROR_12 = 0xfffffff4;

    int RESULT_ERROR_13 = 0xfffffff3;

    int RESULT_ERROR_14 = 0xfffffff2;

    int RESULT_ERROR_15 = 0xfffffff1;

    int RESULT_ERROR_16 = 0xfffffff0;

    int RESULT_ERROR_17 = 0xffffffEF;

    byte[] SW_WARNING_STATE_CHANGED = new byte[]{
            (byte) 0x63, (byte) 0x00};

    byte[] SW_SM_DATA_OBJECTS_MISSING = new byte[]{
            (byte) 0x69, (byte) 0x87};

    byte[] SW_SM_DATA_OBJECTS_INCORRECT = new byte[]{
            (byte) 0x69, (byte) 0x88};

    byte[] SW_SELECTED_FILE_INVALIDATED = new byte[]{
            (byte) 0x62, (byte) 0x83};

    /**
     * Holds the same two bytes as SW_DATA_NOT_FOUND but is a separate array, so == between the two
     * is false while Arrays.equals is true.
     */
    byte[] SW_REFERENCED_DATA_NOT_FOUND = new byte[]{
            (byte) 0x6A, (byte) 0x88};

    /** Referenced data not found */
    byte[] SW_DATA_NOT_FOUND = new byte[]{
            (byte) 0x6A, (byte) 0x88};

    /* EMV template tags */
    byte TAG_FCI_TEMPLATE = (byte) 0x6F;

    /**
     * Under BER-TLV, a first tag byte whose low five bits are all ones means a second tag byte
     * follows. 0xBF & 0x1F = 0x1F, so TAG_FCI_ISSUER_DISCRETIONARY_DATA takes two bytes, while
     * 0x6F, 0xA5, 0x61, 0x80 and 0x77 are tags of one byte.
     */
    byte TAG_FCI_PROPRIETARY_TEMPLATE = (byte) 0xA5;

    byte TAG_APPLICATION_TEMPLATE = (byte) 0x61;

    byte TAG_RESPONSE_FORMAT_1 = (byte) 0x80;

    byte TAG_RESPONSE_FORMAT_2 = (byte) 0x77;

    byte[] TAG_FCI_ISSUER_DISCRETIONARY_DATA = new byte[]{
            (byte) 0xBF, (byte) 0x0C};

    /**
     * Each INDEX_n equals n, as do the POSITION_, FIELD_, ITEM_, LEVEL_, KIND_, MODE_, OPTION_,
     * TYPE_ and numbered STATE_ values below, written in hex such as 0x0D for MODE_13 and 0x13 for
     * FIELD_19.
     */
    byte INDEX_0 = 0x00;

    byte INDEX_1 = 0x01;

    byte INDEX_2 = 0x02;

    byte INDEX_3 = 0x03;

    byte INDEX_4 = 0x04;

    byte INDEX_5 = 0x05;

    short LENGTH_8 = 0x08;

    byte BYTE_A0 = (byte) 0xA0;

    byte BYTE_80 = (byte)0x80;

    byte BYTE_20 = 0x20;

    byte BYTE_07 = 0x07;

    byte POSITION_0 = 0x00;

    byte POSITION_1 = 0x01;

    byte POSITION_2 = 0x02;

    byte POSITION_3 = 0x03;

    byte POSITION_4 = 0x04;

    byte POSITION_5 = 0x05;

    byte POSITION_6 = 0x06;

    byte POSITION_7 = 0x07;

    byte POSITION_9 = 0x09;

    /** First byte of two-byte tags such as 5F24 */
    byte TAG_PREFIX_5F = (byte)0x5F;

    /**
     * Like 0x5F, 0x7F & 0x1F = 0x1F, so a tag starting with this byte continues into the next
     * byte.
     */
    byte TAG_PREFIX_7F = 0x7F;

    /** Tag 5A - Application PAN */
    byte TAG_PAN = (byte)0x5A;

    byte MARKER_A5 = (byte)0xA5;

    byte MARKER_99 = (byte)0x99;

    /**
     * Same value as MARKER_A5 and TAG_FCI_PROPRIETARY_TEMPLATE, so a byte that matches one matches
     * all three.
     */
    byte MARKER_A5_SECOND = (byte) 0xA5;

    byte MARKER_20 = 0x20;

    /**
     * 0x0029 is 41.
     */
    short LENGTH_41 = 0x0029;

    byte TYPE_0 = 0x00;

    byte TYPE_1 = 0x01;

    byte TYPE_2 = 0x02;

    /**
     * As a byte, 0xFF is -1, so it equals an int only if that int is -1, not 255.
     */
    byte STATE_INVALID = (byte)0xFF;

    byte STATE_0 = 0x00;

    byte STATE_1 = 0x01;

    byte STATE_2 = 0x02;

    byte STATE_3 = 0x03;

    byte STATE_9 = 0x09;

    byte LEVEL_0 = 0x00;

    byte LEVEL_1 = 0x01;

    byte LEVEL_2 = 0x02;

    byte LEVEL_3 = 0x03;

    short OFFSET_8 = 0x0008;

    short OFFSET_10 = 0x000A;

    /**
     * 0x1A is 26 and 0x1F is 31.
     */
    short OFFSET_26 = 0x001A;

    short OFFSET_31 = 0x001F;

    short FIELD_0 = 0x0000;

    short FIELD_1 = 0x0001;

    short FIELD_2 = 0x0002;

    short FIELD_3 = 0x0003;

    short FIELD_4 = 0x0004;

    short FIELD_8 = 0x0008;

    short FIELD_10 = 0x000A;

    short FIELD_19 = 0x0013;

    /**
     * These are 2^14 and 2^13 within a short, and (v & FLAG_4000) != 0 tests one; v = 0x6000 has
     * both set.
     */
    short FLAG_4000 = 0x4000;

    short FLAG_2000 = 0x2000;

    byte KIND_0 = 0x00;

    byte KIND_1 = 0x01;

    byte KIND_2 = 0x02;

    byte KIND_3 = 0x03;

    byte KIND_4 = 0x04;

    /* Single-bit masks */
    byte BYTE1_BIT8 = (byte)0x80;

    /**
     * BYTEn_BITm is bit m of byte n, counting 1 for 0x01 up to 8 for 0x80. The 0x80 masks need a
     * (byte) cast and hold -128, yet (b & BYTE1_BIT8) != 0 still works because both operands are
     * sign-extended before the AND.
     */
    byte BYTE1_BIT7 = 0x40;

    byte BYTE1_BIT6 = 0x20;

    byte BYTE1_BIT5 = 0x10;

    byte BYTE1_BIT4 = 0x08;

    byte BYTE1_BIT3 = 0x04;

    byte BYTE1_BIT2 = 0x02;

    byte BYTE1_BIT1 = 0x01;

    byte BYTE2_BIT8 = (byte)0x80;

    byte BYTE2_BIT7 = 0x40;

    byte BYTE2_BIT6 = 0x20;

    byte BYTE2_BIT5 = 0x10;

    byte BYTE2_BIT3 = 0x04;

    byte BYTE3_BIT8 = (byte)0x80;

    byte BYTE3_BIT7 = 0x40;

    byte BYTE3_BIT6 = 0x20;

    byte BYTE3_BIT5 = 0x10;

    byte BYTE3_BIT4 = 0x08;

    /* High nibble values */
    byte HIGH_NIBBLE_0 = 0x00;

    /**
     * HIGH_NIBBLE_n is n moved into the upper four bits, the value b & HIGH_NIBBLE_MASK leaves;
     * for b = 0x53 that is 0x50, which equals HIGH_NIBBLE_5.
     */
    byte HIGH_NIBBLE_1 = 0x10;

    byte HIGH_NIBBLE_2 = 0x20;

    byte HIGH_NIBBLE_3 = 0x30;

    byte HIGH_NIBBLE_4 = 0x40;

    byte HIGH_NIBBLE_5 = 0x50;

    byte HIGH_NIBBLE_6 = 0x60;

    byte HIGH_NIBBLE_7 = 0x70;

    byte HIGH_NIBBLE_8 = (byte)0x80;

    byte MODE_0 = 0x00;

    byte MODE_1 = 0x01;

    byte MODE_2 = 0x02;

    byte MODE_3 = 0x03;

    byte MODE_13 = 0x0D;

    byte MODE_14 = 0x0E;

    byte MODE_4 = 0x04;

    byte MODE_5 = 0x05;

    byte MODE_6 = 0x06;

    /**
     * Both operands are bytes and both are sign-extended, so for b = (byte) 0x85, b &
     * HIGH_NIBBLE_MASK equals HIGH_NIBBLE_8 with no cast back to byte. Comparing that result with
     * the int 0x80 would fail.
     */
    byte HIGH_NIBBLE_MASK = (byte)0xF0;

    /** Clears the two top bits */
    byte TOP_BITS_CLEAR_MASK = 0x3F;

    /**
     * These are the four values the top two bits can take. v & TOP_BITS_CLEAR_MASK drops those
     * bits and OR-ing one of these sets them, e.g. 0xD5 & 0x3F = 0x15, then | TOP_BITS_80 gives
     * 0x95.
     */
    byte TOP_BITS_00 = 0x00;

    byte TOP_BITS_40 = 0x40;

    byte TOP_BITS_80 = (byte)0x80;

    byte TOP_BITS_C0 = (byte) 0xC0;

    /** Clears bits 0x30 */
    byte MID_BITS_CLEAR_MASK = (byte)0xCF;

    /**
     * These are the values of bits 0x30. For v = 0x7A, v & MID_BITS_CLEAR_MASK gives 0x4A and |
     * MID_BITS_20 then gives 0x6A, while 0x7A & 0x30 reads back MID_BITS_30.
     */
    byte MID_BITS_00 = 0x00;

    byte MID_BITS_10 = 0x10;

    byte MID_BITS_20 = 0x20;

    byte MID_BITS_30 = 0x30;

    /**
     * These are bits 4 to 1 of the low nibble, 0x08 down to 0x01, the same values as each byte's
     * BIT4 to BIT1 masks.
     */
    byte LOW_NIBBLE_BIT4 = 0x08;

    byte LOW_NIBBLE_BIT3 = 0x04;

    byte LOW_NIBBLE_BIT2 = 0x02;

    byte LOW_NIBBLE_BIT1 = 0x01;

    byte BYTE4_BIT8 = (byte) 0x80;

    byte BYTE4_BIT7 = 0x40;

    byte BYTE4_BIT6 = 0x20;

    byte BYTE4_BIT5 = 0x10;

    byte BYTE4_BIT4 = 0x08;

    byte BYTE4_BIT3 = 0x04;

    byte BYTE4_BIT2 = 0x02;

    byte BYTE4_BIT1 = 0x01;

    byte BYTE5_BIT4 = 0x08;

    byte BYTE5_BIT3 = 0x04;

    byte BYTE5_BIT2 = 0x02;

    byte BYTE5_BIT1 = 0x01;

    byte BYTE6_BIT8 = (byte)0x80;

    byte BYTE6_BIT7 = 0x40;

    byte BYTE6_BIT6 = 0x20;

    byte BYTE6_BIT5 = 0x10;

    byte BYTE6_BIT4 = 0x08;

    short LENGTH_6 = 0x0006;

    short ITEM_0 = 0x0000;

    short ITEM_1 = 0x0001;

    short ITEM_2 = 0x0002;

    short ITEM_3 = 0x0003;

    short ITEM_4 = 0x0004;

    short ITEM_5 = 0x0005;

    byte BYTE7_BIT8 = (byte)0x80;

    byte BYTE7_BIT6 = 0x20;

    byte BYTE7_BIT5 = 0x10;

    byte BYTE7_BIT4 = 0x08;

    byte BYTE7_BIT3 = 0x04;

    byte BYTE7_BIT2 = 0x02;

    byte BYTE7_BIT1 = 0x01;

    byte BYTE8_BIT8 = (byte)0x80;

    byte BYTE8_BIT7 = 0x40;

    byte BYTE8_BIT6 = 0x20;

    byte BYTE9_BIT8 = (byte)0x80;

    byte BYTE9_BIT7 = 0x40;

    byte OPTION_0 = 0x00;

    byte OPTION_1 = 0x01;

    byte OPTION_2 = 0x02;

    byte BYTE10_BIT8 = (byte) 0x80;

    byte BYTE10_BIT7 = 0x40;

    byte BYTE10_BIT6 = 0x20;

    byte BYTE10_BIT5 = 0x10;

    byte BYTE10_BIT4 = 0x08;

    byte BYTE10_BIT3 = 0x04;

    byte BYTE10_BIT2 = 0x02;

    byte BYTE10_BIT1 = 0x01;

    byte BYTE11_BIT8 = (byte)0x80;

    byte BYTE11_BIT7 = 0x40;

    byte BYTE11_BIT6 = 0x20;

    byte BYTE11_BIT5 = 0x10;

    byte BYTE11_BIT4 = 0x08;

    byte BYTE11_BIT3 = 0x04;

    byte BYTE11_BIT2 = 0x02;

    byte BYTE11_BIT1 = 0x01;

    /**
     * v & 0x7F keeps the low seven bits, e.g. 0x82 gives 0x02; SIX_BIT_MASK holds 0x3F, the same
     * value as TOP_BITS_CLEAR_MASK.
     */
    byte SEVEN_BIT_MASK = (byte)0x7F;

    byte SIX_BIT_MASK = 0x3F;

    short LENGTH_12 = 0x000C;

    /**
     * Both option flags are false, so any branch guarded by one of them does not run;
     * enable_card_emulation below is the only flag set true.
     */
    boolean FIRST_OPTION_ENABLED=false;

    boolean SECOND_OPTION_ENABLED = false;

    boolean enable_card_emulation = true;

    String INDICATOR_M = "M";
    String INDICATOR_Q = "Q";
    String INDICATOR_S = "S";

    String INDICATOR_I = "I";

    /**
     * These codes are strings, so compare them with equals rather than ==. Their leading zeros
     * stay, so CODE_0204 is four characters, not the number 204.
     */
    String CODE_0204 = "0204";

    String CODE_0203 = "0203";

    String CODE_0202 = "0202";

    String CODE_9117 = "9117";

    String CODE_8001 = "8001";

    String CODE_8000 = "8000";

    String CODE_3001 = "3001";

    String CODE_0103 = "0103";

    String CODE_9115 = "9115";

    String CODE_0101 = "0101";

    String CODE_9206 = "9206";

    /**
     * CODE_91031 and CODE_91032 have five characters, and CODE_00000000 has eight.
     */
    String CODE_91031 = "91031";

    String CODE_91032 = "91032";

    String CODE_9102 = "9102";

    String CODE_00000000 = "00000000";

    /* Status words under the names the handler answers with */
    byte[] SUCCESS_RESPONSE = SW_NO_ERROR;

    /**
     * Each alias refers to the same array object as the status word it copies, so
     * STATUS_OK_TRAILER == SW_NO_ERROR is true, and ERROR_RESPONSE yields 0x69 0x85.
     */
    byte[] STATUS_OK_TRAILER = SW_NO_ERROR;

    byte[] ERROR_RESPONSE = SW_CONDITIONS_NOT_SATISFIED;

    byte[] NOT_ALLOWED_RESPONSE = SW_COMMAND_NOT_ALLOWED;

    /**
     * INVALID_DATA_RESPONSE answers with 0x6A 0x83, while NOT_FOUND_RESPONSE below answers with
     * 0x6A 0x88.
     */
    byte[] INVALID_DATA_RESPONSE = SW_RECORD_NOT_FOUND;

    byte[] UNKNOWN_ERROR_RESPONSE = SW_UNKNOWN;

    byte[] NOT_FOUND_RESPONSE = SW_DATA_NOT_FOUND;

    byte[] UNSUPPORTED_RESPONSE = SW_INS_NOT_SUPPORTED;

};
