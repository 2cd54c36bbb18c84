package com.pelvinex.cbp.sdk.emv;

import com.pelvinex.cbp.sdk.apdu.ApduConstants;

import java.util.Arrays;

/**
 * Status words and command templates the command processor answers with, taken from the protocol
 * constants.
 */
public interface ApduResponses {

    /** 90 00 */
    byte[] DEFAULT_RESPONSE = ApduConstants.swSuccess;

    /** 69 85: the token cannot pay this way (cardholder not verified); the terminal may fall back. */
    byte[] FALLBACK_RESPONSE = ApduConstants.SW_CONDITIONS_NOT_SATISFIED;

    /** 90 00, appended after response data */
    byte[] SUCCESS_SUFFIX = ApduConstants.swSuccess;

    /** 69 86: command out of order, or no token selected and personalised */
    byte[] ERROR_INVALID_STATE = ApduConstants.SW_COMMAND_NOT_ALLOWED;

    /** 6F 00 */
    byte[] ERROR_UNKNOWN = ApduConstants.SW_NO_PRECISE_DIAGNOSIS;

    /** 6A 88: data object not available */
    byte[] ERROR_LOOKUP_FAILED = ApduConstants.SW_WRONG_DATA_A;

    /** 6D 00 */
    byte[] ERROR_COMMAND = ApduConstants.SW_INS_NOT_SUPPORTED;

    /** 6A 83: application or record not found */
    byte[] ERROR_BUFFER_FULL = ApduConstants.SW_RECORD_NOT_FOUND;

    /** SELECT of the payment environment, with Le */
    byte[] SELECT_COMMAND = ApduConstants.selectDdfCommand;

    /** The same SELECT without Le */
    byte[] SELECT_COMMAND_ALT = Arrays.copyOf(SELECT_COMMAND, SELECT_COMMAND.length - 1);
}
