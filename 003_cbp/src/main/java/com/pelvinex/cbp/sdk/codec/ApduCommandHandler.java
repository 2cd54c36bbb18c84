/*
 * Emulates a card application on the device. processApdu takes the class/instruction word and the
 * P1-P2 word of each incoming command and checks it against a small session state machine kept in
 * static fields. Accepted commands go to the ByteTable obtained from the TokenManager, whose
 * output is copied into an exact-length response; anything else gets a fixed two-byte status from
 * ProtocolConstants. The state moves 0 → 1 (select) → 2 → 3 → 4, so commands must arrive in that
 * order, and several failure branches drop it back to 0. The token methods forward straight to the
 * same ByteTable.
 */
package com.pelvinex.cbp.sdk.codec;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.emv.ByteTable;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.Arrays;

/**
 * Handles incoming payment APDU commands, keeping the session state
 * between consecutive commands.
 */

public class ApduCommandHandler implements PaywaveService {
	private static final String TAG = ApduCommandHandler.class.getSimpleName();

	/**
	 * Every APDU step and every token call goes through this object. It is the instance
	 * ByteTable.getInstance returns for the manager given to the constructor.
	 */
	private ByteTable secureChannel;
	private TokenKey currentKey;

	/**
	 * Static, so every handler instance shares it and it persists between calls. 0 is idle, 1
	 * follows a successful select, 2 follows the second 00A4 command, 3 follows 80A8, and 4
	 * follows 00B2.
	 */
	public static byte sessionState = 0;
	/**
	 * Set to a branch number on entry to each branch. It becomes 9 after a successful 00B2 and 0
	 * on the resets; it never gates a branch here.
	 */
	public static byte stage = 0;
	/**
	 * Overwritten on every processApdu call with that call's third argument.
	 */
	public static volatile Boolean debugFlag = false;

	public ApduCommandHandler(TokenManager manager) {
		secureChannel = ByteTable.getInstance(manager);
	}

