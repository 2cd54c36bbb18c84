/*
 * Stores and reads one byte blob in a file under the app's internal files directory. The
 * constructor fixes directoryName and filePath once; writeToFile creates the directory and file as
 * needed and overwrites the content, readFileToBytes returns the whole file, and fileExists and
 * deleteFile check or remove it. I/O failures come back as FileAccessException with a matching
 * SDKErrorType.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.content.Context;

import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.FileAccessException;
import com.pelvinex.cbp.sdk.SdkLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreAndRetrieveKeys {
	private String filePath;

    private String directoryName;
    private static final String TAG = StoreAndRetrieveKeys.class.getSimpleName();
    private static final byte[] encodedBytes = new byte[] {126, 76, 73, -116, -11, 16, -6, 44, -72, -9, 84, -84, 8, 14, 0, -9, 8, 70, -83, 6, 80, -67, 0, -6, 8, -14, 16, 70, -83, 13, 4, 70, -69, -2, -2, 8, 44, -38, -18, -9, 19, 31, 2, -13, -2, 16, -6, 29, -53, 4, -18};
    private static int decodeSeed = 129;
	/**
	 * Uses the context held by ContextHelper, so ContextHelper.getInstance must have run first;
	 * otherwise the context is null and setFilePath throws NullPointerException.
	 */
	public StoreAndRetrieveKeys(String fileName) {
		this(ContextHelper.getApplicationContext(), fileName);
	}

	public StoreAndRetrieveKeys(Context applicationContext, String fileName) {
		setFilePath(applicationContext, fileName);
	}

	public void writeToFile(byte[] data) {
		FileOutputStream fos = null;
		try {
            File directory = new File(directoryName);
            boolean dirExists=true;
            if (!directory.exists()) {
                dirExists=directory.mkdir();
            }
            // FileAccessException is unchecked here, so it is not an IOException and passes
            // through the catch clauses below unchanged.
            if(!dirExists)
                throw new FileAccessException(SDKErrorType.DIR_CREATE_EXCEPTION, ReasonCode.FILE_ACCESS_EXCEPTION);

            File file = new File(filePath);
            boolean fileExists=true;
            if (!file.exists()) {
                fileExists=file.createNewFile();
            }
            if(!fileExists)
                throw new FileAccessException(SDKErrorType.FILE_CREATE_EXCEPTION, ReasonCode.FILE_ACCESS_EXCEPTION);
            // A FileOutputStream opened without append truncates the file, so each write replaces
            // earlier content.
            fos = new FileOutputStream(file);
            fos.write(data);

        } catch (FileNotFoundException e) {

			// Caught before the general IOException clause because it is a subclass, so a file
			// that cannot be opened maps to FILE_NOT_FOUND_EXCEPTION.
			throw new FileAccessException(SDKErrorType.FILE_NOT_FOUND_EXCEPTION, ReasonCode.FILE_ACCESS_EXCEPTION,
					e.getLocalizedMessage());
		} catch (IOException e) {

			throw new FileAccessException(SDKErrorType.FILE_IO_EXCEPTION, ReasonCode.FILE_ACCESS_EXCEPTION,
					e.getLocalizedMessage());
        } finally {
            // A failed close is only logged, so the write still looks successful to the caller.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    SdkLogger.logError(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

	public byte[] readFileToBytes() {
		BufferedInputStream bis = null;
		int len = 0;
		File file = new File(filePath);
		// The buffer size comes from the file length at this moment; a missing file gives length 0
		// and the FileInputStream below then throws, which becomes FILE_NOT_FOUND_EXCEPTION.
		len = (int) file.length();
		byte[] bytes = new byte[len];
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bis.read(bytes, 0, len);
		} catch (FileNotFoundException fnfe) {
			throw new FileAccessException(SDKErrorType.FILE_NOT_FOUND_EXCEPTION, ReasonCode.FILE_ACCESS_EXCEPTION,
					fnfe.getLocalizedMessage());
		} catch (IOException ioe) {
			throw new FileAccessException(SDKErrorType.FILE_IO_EXCEPTION, ReasonCode.FILE_ACCESS_EXCEPTION,
					ioe.getLocalizedMessage());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    SdkLogger.logError(TAG, e.getLocalizedMessage());
                }
            }
        }
		return bytes;
	}
	
	/**
	 * 
	 * Sets directory and file path based on Application context.
	 * 
	 * @param appContext
	 * @param fileName
	 */
	private void setFilePath(Context appContext, String fileName) {
        // directoryName is the files directory plus a decoded suffix, and filePath appends
        // fileName and a second decoded suffix to it, with no separator added between
        // directoryName and fileName here.
        directoryName=appContext.getFilesDir().getAbsolutePath()+decodeString(21, -encodedBytes[4], -encodedBytes[4]+4).intern();
		this.filePath = directoryName+fileName + decodeString(encodedBytes[47], encodedBytes[14], encodedBytes[13]).intern();
	}

	public boolean fileExists() {
        File file = new File(filePath);
        File directory = new File(directoryName);
        if (directory.exists() && file.exists()) {
            return true;
        } else {
            return false;
        }
    }

	public boolean deleteFile(){
		// Starts true so a missing file counts as deleted; it ends false only when delete fails or
		// an exception is caught.
		boolean fileDeleted =true;
        try
        {
            if(fileExists())
            {
                File file = new File(filePath);
                fileDeleted = file.delete();
            }
        }
        catch(Exception e)
        {
            fileDeleted = false;
            SdkLogger.logWarning(TAG, decodeString(encodedBytes[14], encodedBytes[14] | 0x2b, encodedBytes.length).intern()+filePath+ decodeString(encodedBytes[41], encodedBytes[7], encodedBytes[14]).intern()+e.getLocalizedMessage());
        }
        return fileDeleted;
	}

    // Decodes an obfuscated string from encodedBytes
    private static String decodeString(int i, int j, int k)
    {
        // Starts at k+32 and reads the table from entry 48-j; each next character is the previous
        // one minus that entry plus 1, for 33-i characters in all, so index+length-2 must stay
        // within the table.
        int value = k + 32;
        int index = 48 - j;
        int length = 33 - i;
        byte[] abyte0 = new byte[length];
        int last = length - 1;
        for (int position = 0; ; position++)
        {
            abyte0[position] = (byte) value;
            if (position == last)
                return new String(abyte0, 0);
            value = value - encodedBytes[index] + 1;
            index++;
        }
    }
}
