/*
 * Keeps a token's id, reference, expiry, status, last-update text, payload string and timestamp,
 * and converts itself to and from JSON bytes with Gson.
 */
package com.pelvinex.cbp.sdk.model2;

import com.google.gson.Gson;

public class TokenRecord {

	private final static String TAG = TokenRecord.class.getSimpleName();
	
	private String tokenId;
	private String tokenRef;
	private long expiry;
	private String status;
	private String lastUpdated; 
	
	private String payload;
	private long timestamp;

	public TokenRecord() {
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getTokenRef() {
		return tokenRef;
	}

	public void setTokenRef(String tokenRef) {
		this.tokenRef = tokenRef;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public static TokenRecord fromBytes(byte[] bytes) {
		// Turns the bytes into text with the platform default charset, as toBytes does when it
		// writes them, then parses that text as JSON; malformed JSON makes Gson throw
		// JsonSyntaxException.
		return new Gson().fromJson(new String(bytes), TokenRecord.class);
	}

	public byte[] toBytes() {
		// A default Gson leaves null fields out of the JSON, so fromBytes restores them as null.
		return new Gson().toJson(this).getBytes();
	}
}
