/*
 * Holds the fixed values the codec package builds and checks data with: byte arrays, tags, bit
 * masks, numeric result codes and string codes. They sit in one package-private interface, so only
 * code in this package can implement it or refer to its fields by name. Interface fields are
 * implicitly public, static and final, so the explicit modifiers change nothing. With no methods
 * there is no call order and no state beyond these values. Several fields near the end are second
 * names for arrays declared earlier, so both names point at one shared array object.
 */
package com.pelvinex.cbp.sdk.codec;

/**
 * Constants needed to implement the VCPS protocol.
 *
 */
interface ProtocolConstants {

    /**
     * Eighteen raw bytes kept as a byte array, so no charset conversion stands between this
     * constant and any output that copies it.
     */
    final static byte [] VERSION_BYTES = {50,48,49,48,49,52,32,86,67,80,67,83,32,49,46,53,46,48};
    final static byte [] FLAG_ON_BYTES = {(byte)0x01, (byte)0x01};
    /**
     * Declared as int, so it holds 65535; the same bits in a short would read as -1, which would
     * break an upper-bound check against a length held as an int.
     */
    final static int MAX_UNSIGNED_SHORT = 0xFFFF;
    final static short SHORT_256 = 256;
    final static int LENGTH_16 = 0x10;
    /**
     * Tags are shorts; any tag whose high byte is 0x80 becomes negative once cast, which is why
     * the names carry NEG.
     */
    final static short TAG_164 = 0x00a4;
    /**
     * 0x80a8 is 32936 as an int and does not fit a short, so the cast wraps it: 32936 - 65536 =
     * -32600.
     */
    final static short TAG_NEG_32600 = (short)0x80a8;
    final static short TAG_178 = (short)0x00b2;
    final static short TAG_NEG_32542 = (short)0x80e2;
    final static short TAG_NEG_32566 = (short)0x80ca;
    /**
     * 0x04da is 1242 and fits a short without wrapping, so the cast leaves the value unchanged.
     */
    final static short CODE_1242 = (short)0x04da;
    final static short TAG_NEG_32529 = (short)0x80ef;
    /**
     * Each of these three arrays is eight bytes long, and they differ only in the last byte; in
     * COUNTER_NEG_FIFTEEN_BYTES that byte is -15, the bit pattern 0xF1.
     */
    final static byte[] COUNTER_ONE_BYTES = {0, 0, 0, 0, 0, 0, 0, 1};
    final static byte[] COUNTER_TWO_BYTES = {0, 0, 0, 0, 0, 0, 0, 2};
    final static byte[] COUNTER_NEG_FIFTEEN_BYTES = {0, 0, 0, 0, 0, 0, 0, -15};
    final static byte[] ZERO_BYTES_8 = {0, 0, 0, 0, 0, 0, 0,0};
    final static short LENGTH_24 = (short)0x0018;
    /**
     * Twenty bytes; SELECT_COMMAND below refers to this same array object, so any change made
     * through either name is seen through both.
     */
    final static byte[] DIRECTORY_NAME_BYTES ={ 0,-92,4,0,14,50,80,65,89,46,83,89,83,46,68,68,70,48,49,0 };
    /**
     * Two-byte pairs. Many share a first byte (0x69 or 0x6A) and differ only in the second, so a
     * match needs both bytes compared, for example with Arrays.equals.
     */
    final static byte[] PREFIX_A_BYTES = {(byte)0x90, (byte)0x00};
    final static byte[] PREFIX_B_BYTES = {(byte)0x67, (byte)0x00};
    final static byte[] PREFIX_C_BYTES = {(byte)0x69, (byte)0x82};
    final static byte[] PREFIX_D_BYTES = {(byte)0x69, (byte)0x85};
    final static byte[] PREFIX_E_BYTES = {(byte)0x69, (byte)0x86};
    final static byte[] PREFIX_F_BYTES = {(byte)0x69, (byte)0x84};
    final static byte[] PREFIX_G_BYTES = {(byte)0x6A, (byte)0x80};
    final static byte[] PREFIX_H_BYTES = {(byte)0x6A, (byte)0x81};
    final static byte[] PREFIX_I_BYTES = {(byte)0x6A, (byte)0x83};
    final static byte[] PREFIX_J_BYTES = {(byte)0x6A, (byte)0x86};
    final static byte[] PREFIX_K_BYTES = {(byte)0x6D, (byte)0x00};
    final static byte[] PREFIX_L_BYTES = {(byte)0x6E, (byte)0x00};
    final static byte[] PREFIX_M_BYTES = {(byte)0x6F, (byte)0x00};
    final static byte[] PREFIX_N_BYTES = {(byte)0x6A, (byte)0x82};
    /**
     * Eighteen consecutive int codes running from 0 down to -17, one apart, with no gaps.
     */
    final static int ZERO = 0;
    final static int MINUS_ONE = -1;
    final static int MINUS_TWO = -2;
    final static int MINUS_THREE = -3;
    final static int MINUS_FOUR = -4;
    final static int MINUS_FIVE = -5;
    final static int MINUS_SIX = -6;
    final static int MINUS_SEVEN = -7;
    final static int MINUS_EIGHT = -8;
    final static int MINUS_NINE = -9;
    final static int MINUS_TEN = -10;
    final static int MINUS_ELEVEN = -11;
    final static int MINUS_TWELVE = -12;
    final static int MINUS_THIRTEEN = -13;
    final static int MINUS_FOURTEEN = -14;
    final static int MINUS_FIFTEEN = -15;
    final static int MINUS_SIXTEEN = -16;
    final static int MINUS_SEVENTEEN = -17;
    final static byte[] PREFIX_O_BYTES = {(byte)0x63, (byte)0x00};
    final static byte[] PREFIX_P_BYTES = {(byte)0x69, (byte)0x87};
    final static byte[] PREFIX_Q_BYTES = {(byte)0x69, (byte)0x88};
    final static byte[] PREFIX_R_BYTES = {(byte)0x62, (byte)0x83};
    /**
     * PREFIX_S_BYTES and PREFIX_T_BYTES hold the same two bytes in separate arrays, so
     * Arrays.equals reports them equal while == reports them different.
     */
    final static byte[] PREFIX_S_BYTES = {(byte)0x6A, (byte)0x88};
    final static byte[] PREFIX_T_BYTES = {(byte)0x6A, (byte)0x88};
    final static byte BYTE_111 = (byte)0x6F;
    /**
     * 0xa5 is 165, and the byte cast gives 165 - 256 = -91; BYTE_NEG_91_B and BYTE_NEG_91_C repeat
     * this value.
     */
    final static byte BYTE_NEG_91 = (byte)0xa5;
    final static byte BYTE_97 = (byte)0x61;
    /**
     * In any arithmetic or comparison with an int, a byte constant is sign-extended, so this one
     * takes part as -128, not 128.
     */
    final static byte BYTE_NEG_128 = (byte)0x80;
    final static byte BYTE_119 = (byte)0x77;
    final static byte[] BYTES_NEG_65_12 = {(byte)0xbf, (byte)0x0c};
    final static byte BYTE_0 = (byte)0x00;
    final static byte BYTE_1 = (byte)0x01;
    final static byte BYTE_2 = (byte)0x02;
    final static byte BYTE_3 = (byte)0x03;
    final static byte BYTE_4 = (byte)0x04;
    final static byte BYTE_5 = (byte)0x05;
    final static short SHORT_8 = (short)0x08;
    final static byte BYTE_NEG_96 = (byte)0xa0;
    final static byte BYTE_NEG_128_B = (byte)0x80;
    final static byte BYTE_32 = (byte)0x20;
    final static byte BYTE_7 = (byte)0x07;
    final static byte BYTE_0_B = (byte)0x00;
    final static byte BYTE_1_B = (byte)0x01;
    final static byte BYTE_2_B = (byte)0x02;
    final static byte BYTE_3_B = (byte)0x03;
    final static byte BYTE_4_B = (byte)0x04;
    final static byte BYTE_5_B = (byte)0x05;
    final static byte BYTE_6 = (byte)0x06;
    final static byte BYTE_7_B = (byte)0x07;
    final static byte BYTE_9 = (byte)0x09;
    final static byte BYTE_95 = (byte)0x5F;
    final static byte BYTE_127 = (byte)0x7F;
    final static byte BYTE_90 = (byte)0x5a;
    final static byte BYTE_NEG_91_B = (byte)0xa5;
    final static byte BYTE_NEG_103 = (byte)0x99;
    final static byte BYTE_NEG_91_C = (byte)0xa5;
    final static byte BYTE_32_B = (byte)0x20;
    /**
     * 0x29 is 41.
     */
    final static short SHORT_41 = (short)0x29;
    final static byte BYTE_0_C = (byte)0x00;
    final static byte BYTE_1_C = (byte)0x01;
    final static byte BYTE_2_C = (byte)0x02;
    final static byte BYTE_NEG_1 = (byte)0xff;
    final static byte BYTE_0_D = (byte)0x00;
    final static byte BYTE_1_D = (byte)0x01;
    final static byte BYTE_2_D = (byte)0x02;
    final static byte BYTE_3_C = (byte)0x03;
    final static byte BYTE_9_B = (byte)0x09;
    final static byte BYTE_0_E = (byte)0x00;
    final static byte BYTE_1_E = (byte)0x01;
    final static byte BYTE_2_E = (byte)0x02;
    final static byte BYTE_3_D = (byte)0x03;
    final static short SHORT_8_B = (short)0x08;
    final static short SHORT_10 = (short)0x0a;
    final static short SHORT_26 = (short)0x1a;
    final static short SHORT_31 = (short)0x1f;
    final static short SHORT_0 = (short)0x00;
    final static short SHORT_1 = (short)0x01;
    final static short SHORT_2 = (short)0x02;
    final static short SHORT_3 = (short)0x03;
    final static short SHORT_4 = (short)0x04;
    final static short SHORT_8_C = (short)0x08;
    final static short SHORT_10_B = (short)0x0a;
    final static short SHORT_19 = (short)0x13;
    /**
     * 0x4000 (bit 14) and 0x2000 (bit 13) stay below 0x8000, so both stay positive as shorts.
     */
    final static short SHORT_16384 = (short)0x4000;
    final static short SHORT_8192 = (short)0x2000;
    final static byte BYTE_0_F = (byte)0x00;
    final static byte BYTE_1_F = (byte)0x01;
    final static byte BYTE_2_F = (byte)0x02;
    final static byte BYTE_3_E = (byte)0x03;
    final static byte BYTE_4_C = (byte)0x04;
    /**
     * Single-bit masks from bit 7 (0x80) down to bit 0 (0x01); the 0x80 mask needs the cast and
     * holds -128.
     */
    final static byte BYTE_NEG_128_C = (byte)0x80;
    final static byte BYTE_64 = (byte)0x40;
    /**
     * Holds 0x20, which is +32.
     */
    final static byte BYTE_NEG_32 = (byte)0x20;
    final static byte BYTE_16 = (byte)0x10;
    final static byte BYTE_8 = (byte)0x08;
    final static byte BYTE_4_D = (byte)0x04;
    final static byte BYTE_2_G = (byte)0x02;
    final static byte BYTE_1_G = (byte)0x01;
    final static byte BYTE_NEG_128_D = (byte)0x80;
    final static byte BYTE_64_B = (byte)0x40;
    final static byte BYTE_32_C = (byte)0x20;
    final static byte BYTE_16_B = (byte)0x10;
    final static byte BYTE_4_E = (byte)0x04;
    final static byte BYTE_NEG_128_F = (byte)0x80;
    final static byte BYTE_64_D = (byte)0x40;
    final static byte BYTE_32_E = (byte)0x20;
    final static byte BYTE_16_C = (byte)0x10;
    final static byte BYTE_8_B = (byte)0x08;
    /**
     * Multiples of 0x10 from 0x00 up to 0x80, the values n << 4 for n from 0 to 8; the last one
     * wraps to -128 as a byte.
     */
    final static byte BYTE_0_G = (byte)0x00;
    final static byte BYTE_16_D = (byte)0x10;
    final static byte BYTE_32_F = (byte)0x20;
    final static byte BYTE_48 = (byte)0x30;
    final static byte BYTE_64_E = (byte)0x40;
    final static byte BYTE_80 = (byte)0x50;
    final static byte BYTE_96 = (byte)0x60;
    final static byte BYTE_112 = (byte)0x70;
    final static byte BYTE_NEG_128_G = (byte)0x80;
    final static byte BYTE_0_H = (byte)0x00;
    final static byte BYTE_1_H = (byte)0x01;
    final static byte BYTE_2_H = (byte)0x02;
    final static byte BYTE_3_F = (byte)0x03;
    final static byte BYTE_13 = (byte)0x0D;
    final static byte BYTE_14 = (byte)0x0E;
    /**
     * 0xF0 (-16 as a byte) keeps the high four bits of a byte, and 0x3F below keeps the low six.
     */
    final static byte BYTE_NEG_16 = (byte)0xF0;
    final static byte BYTE_63 = (byte)0x3F;
    final static byte BYTE_0_I = (byte)0x00;
    final static byte BYTE_64_F = (byte)0x40;
    final static byte BYTE_NEG_128_H = (byte)0x80;
    final static byte BYTE_NEG_64 = (byte)0xC0;
    /**
     * 0xCF is 207, which becomes 207 - 256 = -49 as a byte; ANDing with it clears bits 4 and 5
     * (0x30) and keeps every other bit.
     */
    final static byte BYTE_NEG_49 = (byte)0xCF;
    final static byte BYTE_0_J = (byte)0x00;
    final static byte BYTE_16_E = (byte)0x10;
    final static byte BYTE_32_G = (byte)0x20;
    final static byte BYTE_48_B = (byte)0x30;
    final static byte BYTE_8_C = (byte)0x08;
    final static byte BYTE_4_F = (byte)0x04;
    final static byte BYTE_2_I = (byte)0x02;
    final static byte BYTE_1_I = (byte)0x01;
    final static byte BYTE_NEG_128_I = (byte)0x80;
    final static byte BYTE_64_G = (byte)0x40;
    final static byte BYTE_32_H = (byte)0x20;
    final static byte BYTE_16_F = (byte)0x10;
    final static byte BYTE_8_D = (byte)0x08;
    final static byte BYTE_4_G = (byte)0x04;
    final static byte BYTE_2_J = (byte)0x02;
    final static byte BYTE_1_J = (byte)0x01;
    final static byte BYTE_8_E = (byte)0x08;
    final static byte BYTE_4_H = (byte)0x04;
    final static byte BYTE_2_K = (byte)0x02;
    final static byte BYTE_1_K = (byte)0x01;
    final static byte BYTE_NEG_128_J = (byte)0x80;
    final static byte BYTE_64_H = (byte)0x40;
    final static byte BYTE_32_I = (byte)0x20;
    final static byte BYTE_16_G = (byte)0x10;
    final static byte BYTE_8_F = (byte)0x08;
    final static short SHORT_6 = (short)0x06;
    final static short SHORT_0_B = (short)0x00;
    final static short SHORT_1_B = (short)0x01;
    final static short SHORT_2_B = (short)0x02;
    final static short SHORT_3_B = (short)0x03;
    final static short SHORT_4_B = (short)0x04;
    final static short SHORT_5 = (short)0x05;
    final static byte BYTE_NEG_128_K = (byte)0x80;
    final static byte BYTE_32_J = (byte)0x20;
    final static byte BYTE_16_H = (byte)0x10;
    final static byte BYTE_8_G = (byte)0x08;
    final static byte BYTE_4_I = (byte)0x04;
    final static byte BYTE_2_L = (byte)0x02;
    final static byte BYTE_1_L = (byte)0x01;
    final static byte BYTE_NEG_128_L = (byte)0x80;
    final static byte BYTE_64_I = (byte)0x40;
    final static byte BYTE_32_K = (byte)0x20;
    final static byte BYTE_NEG_128_M = (byte)0x80;
    final static byte BYTE_64_J = (byte)0x40;
    final static byte BYTE_0_K = (byte)0x00;
    final static byte BYTE_1_M = (byte)0x01;
    final static byte BYTE_2_M = (byte)0x02;
    final static byte BYTE_NEG_128_N = (byte)0x80;
    final static byte BYTE_64_K = (byte)0x40;
    final static byte BYTE_32_L = (byte)0x20;
    final static byte BYTE_16_I = (byte)0x10;
    final static byte BYTE_8_H = (byte)0x08;
    final static byte BYTE_4_J = (byte)0x04;
    final static byte BYTE_2_N = (byte)0x02;
    final static byte BYTE_1_N = (byte)0x01;
    final static byte BYTE_NEG_128_O = (byte)0x80;
    final static byte BYTE_64_L = (byte)0x40;
    final static byte BYTE_32_M = (byte)0x20;
    final static byte BYTE_16_J = (byte)0x10;
    final static byte BYTE_8_I = (byte)0x08;
    final static byte BYTE_4_K = (byte)0x04;
    final static byte BYTE_2_O = (byte)0x02;
    final static byte BYTE_1_O = (byte)0x01;
    final static byte BYTE_127_B = (byte)0x7F;
    final static byte BYTE_63_B = (byte)0x3F;
    /**
     * 0x0c is 12.
     */
    final static short SHORT_12 = (short)0x0c;
    /**
     * Two flags are false and one is true.
     */
    final static boolean FLAG_A = false;
    final static boolean FLAG_B = false;
    final static boolean FLAG_C = true;
    /**
     * Codes are kept as strings, so leading zeros survive, as in "0204", which would become 204 as
     * an int; a match needs String.equals, because == compares references.
     */
    final static String CODE_M = "M";
    final static String CODE_Q = "Q";
    final static String CODE_S = "S";
    final static String CODE_0204= "0204";
    final static String CODE_0203 = "0203";
    final static String CODE_0202 = "0202";
    final static String CODE_9117 = "9117";
    final static String CODE_8001 = "8001";
    final static String CODE_8000 = "8000";
    final static String CODE_3001 = "3001";
    final static String CODE_0103 = "0103";
    final static String CODE_9115 = "9115";
    final static String CODE_0101 = "0101";
    final static String CODE_9206 = "9206";
    /**
     * These two codes have five characters while the others have four, so code that assumes a
     * fixed width must allow for both lengths.
     */
    final static String CODE_91031 = "91031";
    final static String CODE_91032 = "91032";
    final static String CODE_9102 = "9102";

