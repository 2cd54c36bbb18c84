/*
 * Answers card commands by walking a fixed sequence: an exact DDF select, a second select, 80 A8,
 * then 00 B2 reads, with 80 CA and 80 EF accepted only after the second select. Progress is kept
 * in the static cardState and commandId, so all instances share one sequence. A command that is
 * out of order or unknown gets an error status, and some of those branches also return cardState
 * to 0. Each step hands the raw command to the ByteTable processor, which fills a scratch buffer,
 * and the result is copied out or a negative code is mapped to a fixed status. The key methods
 * pass straight through to the same processor.
 */
package com.pelvinex.cbp.sdk.apdu;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.emv.ByteTable;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.Arrays;

public class CardServiceImpl implements CardService {
    private static final String TAG = CardServiceImpl.class.getSimpleName();
    /**
     * Every command and key call goes through this processor, which is set only in the
     * constructor.
     */
    private ByteTable processor;
    /**
     * Holds the key last given to resetKey; selectKey, by contrast, hands its key to the
     * processor.
     */
    private TokenKey currentKey;

    /**
     * Step reached in the sequence: 0 idle, 1 after the DDF select, 2 after the second select, 3
     * after 80 A8, 4 after a successful 00 B2. It is static, so every instance shares it.
     */
    public static byte cardState = 0;
    /**
     * Code of the command being handled: 1 select, 7 for 80 EF, 3 for 80 A8, 4 for 00 B2 (9 once a
     * read succeeds), 6 for 80 CA, 5 for 80 E2. Several failure branches and the default case set
     * it back to 0.
     */
    public static byte commandId = 0;
    /**
     * Set from isFinished at the start of each processCommand call, before dispatch. It is
     * volatile, so the write is visible to other threads.
     */
    public static volatile Boolean verifyFlag = false;

    /**
     * Difference table read by decode. Single entries also serve as arguments to the decode calls
     * in processCommand.
     */
    private static final byte[] ENCODED = {65, -12, 118, 82, -27, -6, -10, -12, -21, 9, -7, 60, -47, -17, -7, 13, 18, -27,
            -6, -10, -12, -21, 9, -7, 60, -47, -38, -23, 76, -76, -5, -27, 11, 31, 18, -27, -6, -10, -12, -21, 9, -7,
            60, -58, 5, -4, -11, 28, -58, 5, -6, -20, -11, 6, 28, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10,
            -12, -21, 9, -7, 60, -59, -26, -15, -1, -6, -25, 76, -56, 7, -32, -6, 14, -29, 9, 3, 18, -27, -6, -10, -12,
            -21, 9, -7, 60, -47, -17, -7, 39, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60,
            -61, -33, -2, -1, -21, 2, -16, -1, -7, 60, -41, -23, 4, -25, 19, 18, -27, -6, -10, -12, -21, 9, -7, 60, -59,
            -9, -3, -11, 5, 29, -44, -5, -27, 11, 25, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9,
            -7, 60, -58, -27, -4, -11, 60, -58, -27, -6, -20, -11, 6, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -59,
            -26, -15, -1, -6, -25, 76, -56, -8, -11, 6, 3, 18, -27, -6, -10, -12, -21, 9, -7, 60, -59, -26, -15, -1, -6,
            -25, 76, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -61, -35, 4, -5, -27, 7,
            61, -60, -25, -22, -9, 76, -56, -25, -25, 9, -20, -14, 75, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6,
            -10, -12, -21, 9, -7, 60, -47, -6, -23, 44, -44, -5, -27, 11, 25, -43, -52, -6, -8, 4, -21, 2, 34, 18};
    /**
     * Feeds two decode argument expressions, and nothing in this class assigns it.
     */
    private static int decodeSeed = 103;

    /**
     * The processor comes from ByteTable.getInstance with the given session, and all later command
     * handling uses it.
     */
    public CardServiceImpl(CardSession cardSession) {
        this.processor = ByteTable.getInstance(cardSession);
    }

