/*
 * Contract for the object that answers payment APDUs and manages tokens; ApduCommandHandler
 * implements it by delegating to a ByteTable.
 */
package com.pelvinex.cbp.sdk.codec;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public interface PaywaveService {
	/**
	 * Re-exposes the ProtocolConstants response arrays so implementers and callers can reach them
	 * through this interface.
	 */
	public static final byte[] DEFAULT_RESPONSE = ProtocolConstants.DEFAULT_RESPONSE;
	public static final byte[] ALTERNATE_RESPONSE = ProtocolConstants.ALTERNATE_RESPONSE;

	/**
	 * Returns the complete response, data and status, ready to send.
	 */
	public byte[] processApdu(byte[] apdu, Bundle extras, boolean isCommandAllowed);
	
	public void deleteToken(TokenKey tokenKey);

	public void setActiveToken(TokenKey tokenKey);
	
	public boolean isTokenValid(TokenKey tokenKey);
	
	public boolean processPaywave(TokenKey tokenKey, PaywaveData tvr, int i);

	public boolean hasToken(TokenKey tokenKey);

	public void setTokenState(boolean activate, TokenKey tokenKey);
}
