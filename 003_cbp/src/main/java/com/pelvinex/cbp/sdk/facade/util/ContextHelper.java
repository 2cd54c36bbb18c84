/*
 * Holds one application Context in static state and hands out system managers and service
 * PendingIntents built from it. getInstance must run first: it stores the Context once, and until
 * then every static getter returns null. Each manager getter asks the stored Context for a system
 * service whose name is rebuilt at run time by decodeString from encodedTable.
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

	/**
	 * Shared by all static getters; written only once, by init.
	 */
	private static Context applicationContext;
	
	private static volatile boolean  initialized = false;

    private static volatile ContextHelper instance = null;
	
	private static final byte[] encodedTable = {73, -36, -27, -98, 8, -7, 1, 9, -10, -9, 16, -15, 5, 0, -5, 12, 14, 3, -3, -11, 11, -17, 5};
	
	private static int seed = 68;
	
	private ContextHelper() {
	}
	
	/**
	 * Only the first call uses its argument; later calls return the same instance and ignore the
	 * Context passed in.
	 */
	public static synchronized ContextHelper getInstance(Context applicationContext) {
		if(instance == null) {
            ContextHelper newInstance = new ContextHelper();
            newInstance.init(applicationContext);
            instance = newInstance;
        }
        return instance;
	}
	
	/**
	 * The static flag keeps the first Context even if init were reached again.
	 */
	private void init(Context applicationContext) {
		if(!initialized){
			ContextHelper.applicationContext = applicationContext;
			initialized = true;
		}
	}
	
	/**
	 * Returns null before getInstance has run, so callers must check for null.
	 */
	public static Context getApplicationContext(){
		if(initialized){
			return applicationContext;
		} else {
			return null;
		}
	}
	
	public static AlarmManager getAlarmService(){
		if(initialized){
			// The service name is built by decodeString rather than written as a constant, so it
			// can't be read from this line.
			return (AlarmManager) applicationContext.getSystemService(decodeString(encodedTable[13], encodedTable[6], encodedTable[13]).intern());
		} else {
			return null;
		}
	}
	
	/**
	 * Passes the caller's request code, intent and flags straight to PendingIntent.getService with
	 * the stored Context.
	 */
	public static PendingIntent getPendingIntentService(int requestCode, Intent intent, int flags){
		if(initialized){
			return PendingIntent.getService(applicationContext, requestCode, intent, flags);
		} else {
			return null;
		}
	}
	
	public static TelephonyManager getTelephonyService(){
		if(initialized){
			return (TelephonyManager) applicationContext.getSystemService(decodeString(-encodedTable[11], encodedTable[6], -encodedTable[11]).intern());
		} else {
			return null;
		}
	}
	
	public static WifiManager getWifiManager(){
		if (initialized) {
			return (WifiManager) applicationContext.getSystemService(decodeString(22, encodedTable[13], encodedTable[17]).intern());
		} else {
			return null;
		}
	}
	
	public static BluetoothManager getBluetoothService(){
		if(initialized){
			return (BluetoothManager) applicationContext.getSystemService(decodeString(encodedTable[6], encodedTable[12], encodedTable[20]).intern());
		} else {
			return null;
		}
	}

	/**
	 * Builds a string of p2+4 bytes. The first byte is p1+97, and each later byte is the previous
	 * byte minus the next table entry, starting at index 19-p3. For example, p2=1 and p3=5 give 5
	 * bytes drawn from table entries 14 to 17. The two-argument String constructor maps each byte
	 * to one char with a zero high byte.
	 */
	private static String decodeString(int p1, int p2, int p3) {
		int vIndex = 0;
		int vTableIndex = 19 - p3;
		p1 += 97;
		p2 += 4;
		byte[] vTable = encodedTable;
		byte[] vTempBuffer = new byte[p2];
		int vPrevious = 0;
		int vDelta = 0;
		boolean vIsStay;
		if (vTable == null) {
			vPrevious = p2;
			vDelta = p1;
			vIsStay = false;
		} else {
			vIsStay = true;
		}
		while (true) {
			if (vIsStay) {
				vTempBuffer[vIndex++] = (byte)p1;
				if(vIndex == p2) {
					return new String(vTempBuffer, 0);
				}
				vPrevious = p1;
				vDelta = vTable[vTableIndex];
				vIsStay = false;
				continue;
			}
			vTableIndex++;
			p1 = vPrevious + -vDelta;
			vIsStay = true;
		}
	}
	
}