    @Override
    public byte[] processCommand(byte[] commandBytes, Bundle extras, boolean isFinished) {
        byte[] responseBytes = null;
        // The processor fills this scratch space. A non-negative return is the count of bytes
        // written, and exactly that many are copied into a new array.
        byte[] buffer = new byte[256];
        int responseLength = 0;

        // The first two bytes, read as one short, pick the case. A class byte of 80 makes the
        // value negative, so 80 EF is -32529 and 00 A4 is 164.
        short instruction = ByteUtil.readShort(commandBytes, (short) 0);
        // Bytes 2 and 3 (P1 and P2) read as a short. Only the 80 CA branch uses it, as the tag to
        // look up.
        short parameter = ByteUtil.readShort(commandBytes, (short) 2);
        verifyFlag = isFinished;
        // The decoded tag strings below are not used further.
        switch (instruction) {
            // Two selects share this case. An exact selectDdfCommand match restarts the sequence
            // from any step, while any other select is accepted only right after it, at cardState
            // 1.
            case 164: // 00 A4
                commandId = 1;
                decode(ENCODED[32], ENCODED[11], ENCODED[75] + 1);
                // Arrays.equals needs the same length and bytes, so a DDF select that differs in
                // any byte, such as an added Le, takes the second-select path or is rejected.
                if (Arrays.equals(ApduConstants.selectDdfCommand, commandBytes)) {
                    cardState = 0;
                    decode(-ENCODED[58], ENCODED[3] - 1, ENCODED[75] + 1);
                    responseLength = this.processor.selectApplication(commandBytes, buffer);
                    if (responseLength < 0) {
                        responseBytes = new byte[2];
                        ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                        cardState = 0;
                        commandId = 0;
                    } else {
                        responseBytes = new byte[responseLength];
                        ByteUtil.copyBytes(buffer, (short) 0, responseBytes, (short) 0, (short) responseLength);
                        cardState = 1;
                    }
                } else if (cardState == 1) {
                    decode(ENCODED[32], 199, ENCODED[75] + 1);
                    // readRecord gets the whole second select command. A code of -3 maps to
                    // errorBytes, any other negative code to statusErrorBytes, and both end the
                    // sequence.
                    responseLength = this.processor.readRecord(commandBytes, buffer);
                    if (responseLength < 0) {
                        responseBytes = new byte[2];
                        cardState = 0;
                        commandId = 0;
                        if (responseLength == -3) {
                            ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                        } else {
                            ByteUtil.copyBytes(ApduConstants.statusErrorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.statusErrorBytes.length);
                        }
                    } else {
                        responseBytes = new byte[responseLength];
                        ByteUtil.copyBytes(buffer, (short) 0, responseBytes, (short) 0, (short) responseLength);
                        cardState = 2;
                    }
                } else {
                    // A select that is neither the DDF select nor follows it resets cardState,
                    // while commandId keeps the 1 set above.
                    responseBytes = new byte[2];
                    cardState = 0;
                    ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                }
                break;
            // 80 EF is served only at step 2 and does not advance cardState, so it can repeat
            // before 80 A8.
            case -32529: // 80 EF
                commandId = 7;
                decode(-ENCODED[27], decodeSeed & 0xbc, ENCODED[75] + 1);
                if (cardState == 2) {
                    // checkStatus gets the command itself with offset 0 and its full length, not
                    // the scratch buffer. A negative return maps to invalidCommandBytes and ends
                    // the sequence.
                    responseLength = this.processor.checkStatus(commandBytes, (short) 0, (short) commandBytes.length);
                    if (responseLength < 0) {
                        responseBytes = new byte[2];
                        cardState = 0;
                        commandId = 0;
                        ByteUtil.copyBytes(ApduConstants.invalidCommandBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.invalidCommandBytes.length);
                    } else {
                        responseBytes = new byte[2];
                        ByteUtil.copyBytes(ApduConstants.swSuccess, (short) 0, responseBytes, (short) responseLength, (short) ApduConstants.swSuccess.length);
                    }
                } else {
                    responseBytes = new byte[2];
                    cardState = 0;
                    commandId = 0;
                    ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                }
                break;
            // 80 A8 moves step 2 to step 3 when parseResponse succeeds. It is called with false
            // and null for its last two parameters.
            case -32600: // 80 A8
                commandId = 3;
                decode(-ENCODED[58], -ENCODED[58] | 0xa7, ENCODED[75] + 1);
                if (cardState == 2) {
                    decode(ENCODED[75] + 1, (ENCODED[75] + 1) | 0x103, ENCODED[75] + 1);
                    responseLength = this.processor.parseResponse(commandBytes, buffer, false, null);
                    // Negative codes map as follows: -3 gives errorBytes, -17 gives failureBytes,
                    // and any other gives unknownErrorBytes. All of them return to step 0.
                    if (responseLength < 0) {
                        responseBytes = new byte[2];
                        cardState = 0;
                        commandId = 0;
                        if (responseLength == -3) {
                            ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                        } else if (responseLength == -17) {
                            ByteUtil.copyBytes(ApduConstants.failureBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.successBytes.length);
                        } else {
                            ByteUtil.copyBytes(ApduConstants.unknownErrorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.unknownErrorBytes.length);
                        }
                    } else {
                        responseBytes = new byte[responseLength];
                        ByteUtil.copyBytes(buffer, (short) 0, responseBytes, (short) 0, (short) responseLength);
                        cardState = 3;
                    }
                } else {
                    // When out of order, this branch only answers errorBytes. cardState and
                    // commandId are not reset here, unlike the select and 80 EF branches.
                    responseBytes = new byte[2];
                    ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                }
                break;
            // 00 B2 is accepted after 80 A8 and may repeat, because step 4 admits further reads.
            case 178: // 00 B2
                commandId = 4;
                decode(-ENCODED[123], 228, ENCODED[75] + 1);
                if (cardState == 3 || cardState == 4) {
                    decode(-ENCODED[58], decodeSeed - 1, ENCODED[75] + 1);
                    responseLength = this.processor.processRecordCommand(commandBytes, buffer);
                    if (responseLength < 0) {
                        // A failed read answers verifyFailedBytes but keeps cardState, so a
                        // further 00 B2 is still accepted.
                        responseBytes = new byte[2];
                        ByteUtil.copyBytes(ApduConstants.verifyFailedBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.verifyFailedBytes.length);
                    } else {
                        responseBytes = new byte[responseLength];
                        ByteUtil.copyBytes(buffer, (short) 0, responseBytes, (short) 0, (short) responseLength);
                        cardState = 4;
                        // 9 marks that at least one record was returned.
                        commandId = 9;
                    }
                } else {
                    responseBytes = new byte[2];
                    ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                }
                break;
            // 80 CA looks up the tag given in P1 P2 and is served only at step 2, before 80 A8.
            case -32566: // 80 CA
                commandId = 6;
                decode(ENCODED[15], ENCODED[75] + 1, ENCODED[75] + 1);
                if (cardState == 2) {
                    decode(ENCODED[44], 246, ENCODED[75] + 1);
                    responseLength = this.processor.appendTagValue(parameter, buffer);
                    if (responseLength < 0) {
                        responseBytes = new byte[2];
                        // A missing tag answers notFoundBytes and leaves cardState at 2.
                        ByteUtil.copyBytes(ApduConstants.notFoundBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.notFoundBytes.length);
                    } else {
                        // The processor returns only the value bytes, and two extra bytes hold
                        // swSuccess after them. For example, a 5-byte value gives a 7-byte
                        // response with the status at offsets 5 and 6.
                        responseBytes = new byte[responseLength + 2];
                        ByteUtil.copyBytes(buffer, (short) 0, responseBytes, (short) 0, (short) responseLength);
                        ByteUtil.copyBytes(ApduConstants.swSuccess, (short) 0, responseBytes, (short) responseLength, (short) ApduConstants.swSuccess.length);
                    }
                } else {
                    responseBytes = new byte[2];
                    ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                }
                break;
            // 80 E2 is recognised but always answered with errorBytes, in any state, and cardState
            // stays as it was.
            case -32542: // 80 E2
                commandId = 5;
                decode(-ENCODED[74], 130, ENCODED[75] + 1);
                responseBytes = new byte[2];
                ByteUtil.copyBytes(ApduConstants.errorBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.errorBytes.length);
                break;
            default:
                // Any other class and instruction pair ends the sequence and answers
                // invalidCommandBytes.
                decode(ENCODED[32], 154, ENCODED[75] + 1);
                responseBytes = new byte[2];
                cardState = 0;
                commandId = 0;
                ByteUtil.copyBytes(ApduConstants.invalidCommandBytes, (short) 0, responseBytes, (short) 0, (short) ApduConstants.invalidCommandBytes.length);
                break;
        }

        // Every branch assigns responseBytes, so the result is never null.
        return responseBytes;
    }

