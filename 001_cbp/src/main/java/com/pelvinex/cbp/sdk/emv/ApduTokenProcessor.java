/*
 * Answers contactless card commands one APDU at a time. processApdu reads the first two command
 * bytes as a short and dispatches on that value. The handler asks the ByteTable from the
 * CardSession to fill a 256-byte scratch buffer, then copies either the filled prefix or a
 * two-byte status from ApduResponses into a new reply. The static sessionState and commandStep
 * fields carry progress between calls, so commands must come in order: a matching select (state
 * 1), another 164 command handled by readRecord (2), -32600 (3), then one or more 178 (4). Unknown
 * commands and most failures reset both fields to 0. The other methods pass key, personalization
 * and counter calls straight to the same ByteTable.
 */
package com.pelvinex.cbp.sdk.emv;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.Arrays;

public class ApduTokenProcessor implements TokenOperations {

    private static final String TAG = ApduTokenProcessor.class.getSimpleName();
    /**
     * Static, so every instance shares it. It is 0 after a reset, 1 after a matching select, 2
     * after readRecord succeeds, 3 after -32600 succeeds and 4 after 178 succeeds. -32600 and
     * -32529 require 2, and 178 requires 3 or 4.
     */
    public static byte sessionState = 0;
    /**
     * Set on entry to each branch (1, 3, 4, 5, 6 or 7) and to 9 after a successful 178. It is
     * cleared together with sessionState on every reset.
     */
    public static byte commandStep = 0;

    // Encoded constant strings
    private static final byte[] ENCODED_DATA = {
            (byte) 33, (byte) -97, (byte) 61, (byte) -100, (byte) -34,
            (byte) -13, (byte) -17, (byte) -19, (byte) -28, (byte) 2,
            (byte) -14, (byte) 53, (byte) -65, (byte) -2, (byte) -11,
            (byte) -18, (byte) 21, (byte) -65, (byte) -2, (byte) -13,
            (byte) -27, (byte) -18, (byte) -1, (byte) 21, (byte) -50,
            (byte) -59, (byte) -13, (byte) -15, (byte) -3, (byte) -28,
            (byte) -5, (byte) 27, (byte) 11, (byte) -34, (byte) -13,
            (byte) -17, (byte) -19, (byte) -28, (byte) 2, (byte) -14,
            (byte) 53, (byte) -66, (byte) -33, (byte) -22, (byte) -8,
            (byte) -13, (byte) -32, (byte) 69, (byte) -50, (byte) -59,
            (byte) -13, (byte) -15, (byte) -3, (byte) -28, (byte) -5,
            (byte) 27, (byte) 11, (byte) -34, (byte) -13, (byte) -17,
            (byte) -19, (byte) -28, (byte) 2, (byte) -14, (byte) 53,
            (byte) -54, (byte) -24, (byte) -14, (byte) 32, (byte) -50,
            (byte) -59, (byte) -13, (byte) -15, (byte) -3, (byte) -28,
            (byte) -5, (byte) 27, (byte) 11, (byte) -34, (byte) -13,
            (byte) -17, (byte) -19, (byte) -28, (byte) 2, (byte) -14,
            (byte) 53, (byte) -66, (byte) -16, (byte) -10, (byte) -18,
            (byte) -2, (byte) 22, (byte) -51, (byte) -12, (byte) -34,
            (byte) 4, (byte) 18, (byte) -50, (byte) -59, (byte) -13,
            (byte) -15, (byte) -3, (byte) -28, (byte) -5, (byte) 27,
            (byte) 11, (byte) -34, (byte) -13, (byte) -17, (byte) -19,
            (byte) -28, (byte) 2, (byte) -14, (byte) 53, (byte) -54,
            (byte) -13, (byte) -30, (byte) 37, (byte) -51, (byte) -12,
            (byte) -34, (byte) 4, (byte) 18, (byte) -50, (byte) -59,
            (byte) -13, (byte) -15, (byte) -3, (byte) -28, (byte) -5,
            (byte) 27, (byte) 11, (byte) -34, (byte) -13, (byte) -17,
            (byte) -19, (byte) -28, (byte) 2, (byte) -14, (byte) 53,
            (byte) -54, (byte) -24, (byte) -14, (byte) 6, (byte) 11,
            (byte) -34, (byte) -13, (byte) -17, (byte) -19, (byte) -28,
            (byte) 2, (byte) -14, (byte) 53, (byte) -66, (byte) -33,
            (byte) -22, (byte) -8, (byte) -13, (byte) -32, (byte) 69,
            (byte) -63, (byte) 0, (byte) -39, (byte) -13, (byte) 7,
            (byte) -36, (byte) 2, (byte) -4, (byte) 11, (byte) -34,
            (byte) -13, (byte) -17, (byte) -19, (byte) -28, (byte) 2,
            (byte) -14, (byte) 53, (byte) -68, (byte) -40, (byte) -9,
            (byte) -8, (byte) -28, (byte) -5, (byte) -23, (byte) -8,
            (byte) -14, (byte) 53, (byte) -48, (byte) -30, (byte) -3,
            (byte) -32, (byte) 12, (byte) 11, (byte) -34, (byte) -13,
            (byte) -17, (byte) -19, (byte) -28, (byte) 2, (byte) -14,
            (byte) 53, (byte) -68, (byte) -42, (byte) -3, (byte) -12,
            (byte) -34, (byte) 0, (byte) 54, (byte) -67, (byte) -32,
            (byte) -29, (byte) -16, (byte) 69, (byte) -63, (byte) -32,
            (byte) -32, (byte) 2, (byte) -27, (byte) -21, (byte) 68,
            (byte) -50, (byte) -59, (byte) -13, (byte) -15, (byte) -3,
            (byte) -28, (byte) -5, (byte) 27, (byte) 11, (byte) -34,
            (byte) -13, (byte) -17, (byte) -19, (byte) -28, (byte) 2,
            (byte) -14, (byte) 53, (byte) -66, (byte) -33, (byte) -22,
            (byte) -8, (byte) -13, (byte) -32, (byte) 69, (byte) -63,
            (byte) -15, (byte) -18, (byte) -1, (byte) -4, (byte) 11,
            (byte) -34, (byte) -13, (byte) -17, (byte) -19, (byte) -28,
            (byte) 2, (byte) -14, (byte) 53, (byte) -65, (byte) -34,
            (byte) -11, (byte) -18, (byte) 53, (byte) -65, (byte) -34,
            (byte) -13, (byte) -27, (byte) -18, (byte) -1, (byte) 27,
            (byte) 11
    };

