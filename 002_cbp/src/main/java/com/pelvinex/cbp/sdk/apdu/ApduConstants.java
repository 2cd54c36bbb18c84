/*
 * Gathers the fixed values the card-protocol code uses to build and check APDUs: a protocol
 * version string, instruction codes, a prebuilt SELECT command, two-byte status words, bit masks
 * and string codes. As interface fields, Java makes each one public, static and final. For arrays,
 * final fixes only the reference, so the bytes inside can still be written, and every holder sees
 * the change. Status words are two-byte arrays of signed Java bytes, first byte then second. The
 * aliases at the end refer to the same array objects as the status words they name.
 */
package com.pelvinex.cbp.sdk.apdu;

public interface ApduConstants {
   /*
    * Protocol version string "201014 VCPCS 1.5.0"
    */
   byte[] protocolVersion = {
      '2', '0', '1', '0', '1', '4', ' ', 'V', 'C', 'P', 'C', 'S', ' ', '1', '.', '5', '.', '0'
   };
   byte[] PROTOCOL_FLAGS = {1, 1};
   /**
    * 65535 is the largest unsigned 16-bit value, and 256 on the next line is the number of values
    * a byte can take.
    */
   int UNSIGNED_SHORT_MAX = 65535;
   short BYTE_VALUE_RANGE = 256;
   int LENGTH_16 = 16;
   /*
    * Common instruction codes
    */
   short SELECT_INS = 164;
   /**
    * The class byte and instruction byte are packed into one signed short: -32600 + 65536 = 32936
    * = 0x80A8, so the high byte is 0x80 and the low byte 0xA8. STORE_DATA_INS, GET_DATA_INS and
    * COMMAND_80EF_INS follow the same pattern (0x80E2, 0x80CA, 0x80EF). SELECT_INS and
    * READ_RECORD_INS hold only an instruction byte (0xA4, 0xB2).
    */
   short GET_PROCESSING_OPTIONS_INS = -32600;
   short READ_RECORD_INS = 178;
   short STORE_DATA_INS = -32542;
   short GET_DATA_INS = -32566;
   /**
    * 1242 is 0x04DA, a two-byte value rather than a class-instruction pair with 0x80 on top.
    */
   short PUT_DATA_TAG = 1242;
   short COMMAND_80EF_INS = -32529;
   /**
    * Eight-byte big-endian values whose last byte carries the number. SEQUENCE_NUMBER_MINUS_15
    * ends in -15, which is 0xF1 as an unsigned byte.
    */
   byte[] SEQUENCE_NUMBER_1 = {0,  0,  0,  0,  0,  0,  0,  1};
   byte[] SEQUENCE_NUMBER_2 = {0,  0,  0,  0,  0,  0,  0,  2};
   byte[] SEQUENCE_NUMBER_MINUS_15 = {0,  0,  0,  0,  0,  0,  0, -15};
   byte[] ZERO_8_BYTES = {0,  0,  0,  0,  0,  0,  0,  0};

