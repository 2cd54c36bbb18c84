/*
 * Persists a byte array in a file under the app's private files directory and reads it back whole.
 * The constructor resolves the full path through ContextHelper, so ContextHelper.getInstance must
 * have run first; otherwise setFilePath fails on a null Context. Directory and file names are
 * built from encodedTable by decodeString. I/O failures come back as RuntimeExceptions carrying
 * only the original message.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.content.Context;

import com.pelvinex.cbp.sdk.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreAndRetrieveKeys {
	
	private static final String TAG = StoreAndRetrieveKeys.class.getSimpleName();
	/**
	 * Holds the caller's name until setFilePath replaces it with the full path.
	 */
	private String fileName;
	private String directoryName;
	
	private static final byte[] encodedTable = {126, 76, 73, -116, -47, -9, 6, 5, 65, -81, -4, -8, 81, -70, -18, 10, 1, -22, 12, 66, -39, -4, -9, 40, -39, -8, -12, 10, -1, -20, 2, -6, -10, 40,
	                                              -57, 0, -22, -42, -22, -13, 15, 27, -2, -17, -6, 12, -10, -47, -9, 6, 5, 65, -81, -4, -8, 81, -70, -18, 10, 1, -22, 12, 66, -39, -4, -9, 40, -41,
	                                              -6, -6, 4, 20};
	private static int seed = 110;
	
	
	public StoreAndRetrieveKeys(String fileName){
		this.fileName = fileName;
		setFilePath(ContextHelper.getApplicationContext());
	}

	public void writeToFile(byte[] data) {
		File file;
		FileOutputStream fileOutputStream = null;
		try {
			File directory = new File(directoryName);
			if (!directory.exists()) {
				// mkdir creates only one level, which works because the parent is the app's files
				// directory.
				if (!directory.mkdir()) {
					throw new RuntimeException(decodeString(encodedTable[71] + 1, 30, encodedTable[35]));
				}
			}
			file = new File(fileName);
			if (!file.exists()) {
				if (!file.createNewFile()) {
					throw new RuntimeException(decodeString(encodedTable[71] + 1, encodedTable[71] + 5, 43));
				}
			}
			// Without the append flag, the stream truncates the file, so each write replaces
			// earlier contents.
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(data);
		} catch (FileNotFoundException fileNotFoundException) {
			throw new RuntimeException(fileNotFoundException.getMessage());
		} catch (IOException ioException) {
			throw new RuntimeException(ioException.getMessage());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ioException) {
					// A failed close is only logged, so the data already written is still reported
					// as success.
					Log.log(TAG, ioException.getLocalizedMessage());
				}
			}
		}
	}
	
	public byte[] readFileToBytes() {
		File file = new File(fileName);
	    // The buffer is sized from the file length. A missing file has length 0, and opening it
	    // then throws FileNotFoundException, which is rethrown as a RuntimeException.
	    int size = (int) file.length();
	    byte[] bytes = new byte[size];
	    BufferedInputStream bufferedInputStream = null;
	    try {
	        bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
	        bufferedInputStream.read(bytes, 0, size);
	    } catch (FileNotFoundException fileNotFoundException) {
	    	throw new RuntimeException(fileNotFoundException.getMessage());
	    } catch (IOException ioException) {
	    	throw new RuntimeException(ioException.getMessage());
	    } finally {
	        if(bufferedInputStream != null) {
	            try {
	            	bufferedInputStream.close();
	            } catch (IOException ioException) {
	                Log.log(TAG, ioException.getLocalizedMessage());
	            }
	        }
	    }
	    return bytes;
	}
	
	private void setFilePath(Context context) {
		// The path is the files directory plus a decoded folder suffix, then a decoded separator,
		// the caller's name and a decoded ending.
		directoryName = context.getFilesDir().getAbsolutePath() + decodeString(encodedTable[16], encodedTable[15], 33);
		fileName = directoryName + decodeString(encodedTable[16], encodedTable[35], encodedTable[35] | 0x21) + fileName
				+ decodeString(encodedTable[35], encodedTable[35] + 3, 30);
	}


	/**
	 * Returns an interned string of p2+1 bytes. The first byte is p1+46, and each later byte is
	 * the previous byte minus the table entry at p3+4 (stepping forward) minus 3. For example,
	 * p3=43 starts reading at index 47.
	 */
	private static String decodeString(int p1, int p2, int p3) {
		byte[] vTable = encodedTable;
		p2++;
		p1 += 46;
		int vIndex = 0;
		p3 += 4;
		byte[] vTempBuffer = new byte[p2];
		p2--;
		int vPrevious = 0;
		int vDelta = 0;
		boolean vIsStay;
		if (vTable == null) {
			vPrevious = p1;
			vDelta = p3;
			vIsStay = false;
		} else {
			vIsStay = true;
		}
		while (true) {
			if (vIsStay) {
				vTempBuffer[vIndex] = (byte)p1;
				if(vIndex == p2) {
					return new String(vTempBuffer, 0).intern();
				}
				vIndex++;
				vPrevious = p1;
				vDelta = vTable[p3];
				vIsStay = false;
				continue;
			}
			p1 = vPrevious - vDelta - 3;
			p3++;
			vIsStay = true;
		}
	}
	
	
}