	@Override
	public byte[] processApdu(byte[] commandData, Bundle message, boolean enableDebug) {
		// Scratch output for the ByteTable calls: each call writes into it and returns a length,
		// and the response is a copy of exactly that many leading bytes.
		byte[] buffer = new byte[256];
		short command = ByteUtils.readShort(commandData, (short) 0);
		// The P1-P2 word (bytes 2 and 3); only the 80CA branch uses it.
		short offset = ByteUtils.readShort(commandData, (short) 2);
		ApduCommandHandler.debugFlag = enableDebug;

		byte[] response;
		// the command is the first two bytes of the APDU (class and instruction)
		switch (command) {
		// 164 is 0x00A4. An exact match with SELECT_COMMAND always starts a new session whatever
		// the current state; any other 00A4 is accepted only in state 1.
		case 164:
			ApduCommandHandler.stage = 1;
			decodeString(ApduCommandHandler.ENCODED_TABLE[32], ApduCommandHandler.ENCODED_TABLE[11], ApduCommandHandler.ENCODED_TABLE[75] + 1);
			// Arrays.equals compares lengths too, so a select with extra trailing bytes falls
			// through to the state-1 check.
			if (Arrays.equals(ProtocolConstants.SELECT_COMMAND, commandData)) {
				sessionState = 0;
				decodeString(-ApduCommandHandler.ENCODED_TABLE[58], 81, ApduCommandHandler.ENCODED_TABLE[75] + 1);
				int length = secureChannel.selectApplication(commandData, buffer);
				// A negative length means the select failed; the session is reset and the fixed
				// error status is returned.
				if (length < 0) {
					response = new byte[2];
					ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
					sessionState = 0;
					stage = 0;
				} else {
					response = new byte[length];
					ByteUtils.copyBytes(buffer, (short) 0, response, (short) 0, (short) length);
					sessionState = 1;
				}
			} else if (sessionState == 1) {
				// Second 00A4 after a successful select; success moves the session to state 2.
				decodeString(ApduCommandHandler.ENCODED_TABLE[32], 6 | ApduCommandHandler.TABLE_SEED, ApduCommandHandler.ENCODED_TABLE[75] + 1);
				int length1 = secureChannel.readRecord(commandData, buffer);
				if (length1 < 0) {
					response = new byte[2];
					sessionState = 0;
					stage = 0;
					// -3 maps to ERROR_RESPONSE, and every other negative code maps to
					// NO_DATA_RESPONSE.
					if (length1 == -3) {
						ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
					} else {
						ByteUtils.copyBytes(ProtocolConstants.NO_DATA_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.NO_DATA_RESPONSE.length);
					}
				} else {
					response = new byte[length1];
					ByteUtils.copyBytes(buffer, (short) 0, response, (short) 0, (short) length1);
					sessionState = 2;
				}
			} else {
				response = new byte[2];
				sessionState = 0;
				ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
			}
			break;
		// -32600 is 0x80A8 as a signed short (0x80A8 − 0x10000). It is accepted only in state 2
		// and moves the session to state 3 on success.
		case -32600:
			ApduCommandHandler.stage = 3;
			int key = -ApduCommandHandler.ENCODED_TABLE[58];
			decodeString(key, 167 | key, ApduCommandHandler.ENCODED_TABLE[75] + 1);
			if (sessionState == 2) {
				int index = ApduCommandHandler.ENCODED_TABLE[75] + 1;
				decodeString(index, 259 | index, ApduCommandHandler.ENCODED_TABLE[75] + 1);
				int length2 = secureChannel.parseResponse(commandData, buffer, false, null);
				if (length2 < 0) {
					response = new byte[2];
					sessionState = 0;
					stage = 0;
					// The failure code picks the status: -3 gives ERROR_RESPONSE, -17 gives
					// ALTERNATE_RESPONSE, and any other negative gives FAILURE_RESPONSE.
					if (length2 == -3) {
						ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
					} else if (length2 == -17) {
						ByteUtils.copyBytes(ProtocolConstants.ALTERNATE_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.DEFAULT_RESPONSE.length);
					} else {
						ByteUtils.copyBytes(ProtocolConstants.FAILURE_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.FAILURE_RESPONSE.length);
					}
				} else {
					response = new byte[length2];
					ByteUtils.copyBytes(buffer, (short) 0, response, (short) 0, (short) length2);
					sessionState = 3;
				}
			} else {
				// Unlike the 00A4 and 80EF rejections, this rejection leaves sessionState as it
				// was.
				response = new byte[2];
				ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
			}
			break;
		// -32566 is 0x80CA. It needs state 2 and never changes it; appendTagValue gets the P1-P2
		// word rather than the whole command.
		case -32566:
			ApduCommandHandler.stage = 6;
			byte keyF = ApduCommandHandler.ENCODED_TABLE[15];
			int encT = ApduCommandHandler.ENCODED_TABLE[75] + 1;
			decodeString(keyF, encT, encT);
			if (sessionState == 2) {
				decodeString(ApduCommandHandler.ENCODED_TABLE[44], 246, ApduCommandHandler.ENCODED_TABLE[75] + 1);
				int length3 = secureChannel.appendTagValue(offset, buffer);
				if (length3 < 0) {
					response = new byte[2];
					ByteUtils.copyBytes(ProtocolConstants.INVALID_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.INVALID_RESPONSE.length);
				} else {
					// appendTagValue returns only the data, so the handler appends SUCCESS_STATUS
					// itself. For example, length3 = 5 gives a 7-byte response with the status in
					// bytes 5–6.
					response = new byte[length3 + 2];
					ByteUtils.copyBytes(buffer, (short) 0, response, (short) 0, (short) length3);
					ByteUtils.copyBytes(ProtocolConstants.SUCCESS_STATUS, (short) 0, response, (short) length3, (short) ProtocolConstants.SUCCESS_STATUS.length);
				}
			} else {
				response = new byte[2];
				ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
			}
			break;
		// -32529 is 0x80EF. It needs state 2 and checks the whole command. Success returns only
		// SUCCESS_STATUS and keeps state 2; failure resets the session with UNKNOWN_RESPONSE.
		case -32529:
			ApduCommandHandler.stage = 7;
			int keyT = -ApduCommandHandler.ENCODED_TABLE[2];
			decodeString(keyT, 36, ApduCommandHandler.ENCODED_TABLE[75] + 1);
			if (sessionState == 2) {
				int length4 = secureChannel.checkStatus(commandData, (short) 0, (short) commandData.length);
				if (length4 < 0) {
					response = new byte[2];
					sessionState = 0;
					stage = 0;
					ByteUtils.copyBytes(ProtocolConstants.UNKNOWN_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.UNKNOWN_RESPONSE.length);
				} else {
					response = new byte[2];
					ByteUtils.copyBytes(ProtocolConstants.SUCCESS_STATUS, (short) 0, response, (short) 0, (short) ProtocolConstants.SUCCESS_STATUS.length);
				}
			} else {
				response = new byte[2];
				sessionState = 0;
				stage = 0;
				ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
			}
			break;
		// -32542 is 0x80E2. It always answers ERROR_RESPONSE and leaves sessionState untouched.
		case -32542:
			ApduCommandHandler.stage = 5;
			int keyZ = -ApduCommandHandler.ENCODED_TABLE[74];
			decodeString(keyZ, 130, ApduCommandHandler.ENCODED_TABLE[75] + 1);
			response = new byte[2];
			ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
			break;
		// 178 is 0x00B2. It is accepted in state 3 or 4, so it can repeat; success pins the state
		// at 4, and failure returns PARSE_ERROR_RESPONSE without a reset.
		case 178:
			ApduCommandHandler.stage = 4;
			int keyO = -ApduCommandHandler.ENCODED_TABLE[123];
			decodeString(keyO, 228, ApduCommandHandler.ENCODED_TABLE[75] + 1);
			if (sessionState != 3
					&& sessionState != 4) {
				response = new byte[2];
				ByteUtils.copyBytes(ProtocolConstants.ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.ERROR_RESPONSE.length);
			} else {
				int keyB = -ApduCommandHandler.ENCODED_TABLE[58];
				decodeString(keyB, 102, ApduCommandHandler.ENCODED_TABLE[75] + 1);
				int length5 = secureChannel.processRecordCommand(commandData, buffer);
				if (length5 < 0) {
					response = new byte[2];
					ByteUtils.copyBytes(ProtocolConstants.PARSE_ERROR_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.PARSE_ERROR_RESPONSE.length);
				} else {
					response = new byte[length5];
					ByteUtils.copyBytes(buffer, (short) 0, response, (short) 0, (short) length5);
					sessionState = 4;
					stage = 9;
				}
			}
			break;
		// Any other command word resets the session and answers UNKNOWN_RESPONSE.
		default:
			decodeString(ApduCommandHandler.ENCODED_TABLE[32], 154, ApduCommandHandler.ENCODED_TABLE[75] + 1);
			response = new byte[2];
			sessionState = 0;
			stage = 0;
			ByteUtils.copyBytes(ProtocolConstants.UNKNOWN_RESPONSE, (short) 0, response, (short) 0, (short) ProtocolConstants.UNKNOWN_RESPONSE.length);
		}
		return response;
	}