   short LENGTH_24 = 24;
   /*
    * SELECT command for 2PAY.SYS.DDF01
    */
   byte[] selectDdfCommand = {
      0,
      (byte) 0xa4,
      4,
      0, 14, '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1',
      0
   };
   /*
    * Common APDU Response codes with Success tag
    */
   byte[] swSuccess = {-112, 0};
   /*
    * SW_WRONG_LENGTH     0x6700 wrong length
    * SW_SECURITY_STATUS_NOT_SATISFIED  0x6982 Security status not satisfied
    * SW_CONDITIONS_NOT_SATISFIED 0x6985  Conditions of use not satisfied
    * SW_COMMAND_NOT_ALLOWED    0x6986  Command not allowed
    * SW_REFERENCED_DATA_INVALID  0x6984 Referenced data invalidated
    * SW_INCORRECT_DATA_PARAMETERS  0x6A80 Incorrect values in the command data
    * SW_FUNCTION_NOT_SUPPORTED 0x6A81  Function not supported
    * SW_RECORD_NOT_FOUND    0x6A83  Record not found
    * SW_INCORRECT_P1P2    0x6A86  Incorrect values in P1P2
    * SW_INS_NOT_SUPPORTED  0x6D00 Instruction not supported
    * SW_CLA_NOT_SUPPORTED    0x6E00 Class not supported
    * SW_NO_PRECISE_DIAGNOSIS    0x6F00 No precise diagnosis
    * SW_FILE_NOT_FOUND   0x6A82  File or application not found
    */
   byte[] SW_WRONG_LENGTH = {103,  0};
   /**
    * Each negative second byte is the signed form of a value at or above 0x80: -126 is 0x82 and
    * -123 is 0x85, which give the 0x6982 and 0x6985 words listed above.
    */
   byte[] SW_SECURITY_STATUS_NOT_SATISFIED = {105, -126};
   byte[] SW_CONDITIONS_NOT_SATISFIED = {105, -123};
   byte[] SW_COMMAND_NOT_ALLOWED = {105, -122};
   byte[] SW_REFERENCED_DATA_INVALID = {105, -124};
   byte[] SW_INCORRECT_DATA_PARAMETERS = {106, -128};
   byte[] SW_FUNCTION_NOT_SUPPORTED = {106, -127};
   byte[] SW_RECORD_NOT_FOUND = {106, -125};
   byte[] SW_INCORRECT_P1P2 = {106, -122};
   byte[] SW_INS_NOT_SUPPORTED = {109, 0};
   byte[] SW_CLA_NOT_SUPPORTED = {110, 0};
   byte[] SW_NO_PRECISE_DIAGNOSIS = {111, 0};
   /**
    * {106, -126} reads 0x6A82. Status words must be compared by array contents, because == matches
    * only the same array object.
    */
   byte[] SW_FILE_NOT_FOUND = {106, -126};
   /*
    * Other Number codes
    */
   int DEFAULT_ZERO = 0;
   /**
    * Plain negative ints from -1 to -17, each one step below the last.
    */
   int MINUS_ONE = -1;
   int MINUS_TWO = -2;
   int MINUS_THREE = -3;
   int MINUS_FOUR = -4;
   int MINUS_FIVE = -5;
   int MINUS_SIX = -6;
   int MINUS_SEVEN = -7;
   int MINUS_EIGHT = -8;
   int MINUS_NINE = -9;
   int MINUS_TEN = -10;
   int MINUS_ELEVEN = -11;
   int MINUS_TWELVE = -12;
   int MINUS_THIRTEEN = -13;
   int MINUS_FOURTEEN = -14;
   int MINUS_FIFTEEN = -15;
   int MINUS_SIXTEEN = -16;
   int MINUS_SEVENTEEN = -17;
   /*
    * Secure messaging constants
    */
   byte[] SW_WARNING_NO_INFO = {99, 0};
   /**
    * {105, -121} and {105, -120} read 0x6987 and 0x6988, directly after the 0x6986
    * command-not-allowed word.
    */
   byte[] SW_SM_DATA_MISSING = {105, -121};
   byte[] SW_SM_DATA_INCORRECT = {105, -120};
   /*
    * Application Constants
    */
   byte[] SW_WARNING_FILE_DEACTIVATED = {98, -125};
   /**
    * Both wrong-data words hold the same bytes, {106, -120} or 0x6A88, in separate arrays.
    * Arrays.equals treats them as equal, while == does not.
    */
   byte[] SW_WRONG_DATA_A = {106, -120};
   byte[] SW_WRONG_DATA_B = {106, -120};
   /**
    * In hex these five bytes are 0x6F, 0xA5, 0x61, 0x80 and 0x77. BYTE_ARRAY_01 below is 0xBF
    * 0x0C.
    */
   byte BYTE_FLAG_01 = 111;
   byte BYTE_FLAG_02 = -91;
   byte BYTE_FLAG_03 = 97;
   byte BYTE_FLAG_04 = -128;
   byte BYTE_FLAG_05 = 119;
   byte[] BYTE_ARRAY_01 = {-65,  12};
   byte BYTE_FLAG_06 = 0;
   byte BYTE_FLAG_07 = 1;
   byte BYTE_FLAG_08 = 2;
   byte BYTE_FLAG_09 = 3;
   byte BYTE_FLAG_10 = 4;
   byte BYTE_FLAG_11 = 5;
   short SHORT_VALUE_08 = 8;
   byte BYTE_FLAG_12 = -96;
   byte BYTE_FLAG_13 = -128;
   byte BYTE_FLAG_14 = 32;
   byte BYTE_FLAG_15 = 7;
   byte BYTE_FLAG_16 = 0;
   byte BYTE_FLAG_17 = 1;
   byte BYTE_FLAG_18 = 2;
   byte BYTE_FLAG_19 = 3;
   byte BYTE_FLAG_20 = 4;
   byte BYTE_FLAG_21 = 5;
   byte BYTE_FLAG_22 = 6;
   byte BYTE_FLAG_23 = 7;
   byte BYTE_FLAG_24 = 9;
   byte BYTE_FLAG_25 = 95;
   byte BYTE_FLAG_26 = 127;
   byte BYTE_FLAG_27 = 90;
   byte BYTE_FLAG_28 = -91;
   byte BYTE_FLAG_29 = -103;
   byte BYTE_FLAG_30 = -91;
   byte BYTE_FLAG_31 = 32;
   short SHORT_VALUE_41 = 41;
   byte BYTE_FLAG_32 = 0;
   byte BYTE_FLAG_33 = 1;
   byte BYTE_FLAG_34 = 2;
   byte BYTE_FLAG_35 = -1;
   byte BYTE_FLAG_36 = 0;
   byte BYTE_FLAG_37 = 1;
   byte BYTE_FLAG_38 = 2;
   byte BYTE_FLAG_39 = 3;
   byte BYTE_FLAG_40 = 9;
   byte BYTE_FLAG_41 = 0;
   byte BYTE_FLAG_42 = 1;
   byte BYTE_FLAG_43 = 2;
   byte BYTE_FLAG_44 = 3;
   short SHORT_VALUE_8_B = 8;
   short SHORT_VALUE_10 = 10;
   short SHORT_VALUE_26 = 26;
   short SHORT_VALUE_31 = 31;
   short SHORT_VALUE_0 = 0;
   short SHORT_VALUE_1 = 1;
   short SHORT_VALUE_2 = 2;
   short SHORT_VALUE_3 = 3;
   short SHORT_VALUE_4 = 4;
   short SHORT_VALUE_8_C = 8;
   short SHORT_VALUE_10_B = 10;
   short SHORT_VALUE_19 = 19;
   /**
    * 16384 is 0x4000 and 8192 is 0x2000, each a single bit in the high byte of a short.
    */
   short SHORT_VALUE_16384 = 16384;
   short SHORT_VALUE_8192 = 8192;
   byte BYTE_FLAG_45 = 0;
   byte BYTE_FLAG_46 = 1;
   byte BYTE_FLAG_47 = 2;
   byte BYTE_FLAG_48 = 3;
   byte BYTE_FLAG_49 = 4;
   /**
    * This run and several after it step down one bit at a time, from -128 (0x80) to 1 (0x01). Each
    * value has exactly one bit set, so a bitwise AND with a byte tests that bit.
    */
   byte BYTE_FLAG_50 = -128;
   byte BYTE_FLAG_51 = 64;
   byte BYTE_FLAG_52 = 32;
   byte BYTE_FLAG_53 = 16;
   byte BYTE_FLAG_54 = 8;
   byte BYTE_FLAG_55 = 4;
   byte BYTE_FLAG_56 = 2;
   byte BYTE_FLAG_57 = 1;
   byte BYTE_FLAG_58 = -128;
   byte BYTE_FLAG_59 = 64;
   byte BYTE_FLAG_60 = 32;
   byte BYTE_FLAG_61 = 16;
   byte BYTE_FLAG_62 = 4;
   byte BYTE_FLAG_63 = -128;
   byte BYTE_FLAG_64 = 64;
   byte BYTE_FLAG_65 = 32;
   byte BYTE_FLAG_66 = 16;
   byte BYTE_FLAG_67 = 8;
   /**
    * The values 0 to 112 in steps of 16, then -128, use only the high nibble: 0x00, 0x10 and so on
    * up to 0x80, with the low four bits clear.
    */
   byte BYTE_FLAG_68 = 0;
   byte BYTE_FLAG_69 = 16;
   byte BYTE_FLAG_70 = 32;
   byte BYTE_FLAG_71 = 48;
   byte BYTE_FLAG_72 = 64;
   byte BYTE_FLAG_73 = 80;
   byte BYTE_FLAG_74 = 96;
   byte BYTE_FLAG_75 = 112;
   byte BYTE_FLAG_76 = -128;
   byte BYTE_FLAG_77 = 0;
   byte BYTE_FLAG_78 = 1;
   byte BYTE_FLAG_79 = 2;
   byte BYTE_FLAG_80 = 3;
   byte BYTE_FLAG_81 = 13;
   byte BYTE_FLAG_82 = 14;
   /**
    * -16 is 0xF0, 63 is 0x3F, -64 is 0xC0 and -49 is 0xCF. Unlike the single-bit runs, these cover
    * several bits at once.
    */
   byte BYTE_FLAG_83 = -16;
   byte BYTE_FLAG_84 = 63;
   byte BYTE_FLAG_85 = 0;
   byte BYTE_FLAG_86 = 64;
   byte BYTE_FLAG_87 = -128;
   byte BYTE_FLAG_88 = -64;
   byte BYTE_FLAG_89 = -49;
   byte BYTE_FLAG_90 = 0;
   byte BYTE_FLAG_91 = 16;
   byte BYTE_FLAG_92 = 32;
   byte BYTE_FLAG_93 = 48;
   byte BYTE_FLAG_94 = 8;
   byte BYTE_FLAG_95 = 4;
   byte BYTE_FLAG_96 = 2;
   byte BYTE_FLAG_97 = 1;
   byte BYTE_FLAG_98 = -128;
   byte BYTE_FLAG_99 = 64;
   byte BYTE_FLAG_100 = 32;
   byte BYTE_FLAG_101 = 16;
   byte BYTE_FLAG_102 = 8;
   byte BYTE_FLAG_103 = 4;
   byte BYTE_FLAG_104 = 2;
   byte BYTE_FLAG_105 = 1;
   byte BYTE_FLAG_106 = 8;
   byte BYTE_FLAG_107 = 4;
   byte BYTE_FLAG_108 = 2;
   byte BYTE_FLAG_109 = 1;
   byte BYTE_FLAG_110 = -128;
   byte BYTE_FLAG_111 = 64;
   byte BYTE_FLAG_112 = 32;
   byte BYTE_FLAG_113 = 16;
   short SHORT_VALUE_6 = 6;
   short SHORT_VALUE_0_B = 0;
   short SHORT_VALUE_1_B = 1;
   short SHORT_VALUE_2_B = 2;
   short SHORT_VALUE_3_B = 3;
   short SHORT_VALUE_4_B = 4;
   short SHORT_VALUE_5 = 5;
   byte BYTE_FLAG_114 = -128;
   byte BYTE_FLAG_115 = 32;
   byte BYTE_FLAG_116 = 16;
   byte BYTE_FLAG_117 = 8;
   byte BYTE_FLAG_118 = 4;
   byte BYTE_FLAG_119 = 2;
   byte BYTE_FLAG_120 = 1;
   byte BYTE_FLAG_121 = -128;
   byte BYTE_FLAG_122 = 64;
   byte BYTE_FLAG_123 = 32;
   byte BYTE_FLAG_124 = -128;
   byte BYTE_FLAG_125 = 64;
   byte BYTE_FLAG_126 = 0;
   byte BYTE_FLAG_127 = 1;
   byte BYTE_FLAG_128 = 2;
   byte BYTE_FLAG_129 = -128;
   byte BYTE_FLAG_130 = 64;
   byte BYTE_FLAG_131 = 32;
   byte BYTE_FLAG_132 = 16;
   byte BYTE_FLAG_133 = 8;
   byte BYTE_FLAG_134 = 4;
   byte BYTE_FLAG_135 = 2;
   byte BYTE_FLAG_136 = 1;
   byte BYTE_FLAG_137 = -128;
   byte BYTE_FLAG_138 = 64;
   byte BYTE_FLAG_139 = 32;
   byte BYTE_FLAG_140 = 16;
   byte BYTE_FLAG_141 = 8;
   byte BYTE_FLAG_142 = 4;
   byte BYTE_FLAG_143 = 2;
   byte BYTE_FLAG_144 = 1;
   byte BYTE_FLAG_145 = 127;
   byte BYTE_FLAG_146 = 63;
   short SHORT_VALUE_12 = 12;
   /*
    * Boolean flags
    */
   boolean FLAG_FALSE_A = false;
   boolean FLAG_FALSE_B = false;
   boolean FLAG_TRUE = true;
   String CODE_M = "M";
   String CODE_Q = "Q";
   String CODE_S = "S";
   /**
    * Response codes are kept as digit strings, so leading zeros as in "0204" are preserved.
    * "91031" and "91032" have five digits, while the others have four.
    */
   String RESPONSE_CODE_0204 = "0204";
   String RESPONSE_CODE_0203 = "0203";
   String RESPONSE_CODE_0202 = "0202";
   String RESPONSE_CODE_9117 = "9117";
   String RESPONSE_CODE_8001 = "8001";
   String RESPONSE_CODE_8000 = "8000";
   String RESPONSE_CODE_3001 = "3001";
   String RESPONSE_CODE_0103 = "0103";
   String RESPONSE_CODE_9115 = "9115";
   String RESPONSE_CODE_0101 = "0101";
   String RESPONSE_CODE_9206 = "9206";
   String RESPONSE_CODE_91031 = "91031";
   String RESPONSE_CODE_91032 = "91032";
   String RESPONSE_CODE_9102 = "9102";
   /*
    * String Constants
    */
   String ZERO_STRING_8 = "00000000";
   /*
    * Status words under the names the card service answers with
    */
   byte[] successBytes = swSuccess;
   byte[] failureBytes = SW_CONDITIONS_NOT_SATISFIED;
   byte[] errorBytes = SW_COMMAND_NOT_ALLOWED;
   /**
    * statusErrorBytes and verifyFailedBytes both refer to SW_RECORD_NOT_FOUND (0x6A83), so callers
    * cannot tell them apart by value. notFoundBytes refers to SW_WRONG_DATA_A, 0x6A88.
    */
   byte[] statusErrorBytes = SW_RECORD_NOT_FOUND;
   byte[] verifyFailedBytes = SW_RECORD_NOT_FOUND;
   byte[] unknownErrorBytes = SW_NO_PRECISE_DIAGNOSIS;
   byte[] notFoundBytes = SW_WRONG_DATA_A;
   byte[] invalidCommandBytes = SW_INS_NOT_SUPPORTED;
}
