/*
 * Routes each command APDU by its first two bytes to the matching ByteTable call and copies the
 * result out of a 256-byte scratch buffer into an exact-length reply, or into a 2-byte status word
 * on error. The static sessionState enforces command order: 0 idle, 1 after the PPSE select, 2
 * after an application select, 3 after parseResponse, 4 after record reads. Out-of-order commands
 * get NOT_ALLOWED, and most failures reset the state to 0. The remaining methods pass token and
 * configuration calls straight to sessionManager. Because the state fields are static, every
 * instance shares one session.
 */
package com.pelvinex.cbp.sdk.paywave;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.emv.ByteTable;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.Arrays;

public class PaywaveHandlerImpl implements PaywaveHandler {
    private static final String TAG = PaywaveHandlerImpl.class.getSimpleName();
    /**
     * Table read only by decode, where each entry adjusts the running byte value.
     */
    private static final byte[] apduTable = {65, 21, 122, 68, -34, -13, -17, -19, -28, 2, -14, 53, -65, -2, -11, -18, 21, -65, -2, -13, -27, -18, -1, 21, -50, -59, -13, -15, -3, -28, -5, 27, 11, -34, -13, -17, -19, -28, 2, -14, 53, -66, -33, -22, -8, -13, -32, 69, -50, -59, -13, -15, -3, -28, -5, 27, 11, -34, -13, -17, -19, -28, 2, -14, 53, -54, -24, -14, 32, -50, -59, -13, -15, -3, -28, -5, 27, 11, -34, -13, -17, -19, -28, 2, -14, 53, -66, -16, -10, -18, -2, 22, -51, -12, -34, 4, 18, -50, -59, -13, -15, -3, -28, -5, 27, 11, -34, -13, -17, -19, -28, 2, -14, 53, -54, -13, -30, 37, -51, -12, -34, 4, 18, -50, -59, -13, -15, -3, -28, -5, 27, 11, -34, -13, -17, -19, -28, 2, -14, 53, -54, -24, -14, 6, 11, -34, -13, -17, -19, -28, 2, -14, 53, -66, -33, -22, -8, -13, -32, 69, -63, 0, -39, -13, 7, -36, 2, -4, 11, -34, -13, -17, -19, -28, 2, -14, 53, -68, -40, -9, -8, -28, -5, -23, -8, -14, 53, -48, -30, -3, -32, 12, 11, -34, -13, -17, -19, -28, 2, -14, 53, -68, -42, -3, -12, -34, 0, 54, -67, -32, -29, -16, 69, -63, -32, -32, 2, -27, -21, 68, -50, -59, -13, -15, -3, -28, -5, 27, 11, -34, -13, -17, -19, -28, 2, -14, 53, -66, -33, -22, -8, -13, -32, 69, -63, -15, -18, -1, -4, 11, -34, -13, -17, -19, -28, 2, -14, 53, -65, -34, -11, -18, 53, -65, -34, -13, -27, -18, -1, 27, 11};
    private static int tableSeed = 159;

    /**
     * Static and public, so every handler instance and any outside reader sees and changes the
     * same progress value (0 to 4).
     */
    public static byte sessionState = 0;
    /**
     * Records the kind of the last command handled: 1, 6, 3, 5, 4 or 7 on entry, 9 after a
     * successful record command, and 0 when a failure resets the session.
     */
    public static byte commandCode = 0;

    /**
     * Obtained from ByteTable.getInstance with the constructor's channel; every command and token
     * call below is delegated to it.
     */
    private ByteTable sessionManager;
    private TokenKey tokenKey;

    public PaywaveHandlerImpl(ApduChannel apduChannel) {
        sessionManager = ByteTable.getInstance(apduChannel);
    }