	@Override
	public void deleteToken(TokenKey tokenKey) {
		// Forwards the key to setTokenKey on the ByteTable.
		secureChannel.setTokenKey(tokenKey);
	}

	@Override
	public void setActiveToken(TokenKey tokenKey) {
		// Only stores the key in this instance's field; nothing is forwarded.
		currentKey = tokenKey;
	}
	
	@Override
	public boolean isTokenValid(TokenKey tokenKey) {
		return secureChannel.hasValidKey(tokenKey);
	}

	@Override
	public boolean processPaywave(TokenKey tokenKey, PaywaveData tvr, int i) {
		// All three arguments pass unchanged to personalize, and its result is returned.
		return secureChannel.personalize(tokenKey, tvr, i);
	}

	@Override
	public boolean hasToken(TokenKey tokenKey) {
		// The answer is whatever sendTrackData returns for the key.
		return secureChannel.sendTrackData(tokenKey);
	}

	@Override
	public void setTokenState(boolean activate, TokenKey tokenKey) {
		// Forwards both arguments to beginSession.
		secureChannel.beginSession(activate, tokenKey);
	}

	private static final byte[] ENCODED_TABLE = new byte[]{72, -92, -23, 88, -27, -6, -10, -12, -21, 9, -7, 60, -47, -17, -7, 13, 18, -27, -6, -10, -12, -21, 9, -7, 60, -47, -38, -23, 76, -76, -5, -27, 11, 31, 18, -27, -6, -10, -12, -21, 9, -7, 60, -58, 5, -4, -11, 28, -58, 5, -6, -20, -11, 6, 28, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -59, -26, -15, -1, -6, -25, 76, -56, 7, -32, -6, 14, -29, 9, 3, 18, -27, -6, -10, -12, -21, 9, -7, 60, -47, -17, -7, 39, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -61, -33, -2, -1, -21, 2, -16, -1, -7, 60, -41, -23, 4, -25, 19, 18, -27, -6, -10, -12, -21, 9, -7, 60, -59, -9, -3, -11, 5, 29, -44, -5, -27, 11, 25, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -58, -27, -4, -11, 60, -58, -27, -6, -20, -11, 6, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -59, -26, -15, -1, -6, -25, 76, -56, -8, -11, 6, 3, 18, -27, -6, -10, -12, -21, 9, -7, 60, -59, -26, -15, -1, -6, -25, 76, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -61, -35, 4, -5, -27, 7, 61, -60, -25, -22, -9, 76, -56, -25, -25, 9, -20, -14, 75, -43, -52, -6, -8, 4, -21, 2, 34, 18, -27, -6, -10, -12, -21, 9, -7, 60, -47, -6, -23, 44, -44, -5, -27, 11, 25, -43, -52, -6, -8, 4, -21, 2, 34, 18};
	/**
	 * Non-final static; the 00A4 state-1 branch ORs it into one decodeString argument.
	 */
	private static int TABLE_SEED = 193;

