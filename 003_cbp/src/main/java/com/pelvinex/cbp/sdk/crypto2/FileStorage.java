/*
 * Keeps one byte blob in a file inside an app-private directory and reads it back whole. The
 * constructor stores the caller's file name, then initPaths replaces it with a full path built
 * from the directory Context.getDir returns plus two decoded pieces around the name, and every
 * other method relies on those paths. writeBytes creates the directory and file when missing and
 * overwrites the content, readBytes returns the full file, and clearDirectory empties the
 * directory. I/O failures surface as RuntimeException carrying only the original message, while
 * errors on closing a stream are logged and not thrown.
 */
package com.pelvinex.cbp.sdk.crypto2;

import android.content.Context;

import com.pelvinex.cbp.bridge.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStorage {
    private static final String TAG = FileStorage.class.getSimpleName();
    private String filePath;
    private String directoryPath;
    private static final byte[] ENCODED_BYTES = new byte[]{9, 74, 68, 103, 47, 9, -6, -5, -65, 81, 4, 8, -81, 70, 18, -10, -1, 22, -12, -66, 39, 4, 9, -40, 39, 8, 12, -10, 1, 20, -2, 6, 10, -40, 57, 0, 22, 7, -2, 47, 9, -6, -5, -65, 81, 4, 8, -81, 70, 18, -10, -1, 22, -12, -66, 39, 4, 9, -40, 41, 6, 6, -4, -20};
    private static int SEED = 248;

    public FileStorage(Context context, String fileName) {
        this.filePath = fileName;
        this.initPaths(context.getApplicationContext());
    }

    public void writeBytes(byte[] content) {
        FileOutputStream stream = null;

        try {
            File directory = new File(this.directoryPath);
            // mkdir creates only the last path element; if the directory is missing and cannot be
            // made, the write stops with a RuntimeException.
            if(!directory.exists() && !directory.mkdir()) {
                throw new RuntimeException(decodeString(30, ENCODED_BYTES[37], 35));
            }

            File file = new File(this.filePath);
            if(!file.exists() && !file.createNewFile()) {
                throw new RuntimeException(decodeString(25, ENCODED_BYTES[37], ENCODED_BYTES[35]));
            }

            // Opening without append mode truncates the file, so each call replaces the earlier
            // content entirely.
            stream = new FileOutputStream(file);
            stream.write(content);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                    Logger.error(TAG, closeError.getLocalizedMessage());
                }
            }

        }

    }

    public byte[] readBytes() {
        File file = new File(this.filePath);
        // A missing file reports length 0, which gives an empty buffer; the open below then throws
        // FileNotFoundException, which is rethrown as RuntimeException.
        byte[] contentBuffer = new byte[(int)file.length()];
        BufferedInputStream stream = null;

        try {
            stream = new BufferedInputStream(new FileInputStream(file));
            stream.read(contentBuffer, 0, contentBuffer.length);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                    Logger.error(TAG, closeError.getLocalizedMessage());
                }
            }

        }

        return contentBuffer;
    }

    private void initPaths(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, and getDir returns that directory, creating it if
        // needed.
        this.directoryPath = context.getDir(decodeString(-ENCODED_BYTES[30], ENCODED_BYTES[35], -ENCODED_BYTES[30]), 0).getAbsolutePath();
        String directory = this.directoryPath;
        byte separatorArg = ENCODED_BYTES[35];
        // The full path has the shape directory + decoded piece + file name + decoded piece.
        this.filePath = directory + decodeString(separatorArg, separatorArg | 0x1b, ENCODED_BYTES[35]) + this.filePath + decodeString(ENCODED_BYTES[10] - 1, 28, -ENCODED_BYTES[7]);
    }

    protected boolean filesExist() {
        return (new File(this.directoryPath)).exists() && (new File(this.filePath)).exists();
    }

    public void clearDirectory() {
        File directory = new File(this.directoryPath);
        // isDirectory is false both for a missing path and for a plain file, so in either case
        // nothing is deleted.
        if(directory.isDirectory()) {
            String[] filesList = directory.list();

            // Only direct entries are removed; File.delete leaves a non-empty subdirectory in
            // place and returns false.
            for(int index = 0; index < filesList.length; ++index) {
                (new File(directory, filesList[index])).delete();
            }
        }

    }

    // Rebuilds an obfuscated string; each character is derived from the previous one and ENCODED_BYTES.
    private static String decodeString(int index, int seedN, int size) {
        int outIndex = -1;
        // encodedInd is incremented before each character is stored, so differences are read from
        // entry 39 - size onward; decodeString(30, _, 35) builds 31 characters using entries 4 to
        // 33.
        int encodedInd = 38 - size;
        int current = 74 - seedN;
        byte[] encoded = ENCODED_BYTES;
        byte[] decoded = new byte[index + 1];
        int lastIndex = index;

        int previous = 0;
        int delta = 0;
        int emit;
        if(encoded == null) {
            previous = encodedInd;
            delta = lastIndex;
            emit = 0;
        } else {
            emit = 1;
        }
        while(true) {
            if(emit != 0) {
                ++encodedInd;
                ++outIndex;
                decoded[outIndex] = (byte)current;
                if(outIndex == lastIndex) {
                    // The result is interned, so equal decoded strings share one instance.
                    return (new String(decoded, 0)).intern();
                }

                previous = current;
                delta = encoded[encodedInd];
                emit = 0;
                continue;
            }
            // The next character is the previous one plus the table entry minus 3.
            current = previous + delta - 3;
            emit = 1;
        }
    }
}