    @Override
    public byte[] processApdu(byte[] apdu, Bundle bundle, boolean isQvsdcSupported, CvmMode cvmMode) {
        // ByteTable methods write into this buffer and return either the byte count or a negative
        // error code, and the reply is then copied out at exactly that length.
        byte[] response = new byte[256];

        // The header in bytes 0 to 1 selects the case below, and the tag in bytes 2 to 3 is used
        // only by the -32566 case.
        short commandHeader = ByteArrayUtil.readShort(apdu, (short) 0);
        short objectTag = ByteArrayUtil.readShort(apdu, (short) 2);
        byte[] responseData;
        // As unsigned 16-bit values the labels are 0x00A4 (164), 0x80CA (-32566), 0x80A8 (-32600),
        // 0x80E2 (-32542), 0x00B2 (178) and 0x80EF (-32529).
        switch (commandHeader) {
            case 164:
                commandCode = 1;
                decode(apduTable[191], apduTable[161], apduTable[161] | 0xd9);
                // Only an APDU equal byte for byte to one of the two PPSE constants takes this
                // branch, and any other select of this header goes through readRecord below.
                if (Arrays.equals(EmvConstants.PPSE_SELECT_APDU, apdu)
                        || Arrays.equals(EmvConstants.PPSE_SELECT_DATA, apdu)) {
                    sessionState = 0;
                    decode(-apduTable[27], apduTable[161], apduTable[1]);
                    int responseLengthSelect = sessionManager.selectApplication(apdu, response);
                    // A failed PPSE select returns NOT_ALLOWED and clears both state fields.
                    if (responseLengthSelect < 0) {
                        responseData = new byte[2];
                        ByteArrayUtil.copyBytes(EmvConstants.NOT_ALLOWED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_ALLOWED_RESPONSE.length);
                        sessionState = 0;
                        commandCode = 0;
                        return responseData;
                    }
                    responseData = new byte[responseLengthSelect];
                    ByteArrayUtil.copyBytes(response, (short) 0, responseData, (short) 0, (short) responseLengthSelect);
                    sessionState = 1;
                    return responseData;
                }
                decode(apduTable[191], apduTable[161], apduTable[161] | 0x69);
                // readRecord error codes map to replies: -16 gives INVALID_DATA, -3 gives
                // NOT_ALLOWED, and any other negative gives UNKNOWN_ERROR, each with a full state
                // reset.
                int responseLengthSelect = sessionManager.readRecord(apdu, response);
                if (responseLengthSelect < 0) {
                    responseData = new byte[2];
                    sessionState = 0;
                    commandCode = 0;
                    if (responseLengthSelect == -16) {
                        ByteArrayUtil.copyBytes(EmvConstants.INVALID_DATA_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.INVALID_DATA_RESPONSE.length);
                    } else if (responseLengthSelect == -3) {
                        ByteArrayUtil.copyBytes(EmvConstants.NOT_ALLOWED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_ALLOWED_RESPONSE.length);
                    } else {
                        ByteArrayUtil.copyBytes(EmvConstants.UNKNOWN_ERROR_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.UNKNOWN_ERROR_RESPONSE.length);
                    }
                    return responseData;
                }
                responseData = new byte[responseLengthSelect];
                ByteArrayUtil.copyBytes(response, (short) 0, responseData, (short) 0, (short) responseLengthSelect);
                // State 2 is the only state that admits the -32600 and -32529 commands.
                sessionState = 2;
                return responseData;
            case -32566:
                commandCode = 6;
                decode(-apduTable[88], apduTable[161], apduTable[161] | 0x90);
                // Accepted in any state and never changes sessionState, and a missing tag returns
                // NOT_FOUND without a reset.
                int responseLengthGet = sessionManager.appendTagValue(objectTag, response);
                if (responseLengthGet < 0) {
                    responseData = new byte[2];
                    ByteArrayUtil.copyBytes(EmvConstants.NOT_FOUND_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_FOUND_RESPONSE.length);
                    return responseData;
                }
                // appendTagValue returns only data, so the OK trailer is appended; for example, 5
                // data bytes give a 7-byte reply.
                responseData = new byte[responseLengthGet + 2];
                ByteArrayUtil.copyBytes(response, (short) 0, responseData, (short) 0, (short) responseLengthGet);
                ByteArrayUtil.copyBytes(EmvConstants.STATUS_OK_TRAILER, (short) 0, responseData, (short) responseLengthGet, (short) EmvConstants.STATUS_OK_TRAILER.length);
                return responseData;
            case -32600:
                commandCode = 3;
                decode(-apduTable[27], apduTable[161], apduTable[161] | 0xc1);
                // Outside state 2 the reply is NOT_ALLOWED, but unlike most errors the session
                // state is left as it was.
                if (sessionState == 2) {
                    decode(-apduTable[183], apduTable[161], apduTable[161] | 0x76);
                    int responseLengthRead = sessionManager.parseResponse(apdu, response, isQvsdcSupported, cvmMode);
                    if (responseLengthRead < 0) {
                        responseData = new byte[2];
                        sessionState = 0;
                        commandCode = 0;
                        // parseResponse codes map to replies: -3 gives NOT_ALLOWED, -17 gives
                        // ERROR_RESPONSE, and any other negative gives UNKNOWN_ERROR.
                        if (responseLengthRead == -3) {
                            ByteArrayUtil.copyBytes(EmvConstants.NOT_ALLOWED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_ALLOWED_RESPONSE.length);
                        } else if (responseLengthRead == -17) {
                            ByteArrayUtil.copyBytes(EmvConstants.ERROR_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.SUCCESS_RESPONSE.length);
                        } else {
                            ByteArrayUtil.copyBytes(EmvConstants.UNKNOWN_ERROR_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.UNKNOWN_ERROR_RESPONSE.length);
                        }
                        return responseData;
                    }
                    responseData = new byte[responseLengthRead];
                    ByteArrayUtil.copyBytes(response, (short) 0, responseData, (short) 0, (short) responseLengthRead);
                    // State 3 opens the way for record commands.
                    sessionState = 3;
                    return responseData;
                }
                responseData = new byte[2];
                ByteArrayUtil.copyBytes(EmvConstants.NOT_ALLOWED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_ALLOWED_RESPONSE.length);
                return responseData;
            case -32542:
                commandCode = 5;
                decode(-apduTable[44], apduTable[161], apduTable[161] | 0xac);
                // This command is refused in every state and leaves sessionState unchanged.
                responseData = new byte[2];
                ByteArrayUtil.copyBytes(EmvConstants.NOT_ALLOWED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_ALLOWED_RESPONSE.length);
                return responseData;
            case 178:
                commandCode = 4;
                decode(apduTable[164], apduTable[161], apduTable[161] | 0xf6);
                // Both states 3 and 4 are accepted, so records can be read repeatedly, and the
                // first success moves the state to 4.
                if ((sessionState == 3) || sessionState == 4) {
                    decode(-apduTable[27], apduTable[161], apduTable[161]);
                    int responseLengthCompute = sessionManager.processRecordCommand(apdu, response);
                    if (responseLengthCompute < 0) {
                        responseData = new byte[2];
                        // A failed record command returns INVALID_DATA and keeps the current
                        // session state.
                        ByteArrayUtil.copyBytes(EmvConstants.INVALID_DATA_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.INVALID_DATA_RESPONSE.length);
                        return responseData;
                    }
                    responseData = new byte[responseLengthCompute];
                    ByteArrayUtil.copyBytes(response, (short) 0, responseData, (short) 0, (short) responseLengthCompute);
                    sessionState = 4;
                    // A successful record command replaces commandCode 4 with 9.
                    commandCode = 9;
                    return responseData;
                }
                responseData = new byte[2];
                ByteArrayUtil.copyBytes(EmvConstants.NOT_ALLOWED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_ALLOWED_RESPONSE.length);
                return responseData;
            case -32529:
                commandCode = 7;
                decode(apduTable[161], apduTable[161], apduTable[161] | 0x39);
                // Allowed only right after an application select; in any other state the session
                // resets.
                if (sessionState != 2) {
                    responseData = new byte[2];
                    sessionState = 0;
                    commandCode = 0;
                    ByteArrayUtil.copyBytes(EmvConstants.NOT_ALLOWED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.NOT_ALLOWED_RESPONSE.length);
                    return responseData;
                }
                // checkStatus gets the whole APDU, and a negative result returns UNSUPPORTED with
                // a reset.
                int fallbackStatus = sessionManager.checkStatus(apdu, (short) 0, (short) apdu.length);
                if (fallbackStatus < 0) {
                    responseData = new byte[2];
                    sessionState = 0;
                    commandCode = 0;
                    ByteArrayUtil.copyBytes(EmvConstants.UNSUPPORTED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.UNSUPPORTED_RESPONSE.length);
                    return responseData;
                }
                responseData = new byte[2];
                // On success the reply is STATUS_OK_TRAILER, written at the offset checkStatus
                // returned, and the state stays 2.
                ByteArrayUtil.copyBytes(EmvConstants.STATUS_OK_TRAILER, (short) 0, responseData, (short) fallbackStatus, (short) EmvConstants.STATUS_OK_TRAILER.length);
                return responseData;
            default:
                // Any unrecognised header gets UNSUPPORTED and resets the session.
                decode(apduTable[191], apduTable[161], apduTable[161] | 0x51);
                responseData = new byte[2];
                sessionState = 0;
                commandCode = 0;
                ByteArrayUtil.copyBytes(EmvConstants.UNSUPPORTED_RESPONSE, (short) 0, responseData, (short) 0, (short) EmvConstants.UNSUPPORTED_RESPONSE.length);
                return responseData;
        }
    }