	/**
	 * Builds a string of length + 14 bytes. The first byte is 3 * seed + 82; each later byte is
	 * the previous byte minus the next ENCODED_TABLE entry minus 8, all truncated to a byte.
	 */
	private static String decodeString(int length, int offset, int seed) {
		// Remaps the position so that reads start at table index 263 − offset. For example, offset
		// 81 reads from index 182 onward, one entry per output byte after the first.
		offset = 262 - offset;
		int outIndex = 0;
		int input = 3 * seed + 82;
		int outLength = length + 14;
		byte[] output = new byte[outLength];
		byte[] input1 = ENCODED_TABLE;
		int current = 0;

		label30: {
			int outValue = input;
			int state;
			// input1 is the non-null ENCODED_TABLE, so state starts at 1 and the first pass writes
			// the start value unchanged.
			if (input1 == null) {
				input = offset;
				current = outLength;
				state = 0;
			} else {
				state = 1;
			}

			while(true) {
				while(state == 0) {
					outValue = input - current - 8;
					state = 1;
				}

				offset++;
				output[outIndex] = (byte)outValue;
				++outIndex;
				if (outIndex == outLength) {
					break label30;
				}

				input = outValue;
				current = input1[offset];
				state = 0;
			}
		}

		// The String(byte[], int) constructor with high byte 0 maps each byte to a char in 0–255.
		// intern() returns the canonical instance for equal strings.
		return (new String(output, 0)).intern();
	}
}
