/*
 * Holds shared byte-array constants in protected static fields that subclasses and same-package
 * code read. Only the first four are filled; the rest are declared null.
 */
package com.pelvinex.cbp.sdk.codec;

public class BaseConstants implements ProtocolConstants {

	/**
	 * The four filled arrays hold the tags written beside them. They match the ISO 7816/EMV FCI
	 * template (6F), its proprietary template (A5), issuer discretionary data (BF0C) and the
	 * application template (61).
	 */
	protected static byte[] CONSTANT_BYTES_1 = new byte[] { 111 }; // 6F
	protected static byte[] CONSTANT_BYTES_2 = new byte[]{-91}; // A5
	protected static byte[] CONSTANT_BYTES_3 = new byte[]{-65, 12}; // BF0C
	protected static byte[] CONSTANT_BYTES_4 = new byte[] { 97 };// 61
	/**
	 * CONSTANT_BYTES_5 through CONSTANT_BYTES_37 start null and are non-final, so any reader must
	 * either handle null or rely on other code assigning them first.
	 */
	protected static byte[] CONSTANT_BYTES_5 = null;
	protected static byte[] CONSTANT_BYTES_6 = null;
	protected static byte[] CONSTANT_BYTES_7 = null;
	protected static byte[] CONSTANT_BYTES_8 = null;
	protected static byte[] CONSTANT_BYTES_9 = null;
	protected static byte[] CONSTANT_BYTES_10 = null;
	protected static byte[] CONSTANT_BYTES_11 = null;
	protected static byte[] CONSTANT_BYTES_12 = null;
	protected static byte[] CONSTANT_BYTES_13 = null;
	protected static byte[] CONSTANT_BYTES_14 = null;
	protected static byte[] CONSTANT_BYTES_15 = null;
	protected static byte[] CONSTANT_BYTES_16 = null;
	protected static byte[] CONSTANT_BYTES_17 = null;
	protected static byte[] CONSTANT_BYTES_18 = null;
	protected static byte[] CONSTANT_BYTES_19 = null;
	protected static byte[] CONSTANT_BYTES_20 = null;
	protected static byte[] CONSTANT_BYTES_21 = null;
	protected static byte[] CONSTANT_BYTES_22 = null;
	protected static byte[] CONSTANT_BYTES_23 = null;
	protected static byte[] CONSTANT_BYTES_24 = null;
	protected static byte[] CONSTANT_BYTES_25 = null;
	protected static byte[] CONSTANT_BYTES_26 = null;
	protected static byte[] CONSTANT_BYTES_27 = null;
	protected static byte[] CONSTANT_BYTES_28 = null;
	protected static byte[] CONSTANT_BYTES_29 = null;
	protected static byte[] CONSTANT_BYTES_30 = null;
	protected static byte[] CONSTANT_BYTES_31 = null;
	protected static byte[] CONSTANT_BYTES_32 = null;
	protected static byte[] CONSTANT_BYTES_33 = null;
	protected static byte[] CONSTANT_BYTES_34 = null;
	protected static byte[] CONSTANT_BYTES_35 = null;
	protected static byte[] CONSTANT_BYTES_36 = null;
	protected static byte[] CONSTANT_BYTES_37 = null;

}