    private static int decodeSeed = 75;

    /**
     * Obtained once per instance from ByteTable.getInstance. Every command handler and every
     * TokenOperations method below delegates to it.
     */
    private ByteTable tokenStore;
    private TokenKey currentKey;

    /**
     * Only the CardSession is used, to look up the ByteTable. Nothing is reset here, so a new
     * instance starts with whatever sessionState and commandStep earlier instances left behind.
     */
    public ApduTokenProcessor(CardSession session) {
        tokenStore = ByteTable.getInstance(session);
    }

    /**
     * Returns either the bytes the ByteTable wrote or a two-byte status word; bundle is never
     * read. Each ByteTable handler returns a negative int on failure, or on success the number of
     * bytes it wrote into internalResponse, and the reply is sized from that number.
     */
    @Override
    public byte[] processApdu(byte[] apdu, Bundle bundle, boolean cvmRequired, CvmMode cvmMode) {
        // The count a handler returns is used as the copy length, so it must not exceed 256.
        byte[] internalResponse = new byte[256];
        // Zero, reused as both the source and the destination offset for every copy.
        short insOffset = 0;
        short p2 = 2;
        short ins = ByteUtils.readShort(apdu, insOffset);
        short p2Value = ByteUtils.readShort(apdu, p2);
        byte[] response;

        // Case labels are the two header bytes as a signed 16-bit value: -32600 is 0x80A8, -32566
        // is 0x80CA, -32542 is 0x80E2, -32529 is 0x80EF, 164 is 0x00A4 and 178 is 0x00B2.
        switch (ins) {
            case -32600:
                commandStep = 3;
                byte padding = ENCODED_DATA[161];
                decodeString(padding, padding | 193, -ENCODED_DATA[44]);

                // Accepted only after readRecord has succeeded (state 2). parseResponse receives
                // the whole APDU plus both cvm arguments.
                if (sessionState == 2) {
                    byte offset = ENCODED_DATA[161];
                    decodeString(offset, offset | 118, ENCODED_DATA[161]);

                    int result = tokenStore.parseResponse(apdu, internalResponse, cvmRequired, cvmMode);
                    // -3 and -17 each get their own status word. Any other negative value gets
                    // ERROR_UNKNOWN.
                    if (result < 0) {
                        int errorCode = result;
                        response = new byte[2];
                        // A failure here drops the session back to 0, so the next command must
                        // start again with a select.
                        sessionState = 0;
                        commandStep = 0;

                        switch (errorCode) {
                            case -3:
                                ByteUtils.copyRange(ApduResponses.ERROR_INVALID_STATE, insOffset, response, insOffset, (short) ApduResponses.ERROR_INVALID_STATE.length);
                                break;
                            case -17:
                                ByteUtils.copyRange(ApduResponses.FALLBACK_RESPONSE, insOffset, response, insOffset, (short) ApduResponses.DEFAULT_RESPONSE.length);
                                break;
                            default:
                                ByteUtils.copyRange(ApduResponses.ERROR_UNKNOWN, insOffset, response, insOffset, (short) ApduResponses.ERROR_UNKNOWN.length);
                                break;
                        }
                        return response;
                    } else {
                        // On success the reply is exactly result bytes long; for example, a result
                        // of 40 copies internalResponse[0..39]. State 3 then allows 178.
                        response = new byte[result];
                        ByteUtils.copyRange(internalResponse, insOffset, response, insOffset, (short) result);
                        sessionState = 3;
                        return response;
                    }
                } else {
                    // Out of order: the reply is ERROR_INVALID_STATE, but sessionState and
                    // commandStep are left as they are, unlike the failure path above.
                    response = new byte[2];
                    ByteUtils.copyRange(ApduResponses.ERROR_INVALID_STATE, insOffset, response, insOffset, (short) ApduResponses.ERROR_INVALID_STATE.length);
                    return response;
                }

            case -32566:
                commandStep = 6;
                byte pad1 = ENCODED_DATA[161];
                decodeString(pad1, pad1 | 144, -ENCODED_DATA[5]);

                // The short read at offset 2 selects what appendTagValue writes. This branch
                // neither checks nor changes sessionState.
                int result = tokenStore.appendTagValue(p2Value, internalResponse);
                if (result < 0) {
                    response = new byte[2];
                    ByteUtils.copyRange(ApduResponses.ERROR_LOOKUP_FAILED, insOffset, response, insOffset, (short) ApduResponses.ERROR_LOOKUP_FAILED.length);
                    return response;
                } else {
                    // The reply is the data with SUCCESS_SUFFIX appended at offset result, and the
                    // extra 2 bytes of sizing fit a two-byte suffix. For example, 10 data bytes
                    // give a 12-byte reply.
                    response = new byte[result + 2];
                    ByteUtils.copyRange(internalResponse, insOffset, response, insOffset, (short) result);
                    ByteUtils.copyRange(ApduResponses.SUCCESS_SUFFIX, (short) 0, response, (short) result, (short) ApduResponses.SUCCESS_SUFFIX.length);
                    return response;
                }

            // This command is always refused with ERROR_INVALID_STATE and changes only
            // commandStep.
            case -32542:
                commandStep = 5;
                byte pad2 = ENCODED_DATA[161];
                decodeString(pad2, pad2 | 172, -ENCODED_DATA[27]);
                response = new byte[2];
                ByteUtils.copyRange(ApduResponses.ERROR_INVALID_STATE, insOffset, response, insOffset, (short) ApduResponses.ERROR_INVALID_STATE.length);
                return response;

            case -32529:
                commandStep = 7;
                byte pad3 = ENCODED_DATA[161];
                decodeString(pad3, pad3 | 57, -ENCODED_DATA[183]);

                // Requires state 2. checkStatus receives the whole APDU, from offset 0 to its
                // length.
                if (sessionState == 2) {
                    int status = tokenStore.checkStatus(apdu, insOffset, (short) apdu.length);
                    if (status < 0) {
                        response = new byte[2];
                        sessionState = 0;
                        commandStep = 0;
                        ByteUtils.copyRange(ApduResponses.ERROR_COMMAND, insOffset, response, insOffset, (short) ApduResponses.ERROR_COMMAND.length);
                        return response;
                    } else {
                        response = new byte[2];
                        ByteUtils.copyRange(ApduResponses.SUCCESS_SUFFIX, (short) 0, response, (short) status, (short) ApduResponses.SUCCESS_SUFFIX.length);
                        return response;
                    }
                } else {
                    // Unlike -32600 and 178, a wrong state here also resets the session.
                    response = new byte[2];
                    sessionState = 0;
                    commandStep = 0;
                    ByteUtils.copyRange(ApduResponses.ERROR_INVALID_STATE, insOffset, response, insOffset, (short) ApduResponses.ERROR_INVALID_STATE.length);
                    return response;
                }

            case 164:
                commandStep = 1;
                byte pad4 = ENCODED_DATA[161];
                decodeString(pad4, pad4 | 217, ENCODED_DATA[32]);

                // An APDU exactly equal to SELECT_COMMAND or SELECT_COMMAND_ALT restarts the
                // session. Any other 164 command goes to readRecord.
                if (!Arrays.equals(ApduResponses.SELECT_COMMAND, apdu) && !Arrays.equals(ApduResponses.SELECT_COMMAND_ALT, apdu)) {
                    byte pad5 = ENCODED_DATA[161];
                    decodeString(pad5, pad5 | 105, ENCODED_DATA[32]);

                    // readRecord runs whatever sessionState is, and success moves the session to
                    // 2.
                    int result2 = tokenStore.readRecord(apdu, internalResponse);
                    if (result2 < 0) {
                        response = new byte[2];
                        sessionState = 0;
                        commandStep = 0;

                        // -16 maps to ERROR_BUFFER_FULL, -3 to ERROR_INVALID_STATE and every other
                        // negative code to ERROR_UNKNOWN.
                        switch (result2) {
                            case -16:
                                ByteUtils.copyRange(ApduResponses.ERROR_BUFFER_FULL, insOffset, response, insOffset, (short) ApduResponses.ERROR_BUFFER_FULL.length);
                                break;
                            case -3:
                                ByteUtils.copyRange(ApduResponses.ERROR_INVALID_STATE, insOffset, response, insOffset, (short) ApduResponses.ERROR_INVALID_STATE.length);
                                break;
                            default:
                                ByteUtils.copyRange(ApduResponses.ERROR_UNKNOWN, insOffset, response, insOffset, (short) ApduResponses.ERROR_UNKNOWN.length);
                                break;
                        }
                        return response;
                    } else {
                        response = new byte[result2];
                        ByteUtils.copyRange(internalResponse, insOffset, response, insOffset, (short) result2);
                        sessionState = 2;
                        return response;
                    }
                } else {
                    // State is cleared before selectApplication runs, so even a failed select
                    // leaves the session reset.
                    sessionState = 0;
                    decodeString(ENCODED_DATA[161], ENCODED_DATA[16], -ENCODED_DATA[44]);

                    int result3 = tokenStore.selectApplication(apdu, internalResponse);
                    if (result3 < 0) {
                        response = new byte[2];
                        ByteUtils.copyRange(ApduResponses.ERROR_INVALID_STATE, insOffset, response, insOffset, (short) ApduResponses.ERROR_INVALID_STATE.length);
                        sessionState = 0;
                        commandStep = 0;
                        return response;
                    } else {
                        response = new byte[result3];
                        ByteUtils.copyRange(internalResponse, insOffset, response, insOffset, (short) result3);
                        sessionState = 1;
                        return response;
                    }
                }

            case 178:
                commandStep = 4;
                byte pad7 = ENCODED_DATA[161];
                decodeString(pad7, pad7 | 246, -ENCODED_DATA[87]);

                // Accepted after -32600 (state 3) or after an earlier successful 178 (state 4), so
                // several 178 commands can follow one another.
                if (sessionState == 3 || sessionState == 4) {
                    byte pad8 = ENCODED_DATA[161];
                    decodeString(pad8, pad8, -ENCODED_DATA[44]);

                    int result4 = tokenStore.processRecordCommand(apdu, internalResponse);
                    // Any negative code gets ERROR_BUFFER_FULL. The current state is kept, so
                    // another 178 can still be tried.
                    if (result4 < 0) {
                        response = new byte[2];
                        ByteUtils.copyRange(ApduResponses.ERROR_BUFFER_FULL, insOffset, response, insOffset, (short) ApduResponses.ERROR_BUFFER_FULL.length);
                        return response;
                    } else {
                        response = new byte[result4];
                        ByteUtils.copyRange(internalResponse, insOffset, response, insOffset, (short) result4);
                        sessionState = 4;
                        commandStep = 9;
                        return response;
                    }
                } else {
                    response = new byte[2];
                    ByteUtils.copyRange(ApduResponses.ERROR_INVALID_STATE, insOffset, response, insOffset, (short) ApduResponses.ERROR_INVALID_STATE.length);
                    return response;
                }

            // Any other header resets both fields and gets ERROR_COMMAND.
            default:
                byte pad9 = ENCODED_DATA[161];
                decodeString(pad9, pad9 | 81, ENCODED_DATA[32]);
                response = new byte[2];
                sessionState = 0;
                commandStep = 0;
                ByteUtils.copyRange(ApduResponses.ERROR_COMMAND, insOffset, response, insOffset, (short) ApduResponses.ERROR_COMMAND.length);
                return response;
        }
    }

