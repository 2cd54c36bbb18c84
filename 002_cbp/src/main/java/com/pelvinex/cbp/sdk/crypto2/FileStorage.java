package com.pelvinex.cbp.sdk.crypto2;

import android.content.Context;

import com.pelvinex.cbp.cryptoapi.log.CryptoLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes one file inside a private app directory; both paths are fixed once in the
 * constructor and never change afterwards.
 */
public class FileStorage {
    // Log tag
    private static final String logTag = FileStorage.class.getSimpleName();

    /**
     * The absolute path to the storage directory of the application.
     */
    private String directoryPath;

    /**
     * The absolute path to the stored file. The path is formed from the directory path and the
     * fileName value.
     */
    private String filePath;

    /**
     * Constructor
     * @param appContext application context
     * @param fileName  The name of file
     */
    public FileStorage(Context appContext, String fileName) {
        // Holds only the bare name until initPaths() prefixes the directory and wraps it, so
        // initPaths must run after this assignment.
        filePath = fileName;
        // Uses the application context so the instance does not keep an Activity alive.
        initPaths(appContext.getApplicationContext());
    }

    /**
     * Stores sent data in the defined file.
     *
     * @param value The contents to write to the file as byte array.
     */
    public void writeBytes(byte[] value) {
        FileOutputStream fileOutputStream = null;
        try {
            // Create directory if needed.
            File directory = new File(directoryPath);
            if (!directory.exists()) {
                if (!directory.mkdir()) {
                    // A missing directory that cannot be created aborts the write with an
                    // unchecked exception rather than a CryptoException.
                    throw new RuntimeException(decode(35, 30, decodeOffset - 5));
                }
            }

            // Create file if needed.
            File file = new File(filePath);
            if (!file.exists()) {
                // createNewFile() returns false also when another writer created the file in
                // between; that case is treated as a failure here.
                if (!file.createNewFile()) {
                    byte start = ENCODED_DATA[35];
                    int count = start | 0x19;
                    throw new RuntimeException(decode(start, count, count - 4));
                }
            }

            // Save the bytes to file.
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(value);

        } catch (FileNotFoundException fnfEx) {
            // Only the message is kept; the original exception and its stack trace are dropped.
            throw new RuntimeException(fnfEx.getMessage());
        } catch (IOException ioEx) {
            throw new RuntimeException(ioEx.getMessage());
        }  finally {
            try {
                if (fileOutputStream != null) {
                    // Close failures are only logged, so a write may look successful even if
                    // flushing on close failed.
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                CryptoLogger.info(logTag, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Retrieves the file contents as byte array.
     *
     * @return A byte array of the file contents.
     */
    public byte[] readBytes() {
        // The buffer is sized before the file is opened; a missing file gives length 0, then
        // opening it throws. Sizes above Integer.MAX_VALUE wrap when cast to int.
        final byte[] result = new byte[(int) new File(filePath).length()];
        BufferedInputStream bis = null;

        try {
            File file = new File(filePath);
            bis = new BufferedInputStream(new FileInputStream(file));
            // A single read() call fills as many bytes as it returns; the return value is not
            // checked, so the tail could stay zero.
            bis.read(result, 0, result.length);
        } catch (FileNotFoundException fnfEx) {
            throw new RuntimeException(fnfEx.getMessage());
        } catch (IOException ioEx) {
            throw new RuntimeException(ioEx.getMessage());
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                CryptoLogger.info(logTag, e.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Builds the directory path and the file path.
     */
    private void initPaths(Context appContext) {
        int dirFileNameKeyDeviceTimeStamp = -ENCODED_DATA[30];
        // MODE_PRIVATE keeps the directory readable only by this application.
        directoryPath = appContext.getDir(decode(dirFileNameKeyDeviceTimeStamp, dirFileNameKeyDeviceTimeStamp,
                decodeOffset+2), Context.MODE_PRIVATE).getAbsolutePath();
        filePath = directoryPath + decode(ENCODED_DATA[35], ENCODED_DATA[35], ENCODED_DATA[28]) + filePath
                + decode(-ENCODED_DATA[7], -ENCODED_DATA[7]-2, ENCODED_DATA[35]);
    }

    /**
     * Identifies whether the file has been saved on the device.
     */
    protected boolean isStored() {
        // True only when both the directory and the file exist.
        return new File(directoryPath).exists() && new File(filePath).exists();
    }

    /**
     * Deletes the files in the storage directory.
     */
    public void clear() {
        // Removes every entry in the storage directory, not just this instance's file, so other
        // records kept there are lost too.
        File directory = new File(directoryPath);
        if (directory.isDirectory()) {
            String[] children = directory.list();
            // list() returns null on an I/O error, which would throw here; each delete() result is
            // ignored.
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        }
    }

    private static final byte[] ENCODED_DATA =
        {
        39,52,46,18,47,9,-6,-5,-65,81,
        4,8,-81,70,18,-10,-1,22,-12,-66,
        39,4,9,-40,39,8,12,-10,1,20,
        -2,6,10,-40,57,0,22,7,-2,47,
        9,-6,-5,-65,81,4,8,-81,70,18,
        -10,-1,22,-12,-66,39,4,9,-40,41,
        6,6,-4,-20
        };

    /**
     * Not final, so changing it at runtime alters every string decoded from it.
     */
    private static int decodeOffset = 26;

    // Decodes a string of count + 1 characters from ENCODED_DATA.
    @SuppressWarnings("SpellCheckingInspection")
    private static String decode(int position, int count, int seed) {
        byte[] out = new byte[1+count];
        for (int pos=0, value=seed+46, index=39-position; ;) {
            // The bytes are narrowed to the low 8 bits; interning lets equal decoded strings share
            // one instance.
            out[pos] = (byte)(value); if ( ++pos == 1+count) { return new String(out,0).intern(); } value = value+(ENCODED_DATA[index] - 3); index++;
        }
    }
}