    /**
     * Eight '0' characters, the text counterpart of the eight zero bytes in ZERO_BYTES_8.
     */
    final static String ZERO_STRING_8 = "00000000";

    /**
     * The SELECT command and the status words under the names the command handler answers with.
     */
    final static byte[] SELECT_COMMAND = DIRECTORY_NAME_BYTES;
    /**
     * SUCCESS_STATUS and DEFAULT_RESPONSE are both the PREFIX_A_BYTES object itself, so a
     * reference check against either one matches the other.
     */
    final static byte[] SUCCESS_STATUS = PREFIX_A_BYTES;
    final static byte[] DEFAULT_RESPONSE = PREFIX_A_BYTES;
    /**
     * Each of these names points at the PREFIX_ array shown on its right, so no bytes are copied.
     */
    final static byte[] ALTERNATE_RESPONSE = PREFIX_D_BYTES;
    final static byte[] ERROR_RESPONSE = PREFIX_E_BYTES;
    /**
     * NO_DATA_RESPONSE and PARSE_ERROR_RESPONSE point to the same PREFIX_I_BYTES object, so
     * neither content nor reference can tell these two answers apart.
     */
    final static byte[] NO_DATA_RESPONSE = PREFIX_I_BYTES;
    final static byte[] PARSE_ERROR_RESPONSE = PREFIX_I_BYTES;
    final static byte[] FAILURE_RESPONSE = PREFIX_M_BYTES;
    /**
     * Points at PREFIX_S_BYTES, not PREFIX_T_BYTES, so == against PREFIX_T_BYTES is false even
     * though the bytes match.
     */
    final static byte[] INVALID_RESPONSE = PREFIX_S_BYTES;
    /**
     * Points at PREFIX_K_BYTES, whose second byte is 0x00.
     */
    final static byte[] UNKNOWN_RESPONSE = PREFIX_K_BYTES;

}
