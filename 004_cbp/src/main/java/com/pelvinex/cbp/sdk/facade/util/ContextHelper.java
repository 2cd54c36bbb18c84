/*
 * Holds the application Context in static state and hands out Android system services from it.
 * getInstance must be called once before any static getter; until then every getter returns null.
 * The service names passed to getSystemService are built by decodeString from the local byte
 * table.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class ContextHelper {
	private static volatile ContextHelper instance;
	private static Context applicationContext;
	/**
	 * Volatile and written only after applicationContext, so a thread that reads true also sees
	 * the stored context.
	 */
	private static volatile boolean initialized = false;

	private static final byte[] encodedBytes = new byte[] {73, -77, 11, -85, -14, -3, 3, -8, 7, -1, -9, 11, -11, 17, -5, 10, 9, -16, 15, -5, 0, 5, -12};
    private static int decodeSeed = 75;
	private ContextHelper() {
	}

	/**
	 * Synchronized so two threads cannot each create and initialize a helper; the context argument
	 * of later calls is ignored.
	 */
	public static synchronized ContextHelper getInstance(Context applicationContext) {
		if (instance == null) {
			ContextHelper helper = new ContextHelper();
			helper.init(applicationContext);
			instance = helper;
		}
		return instance;
	}

	private void init(Context applicationContext) {
		// The flag is static, so the first context stored stays for the life of the class.
		if (!ContextHelper.initialized) {
			ContextHelper.applicationContext = applicationContext;
			ContextHelper.initialized = true;
		}
	}

	public static Context getApplicationContext() {
		return (ContextHelper.initialized ? applicationContext : null);
	}

	public static AlarmManager getAlarmService() {
		return (ContextHelper.initialized ? (AlarmManager) applicationContext.getSystemService(decodeString(-encodedBytes[9], -encodedBytes[9] + 3, (-encodedBytes[9] + 3) | 0x12).intern()) : null);
	}

	public static PendingIntent getPendingIntentService(int requestCode, Intent intent, int iFlag) {
		return (ContextHelper.initialized ? PendingIntent.getService(applicationContext, requestCode,
				intent, iFlag) : null);
	}

	public static TelephonyManager getTelephonyService() {
		return (ContextHelper.initialized ? (TelephonyManager) applicationContext
				.getSystemService(decodeString(-encodedBytes[9], -encodedBytes[7], encodedBytes[8]).intern()) : null);
	}

	public static WifiManager getWifiManager() {
		// Goes through getApplicationContext() on the stored context before asking for the
		// service.
		return (ContextHelper.initialized ? (WifiManager) applicationContext
				.getApplicationContext().getSystemService(
						decodeString(encodedBytes[20], encodedBytes[2], encodedBytes[20]).intern()) : null);
	}

	public static BluetoothManager getBluetoothService() {
		return (ContextHelper.initialized ? (BluetoothManager) applicationContext
				.getSystemService(decodeString(encodedBytes[21], encodedBytes[20], encodedBytes[20] | 0x15).intern()) : null);
	}

	// Decodes an obfuscated string from encodedBytes
	private static String decodeString(int i, int j, int k) {
        // Produces i+4 characters starting at 119-k; before each further character the index moves
        // one step and that table entry is added, so reading begins at entry 15-j and uses
        // length-1 entries.
        int index = 14 - j;
        int value = 119 - k;
        int length = i + 4;
        byte[] barr = new byte[length];
        int last = length - 1;
        for (int position = 0; ; position++) {
            barr[position] = (byte) value;
            index++;
            if (position == last)
                return new String(barr, 0);
            value = value + encodedBytes[index];
        }
	}
}