    @Override
    public void selectKey(TokenKey key) {
        // Hands the key to processor.setTokenKey; compare resetKey, which only keeps it in
        // currentKey.
        this.processor.setTokenKey(key);
    }

    @Override
    public void resetKey(TokenKey key) {
        this.currentKey = key;
    }

    @Override
    public boolean isKeyValid(TokenKey key) {
        return processor.hasValidKey(key);
    }

    @Override
    public boolean validateTransaction(TokenKey key, PaywaveData paywaveData, int readMode) {
        // Delegates to processor.personalize. The interface names the third argument
        // transactionType, and it arrives here unchanged as readMode.
        return processor.personalize(key, paywaveData, readMode);
    }

    @Override
    public boolean isKeyActive(TokenKey key) {
        // The answer is whatever processor.sendTrackData returns for the key.
        return processor.sendTrackData(key);
    }

    @Override
    public void setKeyState(boolean isActive, TokenKey key) {
        // Passes the flag first and the key second to processor.beginSession.
        processor.beginSession(isActive, key);
    }

    // Builds a string from the encoded table by running differences.
    private static String decode(int length, int indexOffset, int start) {
        // The output is length + 14 bytes, so the smallest working argument is -13, giving one
        // byte. An argument of -14 fails on the first write, and anything lower fails when the
        // array is created.
        length += 14;
        // index is incremented before each write, so table reads start at 263 - indexOffset, and n
        // output bytes read n - 1 entries. For example, indexOffset 199 with length argument 2
        // gives 16 bytes from entries 64 through 78.
        int index = 262 - indexOffset;
        int value = 82 - 3 * start;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            index++;
            // The cast keeps the low 8 bits. new String(out, 0) turns each byte into the char with
            // that value, from 0 to 255, with no charset applied.
            out[pos] = (byte) value;
            if (pos++ == last) {
                // intern returns the pooled instance, so equal results share one object.
                return new String(out, 0).intern();
            }
            // Each later byte is the previous value minus the next table entry minus 8.
            value = value - ENCODED[index] - 8;
        }
    }
}
