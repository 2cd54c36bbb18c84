/*
 * Immutable-by-convention holder for a key's bytes, expiry, label, flags and signature.
 */
package com.pelvinex.cbp.sdk.codec;

public class KeyRecord {
	/**
	 * The only constructor overwrites every field default. The getters hand back the stored array
	 * references as they are.
	 */
	public KeyRecord(byte[] KeyData, long expiry, String label, byte flags, byte[] signature) {
		data = KeyData;
		this.expiry = expiry;
		this.label = label;
		this.flags = flags;
		this.signature = signature;
	}

	public byte[] getData() {
		return data;
	}
	
	public long getExpiry() {
		return expiry;
	}
	
	public String getLabel() {
		return label;
	}
	
	public byte getFlags() {
		return flags;
	}
	
	public byte[] getSignature() {
		return signature;
	}

	byte[] data = new byte[2];
	long expiry = 0;
	String label = "";
	byte flags = 0;
	byte[] signature;
}