    @Override
    public void activateToken(TokenKey key) {
        // activateToken, not setTokenKey, is what gives the key to sessionManager.
        sessionManager.setTokenKey(key);
    }

    @Override
    public void setCvmPriority(CVMPriority cvmPriorityConfig) {
        sessionManager.setCvmPriority(cvmPriorityConfig);
    }

    @Override
    public void setTokenKey(TokenKey key) {
        // setTokenKey only stores the key in this object's field and never reaches sessionManager.
        this.tokenKey = key;
    }

    @Override
    public boolean isTokenValid(TokenKey key) {
        return sessionManager.hasValidKey(key);
    }

    @Override
    public boolean verifyData(TokenKey key, PaywaveData paywaveData, int dsrpVersion) {
        // The result is whatever personalize reports for this key, data and version.
        return sessionManager.personalize(key, paywaveData, dsrpVersion);
    }

    @Override
    public boolean isTokenUsable(TokenKey key) {
        return sessionManager.sendTrackData(key);
    }

    @Override
    public void setTokenActive(boolean active, TokenKey key) {
        sessionManager.beginSession(active, key);
    }

    @Override
    public int getStatus() {
        // The status returned is sessionManager's validateCounter result.
        return sessionManager.validateCounter();
    }

    @Override
    public void setTokenValue(TokenKey key, String value, boolean isLandedCard) {
        sessionManager.beginSessionForService(key, value, isLandedCard);
    }

    // Rebuilds a string from apduTable: each byte is derived from the previous one and the next table entry.
    private static String decode(int lengthSeed, int valueSeed, int indexSeed) {
        // Length is 37 - lengthSeed, the first byte is 4 * valueSeed + 82, and the first table
        // read is at 250 - indexSeed; for example, lengthSeed 36 gives one byte and reads no table
        // entry.
        int length = 37 - lengthSeed;
        int value = 4 * valueSeed;
        value += 82;
        int index = 249 - indexSeed;
        int idx = 0;
        byte[] decodingBuffer = new byte[length];
        while (true) {
            index++;
            decodingBuffer[idx++] = (byte) value;
            if (idx == length) {
                return new String(decodingBuffer, 0).intern();
            }
            // Each next byte is the previous value minus the table entry minus 15, truncated to a
            // byte when stored.
            value = value - apduTable[index] - 15;
        }
    }
}