    /**
     * Builds a string from ENCODED_DATA. Its length is variant + 14 and its first byte is 2 *
     * start + 82, so start 0 gives 82. Each later byte is the previous one minus the next table
     * byte minus 15, reading the table from index 250 - padding onward. Callers must keep those
     * indices inside the table and keep variant above -14. At -14 the buffer is empty and the
     * first write throws ArrayIndexOutOfBoundsException; below -14 the allocation throws
     * NegativeArraySizeException.
     */
    private static String decodeString(int start, int padding, int variant) {
        int index = 0;
        byte[] encoded = ENCODED_DATA;
        int offset = 250 - padding;
        int key = 2 * start + 82;
        int length = variant + 14;
        byte[] decodedBytes = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;

        if (encoded == null) {
            previous = key;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                decodedBytes[index++] = (byte) key;
                if (index == length) {
                    // String(byte[], int) gives each char a high byte of 0 and the stored byte as
                    // its low byte, so values read as 0 to 255. intern() returns the pooled
                    // instance.
                    return new String(decodedBytes, 0).intern();
                }
                previous = key;
                // The table byte is read before offset advances, so the first difference comes
                // from index 250 - padding itself.
                delta = encoded[offset];
                emit = false;
                continue;
            }
            offset++;
            // For example, a previous byte of 82 and a table byte of 3 give 82 - 3 - 15 = 64 as
            // the next byte.
            key = previous - delta - 15;
            emit = true;
        }
    }

    /**
     * Passes the key to setTokenKey on the ByteTable. Neither sessionState nor commandStep is
     * touched.
     */
    @Override
    public void removeToken(TokenKey key) {
        tokenStore.setTokenKey(key);
    }

    /**
     * Changes only this instance's field; the ByteTable is not told about the key.
     */
    @Override
    public void setCurrentKey(TokenKey key) {
        currentKey = key;
    }

    /**
     * The result comes entirely from the ByteTable's hasValidKey.
     */
    @Override
    public boolean isKeyValid(TokenKey key) {
        return tokenStore.hasValidKey(key);
    }

    /**
     * Passes the key, data and int to personalize and returns its boolean unchanged.
     */
    @Override
    public boolean checkPaywaveData(TokenKey key, PaywaveData data, int param) {
        return tokenStore.personalize(key, data, param);
    }

    /**
     * Returns sendTrackData's boolean as it is.
     */
    @Override
    public boolean isTokenBlocked(TokenKey key) {
        return tokenStore.sendTrackData(key);
    }

    /**
     * Passes enabled and key to beginSession in that order.
     */
    @Override
    public void setTokenEnabled(boolean enabled, TokenKey key) {
        tokenStore.beginSession(enabled, key);
    }

    /**
     * Returns validateCounter's value unchanged.
     */
    @Override
    public int getTransactionCounter() {
        return tokenStore.validateCounter();
    }

    /**
     * Passes key, status and active to beginSessionForService.
     */
    @Override
    public void updateTokenStatus(TokenKey key, String status, boolean active) {
        tokenStore.beginSessionForService(key, status, active);
    }
}
